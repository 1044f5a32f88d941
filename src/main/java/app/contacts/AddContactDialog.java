/*
 * Runs a multi-page wizard dialog that adds a contact to one of the user's accounts or profiles.
 * The pages are cards in a CardLayout indexed 0 to 5: choose profile and method, search, address
 * entry, pre-approval, permission editing, and success. The WizardButtonPanel calls nextPage and
 * goBack through the WizardModel interface; they compute the next index and show the matching
 * card. The profile selected in profileCombo steers most steps, because only ChatContactList
 * profiles get search, the permission query and the permission panel. addContact does the lookup
 * through the profile's getUserInfo and stores the result in userInfo, which isFinished and the
 * final nextPage call use to decide whether to close as confirmed.
 */
package app.contacts;

import com.uvc.AppContext;
import com.uvc.data.UserInfoData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.gui.BaseDialog;
import com.uvc.ui.StyledComboBox;
import com.uvc.ui.FormTextField;
import com.uvc.ui.LimitedDocument;
import com.uvc.ui.MessageDialogs;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.SectionLabel;
import com.uvc.ui.controls.LinkButton;
import com.uvc.widgets.controls.ButtonStyle;
import com.uvc.ui.wizard.WizardButtonPanel;
import com.uvc.ui.wizard.WizardHeader;
import com.uvc.ui.wizard.WizardModel;
import com.uvc.utils.LocaleUtils;

import app.contacts2.ChatContactList;
import app.contacts2.ImClientBase;
import client.InviteFriendDialog;
import client.session.ClientSession;
import resources.BundleLoader;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
 * Acts as its own wizard model and as the single action listener for the invite link, the profile
 * combo and the three pre-approval radios, dispatching on action command strings.
 */
class AddContactDialog extends BaseDialog implements WizardModel, ActionListener {
	private final ClientSession clientSession;
	/**
	 * Profiles offered in profileCombo, added in the caller's order.
	 */
	private final ImClientBase[] items;
	private final WizardHeader header;
	private final WizardButtonPanel buttons;
	private final AppContext session;
	/**
	 * Card for page 1; when the user leaves it, its selectedHandle is copied into addressField.
	 */
	private final ContactSearchPanel searchPanel;
	/**
	 * Result of the last addContact call; null until a lookup succeeds, and the only success
	 * signal for isFinished and for closing the dialog.
	 */
	private UserInfoData userInfo;
	/**
	 * Built when leaving page 3, and only if open or default pre-approval is selected; addContact
	 * calls its doOk, relying on it having been built then.
	 */
	private ChatPermissionPanel permissionsPanel = null;
	/**
	 * Optional callback, run inside addContact after each successful lookup.
	 */
	private Runnable onFinish;
	private final ResourceBundle bundle = BundleLoader.load("Resources/Messenger/LocaleInfo");
	private ButtonGroup methodGroup;
    /**
     * Holds the three pre-approval radios; laterRadio starts selected.
     */
    private ButtonGroup permissionGroup;
    private JRadioButton searchRadio;
    private JRadioButton addressRadio;
    private JPanel cards;
    private JLabel successLabel;
    private JLabel addressExample;
    private JLabel addressLabel;
    private JTextField addressField;
    private JLabel infoLabel;
    private JLabel profileLabel;
    private JPanel permissionsCard;
    private JPanel chooseCard;
    private JPanel addressCard;
    private JPanel methodPanel;
    private JPanel successCard;
    private JPanel filler;
    private JPanel addressFiller;
    private JPanel permissionsFiller;
    private JLabel preApproveLabel;
    /**
     * Selecting openRadio raises getPageCount from 4 to 5, because it adds the permission editing
     * page.
     */
    private JRadioButton openRadio;
    private JRadioButton defaultRadio;
    private JRadioButton laterRadio;
    private JPanel radioPanel;
    private JComboBox profileCombo;
    private JSeparator separator;
    private SectionLabel accountHint;
    private SectionLabel methodHint;

