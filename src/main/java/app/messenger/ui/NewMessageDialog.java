/*
 * Window hosting a MessageDetailPanel form for a new message. initComponents shows a wait cursor,
 * builds the content panel, wires the window listener and attaches and initializes the form, then
 * restores the cursor.
 */
package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Frame;

import javax.swing.JPanel;

public final class NewMessageDialog extends dialogs.FormDialog {
	private final AppContext application;
	private final boolean systemDecorations;
	private JPanel contentPanel;

	public NewMessageDialog(Frame frame, MessageDetailPanel panel, com.uvc.ui.window.WindowLocator locator, boolean systemDecorations,
			AppContext application) {
		super(frame, panel, locator);
		if(systemDecorations) {
			// With system decorations the dialog takes window style 2, and initComponents later
			// turns native decorations back on.
			this.windowStyle = 2;
		}

		this.application = application;
		this.systemDecorations = systemDecorations;
	}

	public void initComponents() {
		this.cursorComponent.setCursor(Cursor.getPredefinedCursor(3));
		this.createContentPanel();
		// DO_NOTHING_ON_CLOSE: closing goes through NewMessageWindowListener, which calls
		// doClose(true).
		this.setDefaultCloseOperation(0);
		this.addWindowListener(new NewMessageWindowListener(this));
		this.initDialog();
		this.setTitle(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "NewMessageDialog.Form.title"));
		if(this.systemDecorations) {
			this.setUndecorated(false);
			this.getRootPane().setWindowDecorationStyle(0);
		}

		// Relies on createContentPanel having run first; otherwise contentPanel is null.
		this.contentPanel.add(this.form.getPanel(), "Center");
		this.form.initialize(this, this);
		this.cursorComponent.setCursor(null);
	}

	public void requestAttention() {
		this.application.getDesktopExtensions().flashWindow(this);
	}

	private void createContentPanel() {
		this.contentPanel = new JPanel();
		this.contentPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.contentPanel, "Center");
	}

	/**
	 * The mode argument is not used; the saved location is restored through the locator.
	 */
	public void setupWindowLocation(boolean visible, int mode) {
		PopupMenuUtils.install(this, visible, true);
		((com.uvc.ui.window.WindowLocator)this.locator).restoreLocation(this, 0, false);
	}
}
