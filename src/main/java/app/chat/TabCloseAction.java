package app.chat;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class TabCloseAction extends AbstractAction {
    final ChatWindow window;

    TabCloseAction(ChatWindow chatWindow) {
        super();
        window = chatWindow;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // the tabbed pane passes the index of the tab to close as the event id
        ((ChatLinePanel) window.tabs.getComponentAt(event.getID())).closeChat(true);
    }
}
