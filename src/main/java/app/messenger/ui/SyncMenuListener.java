package app.messenger.ui;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class SyncMenuListener implements PopupMenuListener {
	final MessageActionComponents owner;
	SyncMenuListener(MessageActionComponents parent) { owner = parent; }

	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		owner.syncMenu.removeAll();
		com.uvc.ui.ActionMenuItem menuItem = new com.uvc.ui.ActionMenuItem(com.uvc.ui.ActionFactory.createAction(
						"Resources/Messenger/LocaleInfo", "Send_and_Receive_All", "Send_and_Receive_All", "SyncMessagesAction", owner.owner));
		owner.syncMenu.add(menuItem);		
		menuItem = new com.uvc.ui.ActionMenuItem(com.uvc.ui.ActionFactory.createSimpleAction(
						"Resources/Messenger/LocaleInfo", "Receive_All", "ReceiveAllAction", owner.owner));
		owner.syncMenu.add(menuItem);		
		menuItem = new com.uvc.ui.ActionMenuItem(com.uvc.ui.ActionFactory.createSimpleAction(
						"Resources/Messenger/LocaleInfo", "Send_All", "SendAllAction", owner.owner));
		owner.syncMenu.add(menuItem);		
		menuItem = new com.uvc.ui.ActionMenuItem(com.uvc.ui.ActionFactory.createSimpleAction(
						"Resources/Messenger/LocaleInfo", "Show_Send_and_Receive_Results_Window", "ShowSyncMessageWindowAction ", owner.syncWindowAction));
		owner.syncMenu.add(menuItem);		
		owner.syncMenu.add(new com.uvc.ui.MenuSeparator());
		
		for (com.uvc.mail.MessageContent emailData : owner.owner.getAccounts()) {
			menuItem = new com.uvc.ui.ActionMenuItem(com.uvc.ui.ActionFactory.createSimpleAction(null, emailData.toString(), "SyncAccountAction" + emailData.accountId, owner.owner));			
			owner.syncMenu.add(menuItem);
		}
	}

	public void popupMenuCanceled(PopupMenuEvent e) {}
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
}
