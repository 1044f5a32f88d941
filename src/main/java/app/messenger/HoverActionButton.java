/*
 * Toolbar button that the summary panel inserts into its status text for a running transfer's
 * action, and that tells the panel when it is being pressed.
 */
package app.messenger;

import com.uvc.ui.ToolbarAction;

import java.awt.event.MouseEvent;

import javax.swing.Action;

class HoverActionButton extends ToolbarAction
{

    AccountGroup group;
    long lastClickTime = 0;  // time of the last mouse press on this button

    final SendRecvSummaryPanel owner;

    HoverActionButton(SendRecvSummaryPanel owner, Action action, AccountGroup group)
    {
        super(action);
        this.owner = owner;

        this.group = group;
    }

    boolean isForGroup(AccountGroup grp) {
        // True only for the given group within 4000 ms of the last press; for example 3999 ms
        // after a press counts, but 4000 ms does not.
        return (group == grp && System.currentTimeMillis() - lastClickTime < 4000);
    }

    @Override
    protected void processMouseEvent(MouseEvent e)
    {
        super.processMouseEvent(e);
        if(e.getID() == MouseEvent.MOUSE_PRESSED)
        {
            owner.hoverButton = this;
            lastClickTime = System.currentTimeMillis();
        }
        else  if(e.getID() == MouseEvent.MOUSE_RELEASED)
        {
            owner.hoverButton = null;
        }
    }

}