	/**
	 * Precondition: items must not be empty, since setSelectedIndex(0) on an empty combo throws
	 * IllegalArgumentException. selectedAccount is matched by identity; if it is absent, index 0
	 * is used.
	 */
	AddContactDialog(Frame frame, boolean modal, ClientSession clientSession, ImClientBase[] items, ImClientBase selectedAccount,
			String initialAddress, AppContext session) {
		super(frame, modal);
		// Cursor type 3 is WAIT_CURSOR on the owner frame; it is reset at the end of the
		// constructor.
		frame.setCursor(Cursor.getPredefinedCursor(3));
		// Must run before any field use below, because it creates addressField, cards, the radios
		// and the combo.
		this.initComponents();
		this.clientSession = clientSession;
		this.items = items;
		this.session = session;
		this.addressField.setText(initialAddress);
		// Added here rather than in initComponents because it needs the client session and this
		// dialog; it becomes the card named Panel2.
		this.searchPanel = new ContactSearchPanel(this.clientSession, this);
		this.cards.add(this.searchPanel, "Panel2");
		// The header must exist before the combo is filled, because selecting a profile fires
		// ProfileAction, whose handler updates the header.
		this.header = new WizardHeader(this.bundle.getString("This_wizard_allows_you_to_add_a_new_online_contact."), null,
				new ImageIcon(this.getClass().getResource("/Icons/MessengerIn.png")));
		this.getContentPane().add(this.header, "North");
		LinkButton inviteButton = new LinkButton(ButtonStyle.STANDARD, 16);
		inviteButton.setText(this.bundle.getString("Invite_a_friend..."));
		inviteButton.setForeground(Color.blue);
		inviteButton.setActionCommand("InviteFriendAction");
		inviteButton.addActionListener(this);
		// Listeners are attached before the combo is populated, so the initial selection below
		// already runs onProfileChanged.
		this.profileCombo.setActionCommand("ProfileAction");
		this.profileCombo.addActionListener(this);
		this.openRadio.setActionCommand("PreApproveRadioAction");
		this.openRadio.addActionListener(this);
		this.defaultRadio.setActionCommand("PreApproveRadioAction");
		this.defaultRadio.addActionListener(this);
		this.laterRadio.setActionCommand("PreApproveRadioAction");
		this.laterRadio.addActionListener(this);
		// The button panel calls back into this model for navigation and also hosts the invite
		// link.
		this.buttons = new WizardButtonPanel(this, this, false, inviteButton);
		this.getContentPane().add(this.buttons, "South");
		int selectedIndex = 0;

		for (int i = 0; i < items.length; ++i) {
			this.profileCombo.addItem(items[i]);
			// Identity comparison, so an equal but distinct object is not matched; if the same
			// object appears twice, the last index wins.
			if (items[i] == selectedAccount) {
				selectedIndex = i;
			}
		}

		// JComboBox.setSelectedIndex fires an action event even when index 0 is already selected,
		// so the title, method labels and header are set for the starting profile.
		this.profileCombo.setSelectedIndex(selectedIndex);
		if (PopupMenuUtils.isHighResolution()) {
			// Larger fixed size on high-resolution screens, otherwise 700 by 550.
			this.setSize(new Dimension(1050, 750));
		} else {
			this.setSize(new Dimension(700, 550));
		}

		PopupMenuUtils.install(this, false, true);
		// A null cursor makes the frame use its parent's cursor again, which ends the wait cursor.
		frame.setCursor((Cursor) null);
	}

	void setOnFinish(Runnable onFinish) {
		this.onFinish = onFinish;
	}

	UserInfoData getUserInfo() {
		return this.userInfo;
	}

	/**
	 * The cast holds because the constructor adds only ImClientBase items.
	 */
	ImClientBase getSelectedChoice() {
		return (ImClientBase) this.profileCombo.getSelectedItem();
	}

