/*
 * Rebuilds the quick actions menu each time it opens. Each flagged search gets an item whose
 * command is QuickActionsAction followed by the filter id. A separator follows when any exist,
 * then a last item opens the quick action editor.
 */
package app.messenger.ui;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class QuickActionsMenuListener implements PopupMenuListener {
	final MessageActionComponents owner;
	QuickActionsMenuListener(MessageActionComponents parent) { owner = parent; }

	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		owner.quickActionsMenu.removeAll();
		for (filters.MessageFilter filter : owner.owner.flaggedSearches) {
			com.uvc.ui.ActionMenuItem menuItem = new com.uvc.ui.ActionMenuItem();
			String label = filter.toString();
			if (filter.shortcut != null && filter.shortcut.length() > 0) {
				// A filter with a shortcut gets an HTML label that shows the shortcut in small red
				// text after the name.
				label = "<html>" + label + "<small><font color=red> ("
								+ filter.shortcut + ")";
			}
			menuItem.setText(label);

			menuItem.setActionCommand("QuickActionsAction" + filter.id);
			menuItem.addActionListener(owner.owner);
			owner.quickActionsMenu.add(menuItem);
		}

		if (owner.owner.flaggedSearches.length > 0)
			owner.quickActionsMenu.add(new com.uvc.ui.MenuSeparator());

		com.uvc.ui.ActionMenuItem menuItem = new com.uvc.ui.ActionMenuItem(com.uvc.ui.ActionFactory.createDialogAction(
						"Resources/Messenger/LocaleInfo", "Edit_Quick_Actions...", "Edit_Quick_Actions...", "QuickActionsAction", owner.owner));
		owner.quickActionsMenu.add(menuItem);
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
	public void popupMenuCanceled(PopupMenuEvent e) {}

}
