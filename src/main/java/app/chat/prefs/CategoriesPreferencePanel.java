/*
 * A preference page that wraps a category editor. The constructor only stores the mailbox
 * controller, sync manager and app context. initializeComponents later puts a search header at the
 * top and the editor in the center. Saving and dirty checks go to the editor, but only after the
 * page is initialized; before that, doOk reports success and isModified reports no change.
 */
package app.chat.prefs;

import com.uvc.AppContext;
import com.uvc.ui.SearchPanel;
import com.uvc.ui.icons.IconLoader;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.module.PluggablePanelInterface.IconType;

import app.messenger.CategoryEditorPanel;
import app.messenger.ui.EmailSyncManager;
import app.messenger.ui.MailboxController;

import resources.BundleLoader;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class CategoriesPreferencePanel extends AbstractPreferencePanel {

	private final MailboxController context;
	private final EmailSyncManager accountStore;
	private CategoryEditorPanel categoryPanel;
	private final AppContext application;
	private final ResourceBundle bundle = BundleLoader.load("Resources/Messenger/LocaleInfo");
	private final boolean dirty = false;
	private JPanel headerPanel;

	public CategoriesPreferencePanel(MailboxController app, EmailSyncManager store, AppContext primaryInfo) {
		super();
		context = app;
		accountStore = store;
		application = primaryInfo;
	}

	private void buildHeader() {
		headerPanel = new SearchPanel();
		setLayout(new BorderLayout());
		add(headerPanel, "North");
	}

	@Override
	public String getTitle() {
		return bundle.getString("Messenger\\Message_Folders/Categories");
	}

	@Override
	protected void initializeComponents() {
		buildHeader();
		categoryPanel = new CategoryEditorPanel(context, accountStore, application);
		add(categoryPanel, "Center");
		// parentDialog is inherited and must already be set here, since this call and the
		// orientation call on the next line both read it.
		categoryPanel.setParentDialog(parentDialog);
		applyComponentOrientation(parentDialog.getComponentOrientation());
		validate();
	}

	@Override
	public boolean doOk(boolean forSave) {
		if (!bInitialized)
			return true;
		if (categoryPanel != null)
			saveWaitObj = categoryPanel.save(forSave);
		return true;
	}

	@Override
	public boolean isModified() {
		if (!bInitialized)
			return false;
		if (categoryPanel != null)
			return categoryPanel.isDirty();
		return false;
	}

	@Override
	public boolean isModified(int flag) {
		// Both branches return false, so no flag ever marks this page modified.
		if (flag == 1)
			return false;
		return false;
	}

	@Override
	public ImageIcon getIcon(IconType type) {
		if (type == IconType.LARGE)
			return IconLoader.load("SpecialViewMessengerIcon");
		else
			return null;
	}
}