	/**
	 * Creates all widgets and lays out four of the six cards: Panel1 (choose), Panel3 (address),
	 * Panel4 (pre-approval) and Panel6 (success). Panel2 and Panel5 are added later by the
	 * constructor and nextPage. chooseCard is the first component added to the CardLayout, so it
	 * is the page shown first.
	 */
	private void initComponents() {
		this.methodGroup = new ButtonGroup();
        this.permissionGroup = new ButtonGroup();
        this.cards = new JPanel();
        this.chooseCard = new JPanel();
        this.methodPanel = new JPanel();
        this.addressRadio = new JRadioButton();
        this.searchRadio = new JRadioButton();
        this.filler = new JPanel();
        this.profileCombo = new StyledComboBox();
        this.profileLabel = new JLabel();
        this.accountHint = new SectionLabel();
        this.methodHint = new SectionLabel();
        this.addressCard = new JPanel();
        this.addressLabel = new JLabel();
        this.addressField = new FormTextField();
        this.addressExample = new JLabel();
        this.separator = new JSeparator();
        this.infoLabel = new JLabel();
        this.addressFiller = new JPanel();
        this.permissionsCard = new JPanel();
        this.preApproveLabel = new JLabel();
        this.radioPanel = new JPanel();
        this.openRadio = new JRadioButton();
        this.defaultRadio = new JRadioButton();
        this.laterRadio = new JRadioButton();
        this.permissionsFiller = new JPanel();
        this.successCard = new JPanel();
        this.successLabel = new JLabel();
        // Title without a profile name; onProfileChanged sets the full title with the display
        // name.
        this.setTitle(this.bundle.getString("Add_a_New_Contact_for:"));
        this.cards.setLayout(new CardLayout());
        this.chooseCard.setLayout(new GridBagLayout());
        this.methodPanel.setLayout(new GridLayout(0, 1, 5, 5));
        this.methodGroup.add(this.addressRadio);
        // Address is the default method, and onProfileChanged reselects it on every profile
        // change.
        this.addressRadio.setSelected(true);
        this.addressRadio.setText(this.bundle.getString("By_UVC_address"));
        this.methodPanel.add(this.addressRadio);
        this.methodGroup.add(this.searchRadio);
        this.searchRadio.setText(this.bundle.getString("By_searching_the_name,_handle_or_email_address"));
        this.methodPanel.add(this.searchRadio);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        // gridwidth 0 is GridBagConstraints.REMAINDER, so this component ends its row; anchor 21
        // is LINE_START, so it follows the component orientation.
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.anchor = 21;
        gridBagConstraints.insets = new Insets(15, 30, 0, 0);
        this.chooseCard.add(this.methodPanel, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 0;
        // fill 1 is BOTH; with weighty 1 the filler takes all spare vertical space and keeps the
        // content pinned to the top.
        gridBagConstraints.fill = 1;
        gridBagConstraints.weighty = 1.0;
        this.chooseCard.add(this.filler, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.anchor = 21;
        gridBagConstraints.insets = new Insets(15, 10, 0, 0);
        this.chooseCard.add(this.profileCombo, gridBagConstraints);
        this.profileLabel.setLabelFor(this.profileCombo);
        this.profileLabel.setText(this.bundle.getString("Profile:"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = 21;
        gridBagConstraints.insets = new Insets(15, 30, 0, 0);
        this.chooseCard.add(this.profileLabel, gridBagConstraints);
        this.accountHint.setCaption(this.bundle.getString("To_which_account_or_profile_you_want_to_add_your_contact_to?"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 0;
        // fill 2 is HORIZONTAL; the caption stretches across the card between its 15-pixel side
        // insets.
        gridBagConstraints.fill = 2;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(45, 15, 0, 15);
        this.chooseCard.add(this.accountHint, gridBagConstraints);
        this.methodHint.setCaption(this.bundle.getString("How_do_you_want_to_add_a_contact?"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = 2;
        gridBagConstraints.insets = new Insets(30, 15, 0, 15);
        this.chooseCard.add(this.methodHint, gridBagConstraints);
        this.cards.add(this.chooseCard, "Panel1");
        this.addressCard.setLayout(new GridBagLayout());
        this.addressLabel.setLabelFor(this.addressField);
        this.addressLabel.setText(this.bundle.getString("UVC_Address:"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        // anchor 17 is WEST, a fixed left edge that does not follow orientation.
        gridBagConstraints.anchor = 17;
        gridBagConstraints.insets = new Insets(10, 20, 0, 0);
        this.addressCard.add(this.addressLabel, gridBagConstraints);
        // A one-column preferred width lets the HORIZONTAL fill and the insets decide the field's
        // actual width.
        this.addressField.setColumns(1);
        this.addressField.setDocument(new LimitedDocument(100, false));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = 2;
        gridBagConstraints.anchor = 17;
        gridBagConstraints.insets = new Insets(10, 30, 0, 150);
        this.addressCard.add(this.addressField, gridBagConstraints);
        this.addressExample.setText(this.bundle.getString("UVCAddressExample"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = 2;
        gridBagConstraints.anchor = 17;
        gridBagConstraints.insets = new Insets(20, 30, 10, 0);
        this.addressCard.add(this.addressExample, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = 2;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(40, 10, 10, 20);
        this.addressCard.add(this.separator, gridBagConstraints);
        this.infoLabel.setText(this.bundle.getString("Contact_Information"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = 17;
        gridBagConstraints.insets = new Insets(40, 20, 10, 0);
        this.addressCard.add(this.infoLabel, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = 1;
        gridBagConstraints.weighty = 1.0;
        this.addressCard.add(this.addressFiller, gridBagConstraints);
        this.cards.add(this.addressCard, "Panel3");
        this.permissionsCard.setLayout(new GridBagLayout());
        this.preApproveLabel.setText(this.bundle.getString("New_Contact_PreApproveUserMessage"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = 2;
        gridBagConstraints.insets = new Insets(40, 15, 0, 10);
        this.permissionsCard.add(this.preApproveLabel, gridBagConstraints);
        this.radioPanel.setLayout(new GridLayout(0, 1));
        this.permissionGroup.add(this.openRadio);
        this.openRadio.setText(this.bundle.getString("Yes_Open_permissions"));
        this.radioPanel.add(this.openRadio);
        this.permissionGroup.add(this.defaultRadio);
        this.defaultRadio.setText(this.bundle.getString("Yes_Default_permisisons"));
        this.radioPanel.add(this.defaultRadio);
        this.permissionGroup.add(this.laterRadio);
        // "Approve later" is the initial pre-approval choice, and nextPage reselects it each time
        // page 2 is left.
        this.laterRadio.setSelected(true);
        this.laterRadio.setText(this.bundle.getString("No_Approve_later"));
        this.radioPanel.add(this.laterRadio);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = 21;
        gridBagConstraints.insets = new Insets(15, 35, 0, 10);
        this.permissionsCard.add(this.radioPanel, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        this.permissionsCard.add(this.permissionsFiller, gridBagConstraints);
        this.cards.add(this.permissionsCard, "Panel4");
        // FlowLayout alignment 1 is CENTER; the vertical gap of 40 pushes the success message down
        // from the top.
        this.successCard.setLayout(new FlowLayout(1, 5, 40));
        this.successLabel.setText(this.bundle.getString("New_Contact_Success"));
        this.successCard.add(this.successLabel);
        this.cards.add(this.successCard, "Panel6");
        this.getContentPane().add(this.cards, "Center");
		
	}

	/**
	 * Adapts the method labels to the profile type: a ChatContactList gets address wording, search
	 * and the example line, while other profiles get screen-name wording with search disabled.
	 */
	private void onProfileChanged() {
		ImClientBase selectedItem = (ImClientBase) this.profileCombo.getSelectedItem();
		this.setTitle(this.bundle.getString("Add_a_New_Contact_for:") + ' ' + selectedItem.getDisplayName());
		// Reselecting address ensures searchRadio is never left selected after it becomes disabled
		// for a non-chat profile.
		this.addressRadio.setSelected(true);
		if (selectedItem instanceof ChatContactList) {
			this.addressRadio.setText(this.bundle.getString("By_UVC_address"));
			this.searchRadio.setEnabled(true);
			this.addressLabel.setText(this.bundle.getString("UVC_Address:"));
			this.addressExample.setVisible(true);
		} else {
			this.addressRadio.setText(this.bundle.getString("By_screen_name"));
			this.searchRadio.setEnabled(false);
			this.addressLabel.setText(this.bundle.getString("Screen_name:"));
			this.addressExample.setVisible(false);
		}

		this.updateHeader(0);
	}

	/**
	 * Chooses header text by page: pages 0 to 2 depend on the profile type, pages 3 and 4 share
	 * the permissions text, and any other page clears it. For example, page 1 with a
	 * ChatContactList in a right-to-left locale gets the text inside a right-aligned HTML
	 * paragraph.
	 */
	private void updateHeader(int page) {
		if (page < 3) {
			if ((ImClientBase) this.profileCombo.getSelectedItem() instanceof ChatContactList) {
				if (LocaleUtils.getOrientation().isLeftToRight()) {
					this.header.setDescription("<html>" + this.bundle.getString("NewBuddyContactHeader2") + "</html>");
				} else {
					this.header.setDescription(
							"<html><p align=\"right\">" + this.bundle.getString("NewBuddyContactHeader2") + "</p></html>");
				}
			} else {
				this.header.setDescription(this.bundle.getString("You_must_know_your_contact's_screen_name_in_order_to_add_them"));
			}
		} else if (page == 3 || page == 4) {
			this.header.setDescription(this.bundle.getString("ContactPermissionsHeader"));
		} else {
			this.header.setDescription("");
		}

	}

	private void onProfileAction(ActionEvent evt) {
		this.onProfileChanged();
	}

	/**
	 * Refreshes the wizard buttons as a side effect before reporting whether a contact was found.
	 */
	public boolean isFinished() {
		this.buttons.refresh();
		return this.userInfo != null;
	}

	/**
	 * Looks up the entered address through the selected profile, passing this dialog to the call.
	 * A null result counts as failure: userInfo stays null and false is returned, so nextPage
	 * stays on the current page.
	 */
	public boolean addContact() {
		this.userInfo = ((ImClientBase) this.profileCombo.getSelectedItem()).getUserInfo(this.addressField.getText(), "",
				this);
		if (this.userInfo != null && (this.openRadio.isSelected() || this.defaultRadio.isSelected())) {
			// permissionsPanel was built on leaving page 3 whenever either of these radios was
			// selected, so it exists here.
			this.permissionsPanel.doOk(true);
		}

		if (this.userInfo != null && this.onFinish != null) {
			this.onFinish.run();
		}

		return this.userInfo != null;
	}

	void refreshButtons() {
		this.buttons.refresh();
	}

	/**
	 * Page 0 has no previous page and is returned unchanged. From page 2 the target depends on the
	 * method: with searchRadio, 2 goes to 1; with addressRadio, 2 goes to 0 and skips the search
	 * card. Other pages step back by one.
	 */
	public int goBack(int page) {
		if (page == 0 ) {
			return page;
		} else {
			if (page == 2) {
				if (this.addressRadio.isSelected()) {
					page = 0;
				} else {
					page = 1;
				}
			} else {
				--page;
			}
			// Cards are named "Panel1".."Panel6" after the zero-based page index plus one.
			((CardLayout) this.cards.getLayout()).show(this.cards, "Panel" + Integer.toString(page + 1));
			this.updateHeader(page);
			return page;
		}
	}

	/**
	 * Shows the next page and returns its index; when a check fails, it returns the current index
	 * unchanged. Flow: 0 goes to 2 (address) or 1 (search); 1 goes to 2 once a handle is chosen; 2
	 * goes to 3 once canShowProfile accepts the address; 3 goes to 4 with open pre-approval,
	 * otherwise it adds the contact and then goes to 5 or closes; 4 goes to 5 after adding.
	 */
	public int nextPage(int page) {
		// Past the last page: with open selected the count is 5, so page 5 triggers this check;
		// otherwise the count is 4 and any page above 3 does. The dialog closes as confirmed only
		// once userInfo is set.
		if (page > this.getPageCount() - 1) {
			if (this.userInfo != null) {
				this.setConfirmed(true);
				this.closeDialog();
			}
			return page;
		} if (page == 0) {
			if (this.addressRadio.isSelected()) {
				page = 2;
			} else {
				page = 1;
			}
		} else if (page == 1) {
			this.searchPanel.saveSelection();
			// selectedHandle is read after saveSelection; null means nothing is chosen, so a
			// warning is shown and the page stays at 1.
			if (this.searchPanel.selectedHandle == null) {
				MessageDialogs.showMessage(this, this.bundle.getString("SearchContactNotSelectedWarning"),
						LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 2, true);
				return page;
			}
			// The chosen handle fills the address field, so page 2 and addContact both use it.
			this.addressField.setText(this.searchPanel.selectedHandle);
			++page;
		} else {
			RemoteProcedureInterface remoteProcedure;
			ImClientBase selectedItem;
			ChatContactList chatList;
			if (page == 2) {
				selectedItem = (ImClientBase) this.profileCombo.getSelectedItem();
				// A false result keeps the user on the address page.
				if (!selectedItem.canShowProfile(this.addressField.getText(), this)) {
					return page;
				}

				++page;
				// Resetting to "later" each time page 2 is left keeps a choice from an earlier
				// pass from carrying over.
				this.laterRadio.setSelected(true);
				if (selectedItem instanceof ChatContactList) {
					this.setCursor(Cursor.getPredefinedCursor(3));
					// Queries stored permissions for the pending user, using a short 2 and the
					// user code as the two parameters. If no row comes back, default pre-approval
					// is preselected; otherwise "later" stays.
					remoteProcedure = this.clientSession.getRemoteProcedure("GV_SelectUserChatContactPermissions_380", 2,
							null);
					remoteProcedure.setParamValue(0, (short) 2);
					remoteProcedure.setParamValue(1, ((ChatContactList) selectedItem).getPendingUser().getUserCode());
					remoteProcedure.executeQuery(true);
					if (!remoteProcedure.moveNext()) {
						this.defaultRadio.setSelected(true);
					}
					remoteProcedure.close();
					this.setCursor((Cursor) null);
				}

				this.preApproveLabel.setText(this.bundle.getString("New_Contact_PreApproveUserMessage2"));
				// The radio panel is hidden from here on, so the pre-approval choice on page 3 is
				// the one set above: "later", or default when the query returned no row.
				this.radioPanel.setVisible(false);
			} else if (page == 3) {
				if (this.openRadio.isSelected() || this.defaultRadio.isSelected()) {
					// Any earlier permission panel is removed first, so only one card is named
					// Panel5 and it reflects the current pending user and default flag.
					if (this.permissionsPanel != null) {
						this.cards.remove(this.permissionsPanel);
					}
					// Default is set only in the ChatContactList branch above, so the profile is a
					// ChatContactList whenever this cast runs for that choice.
					chatList = (ChatContactList) this.profileCombo.getSelectedItem();
					this.permissionsPanel = new ChatPermissionPanel(this.session, chatList.getPendingUser().getUserCode(),
							chatList.getUserCode(), true,
							this.session.getUserPreferenceData().isSubscribedUser("GOLD1", false, null, null),
							this.defaultRadio.isSelected());
					this.cards.add(this.permissionsPanel, "Panel5");
					// The panel is added after the dialog was built, so it is given the dialog's
					// component orientation explicitly.
					this.permissionsPanel.applyComponentOrientation(this.getComponentOrientation());
					// validate lays out the newly added card before CardLayout can show it.
					this.cards.validate();
				}

				if (this.openRadio.isSelected()) {
					++page;
				} else {
					if (!this.addContact()) {
						return page;
					}

					// Non-chat profiles get no success card; the dialog closes as confirmed right
					// after a successful add and returns page 3.
					if (!((ImClientBase) this.profileCombo.getSelectedItem() instanceof ChatContactList)) {
						this.setConfirmed(true);
						this.closeDialog();
						return page;
					}

					// Jumps over page 4 straight to the success card.
					page = 5;
				}
			} else if (page == 4) {
				if (!this.addContact()) {
					return page;
				}

				page = 5;
			} else {
				++page;
			}
		}

		((CardLayout) this.cards.getLayout()).show(this.cards, "Panel" + Integer.toString(page + 1));
		if (page == 2) {
			this.addressField.requestFocus();
		} else if (page == 3 && this.radioPanel.isVisible()) {
			this.openRadio.requestFocus();
		} else if (page == 3) {
			this.preApproveLabel.requestFocus();
		} else if (page == 5) {
			this.successLabel.requestFocus();
		}

		this.updateHeader(page);
		return page;
	}

	/**
	 * The last page is 4 with open pre-approval and 3 otherwise, so the answer changes with the
	 * radio choice.
	 */
	public boolean isLastPage(int page) {
		return page == this.getPageCount() - 1;
	}

	public int getPageCount() {
		return this.openRadio.isSelected() ? 5 : 4;
	}

	private void onInviteFriend(ActionEvent evt) {
		(new InviteFriendDialog(this, false, this.clientSession, this.session)).showDialog(this.getRootPane(), false);
	}

	/**
	 * A pre-approval choice changes the page count, so the button states are recomputed.
	 */
	private void onPreApprove(ActionEvent evt) {
		this.buttons.updateButtonStates();
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		String action = evt.getActionCommand();
		// Command strings are compared by reference; this matches because each command was set
		// from the same string literal, and Java interns literals.
		if (action == "InviteFriendAction") {
			this.onInviteFriend(evt);
		} else if (action == "PreApproveRadioAction") {
			this.onPreApprove(evt);
		} else if (action == "ProfileAction") {
			this.onProfileAction(evt);
		}

	}
}
