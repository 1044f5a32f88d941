/*
 * Rebuilds the send and receive menu each time it opens, so the account list matches the accounts
 * visible at that moment. Three fixed actions go to the owner's handler and a fourth to the sync
 * window action. A separator and one item per visible account follow.
 */
package app.messenger.ui;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class SyncMenuListener implements PopupMenuListener {
	final MessageActionComponents owner;
	SyncMenuListener(MessageActionComponents parent) { owner = parent; }

	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		// Clearing first keeps items from the last opening from piling up.
		owner.sendReceiveMenu.removeAll();
		com.uvc.ui.ActionMenuItem menuItem = new com.uvc.ui.ActionMenuItem(com.uvc.ui.ActionFactory.createAction(
						"Resources/Messenger/LocaleInfo", "Send_and_Receive_All", "Send_and_Receive_All", "SyncMessagesAction", owner.owner));
		owner.sendReceiveMenu.add(menuItem);		
		menuItem = new com.uvc.ui.ActionMenuItem(com.uvc.ui.ActionFactory.createSimpleAction(
						"Resources/Messenger/LocaleInfo", "Receive_All", "ReceiveAllAction", owner.owner));
		owner.sendReceiveMenu.add(menuItem);		
		menuItem = new com.uvc.ui.ActionMenuItem(com.uvc.ui.ActionFactory.createSimpleAction(
						"Resources/Messenger/LocaleInfo", "Send_All", "SendAllAction", owner.owner));
		owner.sendReceiveMenu.add(menuItem);		
		menuItem = new com.uvc.ui.ActionMenuItem(com.uvc.ui.ActionFactory.createSimpleAction(
						"Resources/Messenger/LocaleInfo", "Show_Send_and_Receive_Results_Window", "ShowSyncMessageWindowAction ", owner.syncWindowAction));
		owner.sendReceiveMenu.add(menuItem);		
		owner.sendReceiveMenu.add(new com.uvc.ui.MenuSeparator());
		
		// Each account item uses the account's display text as its label, with no resource bundle.
		// Its command is SyncAccountAction followed by the account code.
		for (com.uvc.mail.MessageContent emailData : owner.owner.getVisibleAccounts()) {
			menuItem = new com.uvc.ui.ActionMenuItem(com.uvc.ui.ActionFactory.createSimpleAction(null, emailData.toString(), "SyncAccountAction" + emailData.accountCode, owner.owner));			
			owner.sendReceiveMenu.add(menuItem);
		}
	}

	public void popupMenuCanceled(PopupMenuEvent e) {}
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
}
