/*
 * Sets the view options radio items from the owner's current settings each time the menu opens.
 */
package app.messenger.ui;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class ViewOptionsMenuListener implements PopupMenuListener {
	final MessageActionComponents owner;
	ViewOptionsMenuListener(MessageActionComponents parent) { owner = parent; }

	/**
	 * Items 0 and 1 show expandAll off and on, and items 3 and 4 show searchInSubfolders. Index 2
	 * is skipped, so the menu's children must stay in these positions.
	 */
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		((com.uvc.ui.RadioMenuItem)owner.searchMenu.getComponent(0)).setSelected(!owner.owner.expandAll);
		((com.uvc.ui.RadioMenuItem)owner.searchMenu.getComponent(1)).setSelected(owner.owner.expandAll);
		((com.uvc.ui.RadioMenuItem)owner.searchMenu.getComponent(3)).setSelected(!owner.owner.searchInSubfolders);
		((com.uvc.ui.RadioMenuItem)owner.searchMenu.getComponent(4)).setSelected(owner.owner.searchInSubfolders);
	}
	
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
	public void popupMenuCanceled(PopupMenuEvent e) {}
}
