/*
 * Shows and edits the chat-contact permissions this user grants to another user, identified by
 * userId. The constructor builds the Swing form, leaves the access controls disabled and starts a
 * PermissionLoader, either on the context's thread pool or synchronously when loadImmediately is
 * true. The loader fills the shared permissions object, then calls populateFields, sets loaded and
 * enables the controls. doOk turns the form state back into access masks and a status through
 * collectChanges, saves them with a remote procedure, and sends messenger notifications about the
 * shared record types.
 */
package app.contacts;

import app.ContactPermissionData;
import common.UserPreferences;

import app.mail.ops.ChatContactCache;

import com.uvc.AppContext;
import com.uvc.data.GroupFolderData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.module.AbstractDetailPanel;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.gui.BackgroundTask;
import com.uvc.widgets.LengthLimitedDocument;
import com.uvc.gui.MessageBox;
import com.uvc.ui.SearchPanel;
import com.uvc.ui.StyledCheckBox;
import com.uvc.widgets.StyledRadioButton;
import com.uvc.widgets.TitleLabel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import resources.BundleLoader;

public class ChatPermissionPanel extends AbstractDetailPanel implements ActionListener
{
  GlobalPoolInterface globalPool;
  private final AppContext mainWindow;
  private final UserPreferences userPreferenceData;
  protected ContactPermissionData permissions;
  protected GroupPermissionsPanel folderSelector;
  /**
   * Copied from addToContactsCheck by doOk; the loader only shows that box for an existing
   * contact.
   */
  private boolean addToContacts;
  int userId;
  /**
   * Set by PermissionLoader when the stored status is 1; it decides the status written by
   * collectChanges and the action code sent by doOk.
   */
  boolean approved = false;
  boolean isNew = false;
  /**
   * Stays false until the loader's runSwingUpdate finishes, and doOk saves nothing while it is
   * false.
   */
  boolean loaded = false;
  /**
   * If set before the loader's runSwingUpdate, the loader calls doOk right after loading and runs
   * this only when doOk returns true.
   */
  Runnable completionCallback;

  ResourceBundle strings = BundleLoader.getBundle("Resources/Messenger/LocaleInfo");

  public ChatPermissionPanel(AppContext context, int userId, int mode, boolean isNew, boolean option, boolean loadImmediately)
  {
    this.mainWindow = context;
    this.globalPool = context.getGlobalPool();
    this.userPreferenceData = ((UserPreferences)context.getUserPreferenceData());
    this.isNew = isNew;
    this.userId = userId;
    // Cursor type 3 is Cursor.WAIT_CURSOR; the loader's runSwingUpdate resets it to null once the
    // data is in.
    setCursor(Cursor.getPredefinedCursor(3));
    this.permissions = new ContactPermissionData();
    this.folderSelector = new GroupPermissionsPanel(this.userId, context);
    // When loadImmediately is false the loader goes to the thread pool before buildComponents
    // runs; otherwise it runs further down, after the form exists.
    BackgroundTask loader = new PermissionLoader(this);
    if (!loadImmediately)
    {
      context.getThreadPool().invokeInBackground(loader);
    }

    buildComponents();
    this.folderPanel.add(this.folderSelector, "Center");

    this.accessOptionsPanel
      .setBorder(new CompoundBorder(new TitledBorder(this.strings.getString("Provide_User_With_My")), new EmptyBorder(new Insets(0, 10, 5, 10))));

    // Mode 15 also disables the two radio buttons, so nothing can be edited until the loader
    // enables the form again.
    setAccessEnabled(false, 15);

    // Both radio buttons use the same command, so either choice makes actionPerformed re-evaluate
    // which checkboxes are enabled.
    this.fullAccessButton.setActionCommand("ShowAction");
    this.fullAccessButton.addActionListener(this);
    this.limitedAccessButton.setActionCommand("ShowAction");
    this.limitedAccessButton.addActionListener(this);
    this.addToContactsCheck.setVisible(false);

    // Both loader phases run on the calling thread here, after the widgets exist, because
    // populateFields and runSwingUpdate write to them.
    if (loadImmediately)
    {
      loader.run();
      loader.runSwingUpdate();
    }
  }

  public void setCompletionCallback(Runnable callback)
  {
    this.completionCallback = callback;
  }

