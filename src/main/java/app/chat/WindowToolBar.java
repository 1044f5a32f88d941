/*
 * A toolbar for a chat window, with a pin button for always-on-top and a drop-down button for
 * moving chats between windows. fillAttachMenu rebuilds the drop-down's menu each time it opens.
 * The menu offers to detach the selected chat into a new frame or to attach it to another visible
 * chat window. actionPerformed handles all of these commands and also keeps the pin button in step
 * with the window menu's stay-on-top item.
 */
package app.chat;

import com.uvc.ui.ActionFactory;
import com.uvc.ui.ActionMenuItem;
import com.uvc.ui.MenuAction;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.SearchPanel;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.plaf.UIResource;

final class WindowToolBar extends SearchPanel implements ActionListener, UIResource {
	AbstractButton pinButton;
	AbstractButton detachButton;
	final ChatWindow window;

	WindowToolBar(ChatWindow window) {
		this.window = window;
		this.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
		this.pinButton = SwingPluggableExtensions.createButton(
				ActionFactory.createAction("Resources/LocaleInfo", null, "Always_on_Top", "StayOnTopActionButton", this));
		this.pinButton.putClientProperty("hideActionText", Boolean.TRUE);
		this.pinButton.setIcon(new ImageIcon(this.getClass().getResource("/Icons/pin_view.gif")));
		this.detachButton = SwingPluggableExtensions.createDropDownButton(null, true, event -> {
			this.fillAttachMenu((JPopupMenu) event.getSource());
		});
		this.detachButton.setToolTipText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Detach_Window"));
		this.detachButton.setActionCommand("DetachWindowAction");
		this.detachButton.addActionListener(this);
		this.detachButton.setIcon(new ImageIcon(this.getClass().getResource("/Icons/DetachWindow.gif")));
		this.add(this.detachButton);
		this.add(this.pinButton);
	}

	/**
	 * Changes only the button's icon and selection. The window's always-on-top state is set in
	 * actionPerformed.
	 */
	void updatePinState(boolean pinned) {
		this.pinButton.setSelected(pinned);
		if (pinned) {
			this.pinButton.setIcon(new ImageIcon(this.getClass().getResource("/Icons/pin.gif")));
		} else {
			this.pinButton.setIcon(new ImageIcon(this.getClass().getResource("/Icons/pin_view.gif")));
		}

	}

	public void fillAttachMenu(JPopupMenu menu) {
		// The menu is cleared first because the same popup is refilled every time it opens.
		menu.removeAll();
		ActionMenuItem detachItem = new ActionMenuItem(
				ActionFactory.createItemAction("Resources/MainPackage/LocaleInfo", "Detach_Window", "DetachWindowAction", this));
		menu.add(detachItem);
		// Detaching needs at least two tabs, which matches the check in actionPerformed.
		detachItem.setEnabled(this.window.tabs.getTabCount() > 1);
		MenuAction attachMenu = new MenuAction("Resources/MainPackage/LocaleInfo", "Attach_to", "AttachWindowAction", false);
		menu.add(attachMenu);
		int index = 0;
		List windows = this.window.chatManager.getChatLineFramePos().getWindows();
		Iterator iterator = windows.iterator();

		// Commands carry the 1-based position of the target window in the window list
		while (iterator.hasNext()) {
			ChatWindow other = (ChatWindow) iterator.next();
			// The index increases for every window, including this one and hidden ones, so it
			// always matches the window's position in the list.
			++index;
			if (other != this.window && other.isVisible()) {
				ActionMenuItem attachItem = new ActionMenuItem(other.getTitle());
				attachItem.setActionCommand("AttachWindowAction" + index);
				attachItem.addActionListener(this);
				attachMenu.add(attachItem);
			}
		}

		if (attachMenu.getMenuComponentCount() == 0) {
			attachMenu.setEnabled(false);
		}

	}

	public void actionPerformed(ActionEvent event) {
		String command = event.getActionCommand();
		// An exact StayOnTopAction command only copies the window menu item's state onto the
		// button.
		if (command == "StayOnTopAction") {
			this.updatePinState(this.window.windowMenu.getStayOnTopMenuItem().isSelected());
		} else if (command.startsWith("StayOnTopAction")) {
			PopupMenuUtils.setAlwaysOnTop(this.window, this.pinButton.isSelected());
			this.updatePinState(this.pinButton.isSelected());
		} else {
			int targetIndex;
			ChatLinePanel chat;
			if (command == "DetachWindowAction") {
				// A window with only one tab never detaches it.
				if (this.window.tabs.getTabCount() <= 1) {
					return;
				}

				chat = this.window.getSelectedChat();
				this.window.removeChat(chat);
				chat.setHost(this.window.chatManager.createChatFrame(chat));
				this.window.updateTitle();
			} else if (command.startsWith("AttachWindowAction")) {
				// A suffix that parses to 0 ends the handling. Otherwise the number is turned back
				// into a 0-based index, so AttachWindowAction3 picks the third window, and an
				// index past the end of the list is ignored.
				targetIndex = NumberUtils.parseInt(command.substring("AttachWindowAction".length()), 0);
				if (targetIndex == 0) {
					return;
				}

				--targetIndex;
				List windows = this.window.chatManager.getChatLineFramePos().getWindows();
				if (windows.size() <= targetIndex) {
					return;
				}

				chat = this.window.getSelectedChat();
				ChatWindow target = (ChatWindow) windows.get(targetIndex);
				// The chat leaves this window before it joins the target and takes the target as
				// its host, and then this window's title is refreshed.
				this.window.removeChat(chat);
				target.addTab(chat, true);
				chat.setHost(target);
				this.window.updateTitle();
			}
		}

	}
}
