/*
 * Sets the enabled state of the send-file and invite items each time the File or Actions menu
 * opens, based on what the selected chat's current peer supports.
 */
package app.chat;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class MenuEnableListener implements MenuListener {
    final ChatWindow window;

    MenuEnableListener(ChatWindow chatWindow) {
        window = chatWindow;
    }

    @Override
    public void menuCanceled(MenuEvent event) {}

    @Override
    public void menuDeselected(MenuEvent event) {}

    /**
     * Assumes a chat is selected whenever these menus can open.
     */
    @Override
    public void menuSelected(MenuEvent event) {
        if (event.getSource() == window.fileMenu)
            window.sendFileItem
                    .setEnabled(window.getSelectedChat().getCurrentPeer().supportsFileTransfer());
        
        else if (event.getSource() == window.actionsMenu)
            window.inviteItem
                    .setEnabled(window.getSelectedChat().getCurrentPeer().canInvite());
        
    }
}