  /**
   * Only mode 15 changes the radio buttons; other values, such as 1 from actionPerformed, change
   * just the folder buttons and the checkboxes. The six checkboxes are enabled only when enabled
   * is true and the full-access button is not selected; for example (true, 1) with full access
   * selected leaves them disabled.
   */
  final void setAccessEnabled(boolean enabled, int mode)
  {
    this.folderSelector.setButtonsEnabled(enabled);
    if (mode == 15)
    {
      this.fullAccessButton.setEnabled(enabled);
      this.limitedAccessButton.setEnabled(enabled);
    }
    boolean ok = enabled;
    if (this.fullAccessButton.isSelected()) {
      ok = false;
    }
    this.nameCheck.setEnabled(ok);
    this.homePhoneCheck.setEnabled(ok);
    this.businessPhoneCheck.setEnabled(ok);
    this.businessEmailCheck.setEnabled(ok);
    this.mobilePhoneCheck.setEnabled(ok);
    this.homeEmailCheck.setEnabled(ok);
  }

  public boolean isAddToContacts()
  {
    return this.addToContacts;
  }

  public boolean isApproved()
  {
    return this.approved;
  }

  public ContactPermissionData getPermissions()
  {
    return this.permissions;
  }

  /**
   * Fills the form from permissions: the notes text, then full access if all three masks have
   * their low seven bits set, else limited access with each checkbox read from bit 0x1 or 0x2 of
   * its mask.
   */
  final void populateFields()
  {
    this.notesField.setText(this.permissions.description);

    // 127 in all three access masks means the full vCard is shared
    if (((this.permissions.personalDetailAccess & 0x7F) == 127) && ((this.permissions.homeDetailAccess & 0x7F) == 127) && ((this.permissions.businessDetailAccess & 0x7F) == 127))
    {
      this.fullAccessButton.setSelected(true);
      this.fullAccessButton.requestFocus();
    }
    else
    {
      this.limitedAccessButton.setSelected(true);
      // Example: personalDetailAccess 3 (0x1 and 0x2) selects both nameCheck and mobilePhoneCheck;
      // homeDetailAccess 2 selects only homeEmailCheck.
      this.nameCheck.setSelected((this.permissions.personalDetailAccess & 0x1) > 0);
      this.homePhoneCheck.setSelected((this.permissions.homeDetailAccess & 0x1) > 0);
      this.homeEmailCheck.setSelected((this.permissions.homeDetailAccess & 0x2) > 0);
      this.businessPhoneCheck.setSelected((this.permissions.businessDetailAccess & 0x1) > 0);
      this.mobilePhoneCheck.setSelected((this.permissions.personalDetailAccess & 0x2) > 0);
      this.businessEmailCheck.setSelected((this.permissions.businessDetailAccess & 0x2) > 0);
      this.nameCheck.requestFocus();
    }
  }

  /**
   * Writes the form back into permissions, marks each changed field dirty, and returns how many
   * fields it changed, which doOk uses to decide whether to save.
   */
  private int collectChanges()
  {
    int changes = 0;
    String str = this.notesField.getText();
    int access;
    if (!str.equals(this.permissions.description))
    {
      this.permissions.description = str;
      this.permissions.setFieldDirty("Description", true);
      changes++;
    }

    // Full access sets each of the three masks to 127; otherwise a mask is built only from bits
    // 0x1 and 0x2 of two checkboxes.
    if (this.fullAccessButton.isSelected())
    {
      access = 127;
    }
    else
    {
      // Example: limited access with name and mobile phone ticked gives 1 | 0x2 = 3; with neither
      // ticked it gives 0.
      access = this.nameCheck.isSelected() ? 1 : 0;
      if (this.mobilePhoneCheck.isSelected())
      {
        access |= 0x2;
      }
    }
    if (this.permissions.personalDetailAccess != access)
    {
      this.permissions.personalDetailAccess = access;
      this.permissions.setFieldDirty("ContactPersonalDetailAccess", true);
      changes++;
    }

    if (this.fullAccessButton.isSelected())
    {
      access = 127;
    }
    else
    {
      access = this.homePhoneCheck.isSelected() ? 1 : 0;
      if (this.homeEmailCheck.isSelected())
      {
        access |= 0x2;
      }
    }
    if (this.permissions.homeDetailAccess != access)
    {
      this.permissions.homeDetailAccess = access;
      this.permissions.setFieldDirty("ContactHomeDetailAccess", true);
      changes++;
    }

    if (this.fullAccessButton.isSelected())
    {
      access = 127;
    }
    else
    {
      access = this.businessPhoneCheck.isSelected() ? 1 : 0;
      if (this.businessEmailCheck.isSelected())
      {
        access |= 0x2;
      }
    }
    if (this.permissions.businessDetailAccess != access)
    {
      this.permissions.businessDetailAccess = access;
      this.permissions.setFieldDirty("ContactBusinessDetailAccess", true);
      changes++;
    }

    // The status is rewritten and counted on every call while approved is true (status 0), or for
    // a new contact that has no request (status 4), even when it already holds that value.
    if (this.approved)
    {
      this.permissions.status = 0;
      this.permissions.setFieldDirty("Status", true);
      changes++;
    }
    else if ((this.isNew) && (this.permissions.requestId == 0))
    {
      this.permissions.status = 4;
      this.permissions.setFieldDirty("Status", true);
      changes++;
    }
    return changes;
  }

