/*
 * Rebuilds the composer's priority menu each time it is about to show, so the radio selection
 * always follows the current priority.
 */
package app.messenger.ui;

import com.uvc.ui.ActionFactory;
import com.uvc.ui.ContextPopupMenu;
import com.uvc.ui.RadioMenuItem;
import resources.BundleLoader;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PriorityMenuListener implements PopupMenuListener {
	final ContextPopupMenu menu;
	final MessageDetailPanel composer;
	
	PriorityMenuListener(MessageDetailPanel composer, ContextPopupMenu menu) {
		super();
		this.composer = composer;
		this.menu = menu;
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
		// Three items come from MessagePriorityText entries 0 to 2, each firing PriorityAction0 to
		// PriorityAction2 on the composer. The item whose index equals composer.priority is
		// selected, so a priority outside 0 to 2 selects none.
		this.menu.removeAll();
		RadioMenuItem firstItem = new RadioMenuItem(ActionFactory.createAction(null, BundleLoader.getStringArray("MessagePriorityText")[0], "PriorityAction0", this.composer));
		firstItem.setSelected((this.composer.priority) == 0);
		this.menu.add(firstItem);
		RadioMenuItem secondItem = new RadioMenuItem(ActionFactory.createAction(null, BundleLoader.getStringArray("MessagePriorityText")[1], "PriorityAction1", this.composer));
		secondItem.setSelected((this.composer.priority) == 1);
		this.menu.add(secondItem);
		RadioMenuItem thirdItem = new RadioMenuItem(ActionFactory.createAction(null, BundleLoader.getStringArray("MessagePriorityText")[2], "PriorityAction2", this.composer));
		thirdItem.setSelected((this.composer.priority) == 2);
		this.menu.add(thirdItem);
	}

	/**
	 * Cancel and hide need no work because the menu is rebuilt on every show.
	 */
	@Override
	public void popupMenuCanceled(PopupMenuEvent event) {
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
	}
}