  /**
   * Creates the widgets and places them in contentPanel on GridBagLayout rows: 1 for the access
   * options, 3 for the group list title, 4 for the folder panel, 5 for the add-to-contacts box and
   * 6 for the notes label and field.
   */
  private void buildComponents()
  {
    this.groupA = new ButtonGroup();
    this.groupB = new ButtonGroup();
    this.groupC = new ButtonGroup();
    this.groupD = new ButtonGroup();
    this.shareModeGroup = new ButtonGroup();
    this.groupF = new ButtonGroup();
    this.groupG = new ButtonGroup();
    this.contentPanel = new SearchPanel();
    this.accessOptionsPanel = new SearchPanel();
    this.fullAccessButton = new StyledRadioButton();
    this.limitedAccessButton = new StyledRadioButton();
    this.gridFiller = new SearchPanel();
    this.nameCheck = new StyledCheckBox();
    this.mobilePhoneCheck = new StyledCheckBox();
    this.homeEmailCheck = new StyledCheckBox();
    this.homePhoneCheck = new StyledCheckBox();
    this.businessPhoneCheck = new StyledCheckBox();
    this.businessEmailCheck = new StyledCheckBox();
    this.addToContactsCheck = new StyledCheckBox();
    this.notesLabel = new JLabel();
    this.notesField = new JTextField();
    this.groupPermissionsList = new TitleLabel();
    this.folderPanel = new JPanel();
    setLayout(new BorderLayout());

    this.contentPanel.setLayout(new GridBagLayout());

    // Three rows of three: the two radio buttons and a filler, then name, mobile phone and home
    // email, then home phone, business phone and business email, in the order they are added.
    this.accessOptionsPanel.setLayout(new GridLayout(3, 3, 0, 5));

    this.shareModeGroup.add(this.fullAccessButton);
    this.fullAccessButton.setSelected(true);
    this.fullAccessButton.setText(this.strings.getString("My_Full_vCard_Information"));
    this.accessOptionsPanel.add(this.fullAccessButton);

    this.shareModeGroup.add(this.limitedAccessButton);
    this.limitedAccessButton.setText(this.strings.getString("Only_The_Following"));
    this.accessOptionsPanel.add(this.limitedAccessButton);
    this.accessOptionsPanel.add(this.gridFiller);

    this.nameCheck.setSelected(true);
    this.nameCheck.setText(this.strings.getString("Name"));
    this.accessOptionsPanel.add(this.nameCheck);

    this.mobilePhoneCheck.setText(this.strings.getString("Mobile_Phone"));
    this.accessOptionsPanel.add(this.mobilePhoneCheck);

    this.homeEmailCheck.setText(this.strings.getString("Home_Email"));
    this.accessOptionsPanel.add(this.homeEmailCheck);

    this.homePhoneCheck.setText(this.strings.getString("Home_Phone"));
    this.accessOptionsPanel.add(this.homePhoneCheck);

    this.businessPhoneCheck.setText(this.strings.getString("Business_Phone"));
    this.accessOptionsPanel.add(this.businessPhoneCheck);

    this.businessEmailCheck.setText(this.strings.getString("Business_Email"));
    this.accessOptionsPanel.add(this.businessEmailCheck);

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0; constraints.gridy = 1;
    // gridwidth 0 is GridBagConstraints.REMAINDER, so the row spans the width; fill 1 is BOTH.
    constraints.gridwidth = 0;
    constraints.fill = 1;
    constraints.ipady = 4;
    constraints.weightx = 1.0D;
    constraints.insets = new Insets(10, 10, 0, 10);
    this.contentPanel.add(this.accessOptionsPanel, constraints);

    this.addToContactsCheck.setText(this.strings.getString("Request_to_add_this_user_to_my_chat_contact_list"));
    constraints = new GridBagConstraints();
    constraints.gridx = 0; constraints.gridy = 5;
    constraints.gridwidth = 0;
    // Anchor 21 is GridBagConstraints.WEST.
    constraints.anchor = 21;
    constraints.insets = new Insets(20, 10, 0, 10);
    this.contentPanel.add(this.addToContactsCheck, constraints);

    this.notesLabel.setLabelFor(this.notesField);
    this.notesLabel.setText(this.strings.getString("Additional_Notes:"));
    constraints = new GridBagConstraints();
    constraints.gridx = 0; constraints.gridy = 6;
    constraints.anchor = 21;
    constraints.insets = new Insets(10, 10, 5, 0);
    this.contentPanel.add(this.notesLabel, constraints);

    this.notesField.setColumns(30);
    this.notesField.setDocument(new LengthLimitedDocument(255, false));
    constraints = new GridBagConstraints();
    constraints.gridx = 1; constraints.gridy = 6;
    constraints.fill = 2;
    constraints.anchor = 21;
    constraints.insets = new Insets(10, 5, 5, 10);
    this.contentPanel.add(this.notesField, constraints);

    this.groupPermissionsList.setTitle(this.strings.getString("AllGroupPermissionsList"));
    constraints = new GridBagConstraints();
    constraints.gridx = 0; constraints.gridy = 3;
    constraints.gridwidth = 0;
    constraints.fill = 2;
    constraints.insets = new Insets(15, 10, 0, 10);
    this.contentPanel.add(this.groupPermissionsList, constraints);

    this.folderPanel.setLayout(new BorderLayout());
    constraints = new GridBagConstraints();
    constraints.gridx = 0; constraints.gridy = 4;
    constraints.gridwidth = 0;
    constraints.fill = 1;
    // The only component with a vertical weight, so the folder panel takes any extra height.
    constraints.weighty = 1.0D;
    constraints.insets = new Insets(5, 0, 0, 0);
    this.contentPanel.add(this.folderPanel, constraints);

    add(this.contentPanel, "Center");
  }

  /**
   * Returns true when there is nothing to save or the save worked, and false only when the remote
   * procedure reports an error.
   */
  public boolean doOk(boolean flag)
  {
    // Before loading finishes, permissions holds no stored values, so the call saves nothing and
    // still reports success.
    if (!this.loaded)
    {
      return true;
    }

    this.addToContacts = this.addToContactsCheck.isSelected();

    int changes = collectChanges();
    if ((changes == 0) && (!this.addToContacts) && (!this.folderSelector.containsRecordType((GroupFolderData.RecordType)null)))
    {
      return true;
    }

    // saveChanges runs before the hasDefaultChange check below, so that flag has to reflect this
    // save.
    this.folderSelector.saveChanges();
    if ((this.folderSelector.hasDefaultChange) || (changes > 0) || (this.addToContacts))
    {
      // Parameter 0 takes an action code and the permission fields fill the rest, so the count is
      // one more than getNumFields.
      RemoteProcedureInterface procedure = this.globalPool.getRemoteProcedure("GV_UserChatContact_380", 1 + this.permissions.getNumFields(), null);
      procedure.setShowWarningMessage(false);
      setCursor(Cursor.getPredefinedCursor(3));
      // Action code 10 for a new contact with no request, 1 when approved, and 5 otherwise.
      if ((this.isNew) && (this.permissions.requestId == 0))
      {
        procedure.setParamValue(0, (short)10);
      }
      else if (this.approved)
      {
        procedure.setParamValue(0, (short)1);
      }
      else
      {
        procedure.setParamValue(0, (short)5);
      }
      this.permissions.setParamValues(procedure, 1);
      // Any nonzero result from executeSql counts as a failure.
      if (procedure.executeSql(2) != 0)
      {
        procedure.close();
        setCursor(null);
        ContactPermissionData data = this.permissions;
        // With a space added, the notes text no longer matches the description, so the next doOk
        // counts a Description change and tries the save again.
        data.description = (data.description + ' ');

        MessageBox.showMessage(this, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Add/Update_Failed"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0);

        return false;
      }

      procedure.close();

      ChatContactCache.markTablesDirty(this.globalPool, this.globalPool.getUserIDCode());

      // One flag per shared record type; all zeros means nothing to announce
      StringBuilder flags = new StringBuilder("00000000");
      // Each shared record type sets its own character: 0 contact, 1 task, 2 calendar, 3 note, 5
      // project and 6 inbox; 4 and 7 stay '0'. Example: calendar and task give "01100000".
      if (this.folderSelector.containsRecordType(GroupFolderData.RecordType.CALENDAR)) flags.setCharAt(2, '1');
      if (this.folderSelector.containsRecordType(GroupFolderData.RecordType.CONTACT)) flags.setCharAt(0, '1');
      if (this.folderSelector.containsRecordType(GroupFolderData.RecordType.TASK)) flags.setCharAt(1, '1');
      if (this.folderSelector.containsRecordType(GroupFolderData.RecordType.NOTE)) flags.setCharAt(3, '1');
      if (this.folderSelector.containsRecordType(GroupFolderData.RecordType.PROJECT)) flags.setCharAt(5, '1');
      if (this.folderSelector.containsRecordType(GroupFolderData.RecordType.INBOX)) flags.setCharAt(6, '1');
      if (!flags.toString().equals("00000000"))
      {
        // The body is "V2", 100, 0, this user's ID code and the flag string, each followed by a
        // carriage return, sent to the other user with type 150.
        this.mainWindow.getMessengerModule().sendMessageCmd(this.userId, 150, MessengerModuleInterface.MessageFlags.DEFAULT, MessengerModuleInterface.MessageStatus.DEFAULT, "", "V2\r" + Integer.toString(100) + "\r0\r" + Integer.toString(this.globalPool.getUserIDCode()) + '\r' + flags + '\r', null, 0, true);
      }

    }

    // Independent of the save above, each changed folder type sends its own notification: 31
    // calendar, 30 task, 33 project and 36 inbox.
    if (this.folderSelector.hasChanges)
    {
      if (this.folderSelector.containsRecordType(GroupFolderData.RecordType.CALENDAR)) sendNotification(31);
      if (this.folderSelector.containsRecordType(GroupFolderData.RecordType.TASK)) sendNotification(30);
      if (this.folderSelector.containsRecordType(GroupFolderData.RecordType.PROJECT)) sendNotification(33);
      if (this.folderSelector.containsRecordType(GroupFolderData.RecordType.INBOX)) sendNotification(36);
      // With local caching on, both permission tables are marked dirty for this user.
      if (this.globalPool.isLocalCachingEnabled())
      {
        this.globalPool.getLocalDatabaseManager().getTableManager().setTablesDirty(this.globalPool.getUserIDCode(), new String[] { "User_ChatContactPermissions", "GroupPermissions" });
      }
    }
    return true;
  }

  /**
   * Sends the body "V2\r", messageType, "\r0\t0\t0\t0\r", userId, "\r" to the fixed recipient
   * 309370 with the REALTIMESERVER flag, instead of to the contact.
   */
  private void sendNotification(int messageType)
  {
    StringBuilder message = new StringBuilder("V2\r");
    message.append(messageType);
    message.append('\r');
    message.append(0);
    message.append('\t');
    message.append(0);
    message.append('\t');
    message.append(0);
    message.append('\t');
    message.append(0);
    message.append('\r');
    message.append(this.userId);
    message.append('\r');
    this.mainWindow.getMessengerModule().sendMessageCmd(309370, 150, MessengerModuleInterface.MessageFlags.REALTIMESERVER, MessengerModuleInterface.MessageStatus.DEFAULT, "", message.toString(), null, 0, true);
  }

  @Override
  public void actionPerformed(ActionEvent event)
  {
    // Runs when either radio button is picked; mode 1 keeps the radio buttons as they are and only
    // updates the checkboxes.
    if (event.getActionCommand() == "ShowAction")
    {
      setAccessEnabled(true, 1);
    }
  }

  @Override
  public void componentShown() {}

  private ButtonGroup groupA;
  private ButtonGroup groupB;
  private ButtonGroup groupC;
  private ButtonGroup groupD;
  private ButtonGroup shareModeGroup;
  private ButtonGroup groupF;
  private ButtonGroup groupG;
  private JCheckBox businessEmailCheck;
  private JCheckBox businessPhoneCheck;
  private JLabel notesLabel;
  private JTextField notesField;
  private JCheckBox homeEmailCheck;
  private JCheckBox homePhoneCheck;
  private JCheckBox mobilePhoneCheck;
  private JCheckBox nameCheck;
  private JPanel gridFiller;
  private JPanel accessOptionsPanel;
  private JPanel contentPanel;
  private JPanel folderPanel;
  private TitleLabel groupPermissionsList;
  private JRadioButton fullAccessButton;
  private JRadioButton limitedAccessButton;
  JCheckBox addToContactsCheck;
}
