/*
 * Edits the user's message signatures in a preferences panel. It shows a list of signatures, a
 * formatting editor for the selected one, a table of accounts and a choice of template to base a
 * signature on. initializeComponents builds the widgets and queues GroupMenuHandler to load the
 * rows. Each selection change first commits the editor back into the previously selected
 * MessageSignature. A signature's isDefault acts as its dirty flag and its timestamp holds the
 * chosen template's DB code, with 0 meaning none. doOk commits and queues SaveSignaturesTask,
 * which reads the account maps and changedSignatures kept here.
 */
package app.chat.prefs;

import com.uvc.WaitObject;
import com.uvc.AppContext;
import com.uvc.database.ResultSetInterface;
import com.uvc.ui.DialogUtils;
import com.uvc.ui.SectionLabel;
import com.uvc.ui.CellTextField;
import com.uvc.ui.FlatToolBar;
import com.uvc.ui.StyledCheckBox;
import com.uvc.ui.StyledComboBox;
import com.uvc.ui.ActionFactory;
import com.uvc.gui.EditableTextPane;
import com.uvc.ui.HistoryTable;
import com.uvc.ui.SearchPanel;
import com.uvc.ui.ToolbarAction;
import com.uvc.ui.ToolbarSeparator;
import com.uvc.ui.editor.ContentOptions;
import com.uvc.ui.icons.IconLoader;
import com.uvc.ui.layout.WrapLayout;
import com.uvc.mail.MessageContent;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.module.PluggablePanelInterface.IconType;
import com.uvc.utils.LocaleUtils;

import app.messenger.ui.MailboxController;
import app.messenger.ui.MessageData;
import app.messenger.ui.MessageSignature;
import app.mail.ops.MessageSecurityQuery;

import resources.BundleLoader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SignaturePanel extends AbstractPreferencePanel implements ActionListener, ListSelectionListener {
  EditableTextPane signatureEditor;
  final AppContext application;
  final MailboxController templateManager;
  /**
   * Set by saveSignatures from isModified and never cleared here; isModified(2) reports it.
   */
  private boolean signaturesChanged;
  AccountSignatureTableModel templateTableModel;
  SignatureListTableModel signatureTableModel;
  /**
   * Rows built from these use each entry's clone() result.
   */
  private final MessageContent[] initialSignatures;
  private AccountSetupPanel signatureProvider;
  /**
   * Holds the provider accounts last appended to the account rows; componentShown compares against
   * them to swap in a changed list.
   */
  private ArrayList cachedSignatures;
  /**
   * Keys are account rows whose mapping must be sent on save. Values are always TRUE; only the
   * presence of a key is checked.
   */
  final HashMap changedSignatures;
  /**
   * This map and the two below map an account row to the signature that SaveSignaturesTask writes
   * into its signatureId, replySignatureId and forwardSignatureId respectively.
   */
  final HashMap userSignatures;
  final HashMap emailSignatures;
  final HashMap fallbackSignatures;
  /**
   * Filled by GroupMenuHandler or lazily by findTemplate; stays null until one of them runs.
   */
  List templates;
  final ResourceBundle localeBundle;
  /**
   * The signature whose body the editor shows, or null while no row is selected.
   * commitSelectedSignature writes the editor back into it.
   */
  MessageSignature selectedSignature;
  private JScrollPane templateTableScroll;
  private JCheckBox useTemplateCheckBox;
  private JButton deleteButton;
  private JButton moveDownButton;
  private JButton renameButton;
  private JButton newButton;
  private JPanel buttonPanel;
  private JPanel editorPanel;
  private JScrollPane editorScroll;
  private JScrollPane signatureTableScroll;
  private JPanel templatePanel;
  JTable signatureTable;
  private JTable templateTable;
  JComboBox templateComboBox;
  private JToolBar editorToolBar;
  private JButton moveUpButton;
  private JPanel arrowPanel;
  private SectionLabel applyToLabel;

  public SignaturePanel(AppContext application, MessageContent[] initialSignatures, MailboxController templateManager) {
    this.signaturesChanged = false;
    this.changedSignatures = new HashMap();
    this.userSignatures = new HashMap();
    this.emailSignatures = new HashMap();
    this.fallbackSignatures = new HashMap();
    this.localeBundle = BundleLoader.getBundle("Resources/Messenger/LocaleInfo");
    this.selectedSignature = null;
    this.application = application;
    this.templateManager = templateManager;
    this.initialSignatures = initialSignatures;
  }

  public void setSignatureProvider(AccountSetupPanel signatureProvider) {
    this.signatureProvider = signatureProvider;
  }

  /**
   * Before the panel is initialized, each call runs a fresh database query instead of returning
   * the table rows.
   */
  ArrayList getSignatures() {
    return this.bInitialized ? this.signatureTableModel.rows : this.loadSignatures();
  }

  /**
   * Result rows that fromResultSet turns into null are skipped, and a null result set yields an
   * empty list.
   */
  final ArrayList loadSignatures() {
    ArrayList signatures = new ArrayList();
    MessageSecurityQuery query = new MessageSecurityQuery(0, this.application.getGlobalPool().getUserIDCode(), this.application);
    ResultSetInterface rsi = query.execute();
    if(rsi != null) {
      while(rsi.moveNext()) {
        MessageSignature signature = MessageSignature.fromResultSet(rsi);
        if(signature != null) {
          signatures.add(signature);
        }
      }
      rsi.close();
    }

    return signatures;
  }

  /**
   * Returns clones of the initial accounts followed by the provider's accounts, and caches the
   * provider list for componentShown. Without a provider, cachedSignatures stays unset.
   */
  final ArrayList collectSignatures() {
    ArrayList templates = new ArrayList(this.initialSignatures.length);
    MessageContent[] contents = this.initialSignatures;
    int length = contents.length;
    for(int index = 0; index < length; ++index) {
      MessageContent content = contents[index];
      templates.add(content.clone());
    }

    if(this.signatureProvider != null) {
      this.cachedSignatures = this.signatureProvider.collectAccounts(true);
      templates.addAll(this.cachedSignatures);
    }

    return templates;
  }

  /**
   * Linear search by DB code; returns null when no template matches.
   */
  private MessageData findTemplate(int template) {
    if(this.templates == null) {
      this.templates = this.templateManager.getTemplates();
    }

    Iterator iterator = this.templates.iterator();

    MessageData messageData;
    do {
      if(!iterator.hasNext()) {
        return null;
      }

      messageData = (MessageData) iterator.next();
    } while(messageData.getDBCode() != template);

    return messageData;
  }

  /**
   * Picks up account changes made on the provider panel while this one was hidden. A non-null
   * cache implies the background load ran after the table models existed. The lists count as equal
   * when their sizes match and each new account is contained in the cache, going by
   * MessageContent.equals. Otherwise the old provider rows are removed and the new ones appended,
   * keeping the initial accounts. Example: 2 cached and 3 now sets different to true at once.
   */
  public void componentShown() {
    super.componentShown();
    if(this.signatureProvider != null && this.cachedSignatures != null) {
      ArrayList accounts = this.signatureProvider.collectAccounts(true);
      boolean different = accounts.size() != this.cachedSignatures.size();
      if(!different) {
        Iterator iterator = accounts.iterator();

        MessageContent content;
        do {
          if(!iterator.hasNext()) {
            return;
          }

          content = (MessageContent) iterator.next();
        } while(this.cachedSignatures.contains(content));

        different = true;
      }

      if(different) {
        this.templateTableModel.rows.removeAll(this.cachedSignatures);
        this.templateTableModel.rows.addAll(accounts);
        this.cachedSignatures = accounts;
        this.templateTableModel.fireTableDataChanged();
      }
    }

  }

  /**
   * The models are created before the background load is queued because its Swing update writes
   * into them. That update also resets the wait cursor set here.
   */
  protected void initializeComponents() {
    this.signatureTableModel = new SignatureListTableModel(this);
    this.templateTableModel = new AccountSignatureTableModel(this);
    this.parentDialog.setCursor(Cursor.getPredefinedCursor(3));
    this.application.getThreadPool().invokeInBackground(new GroupMenuHandler(this));
    this.initComponents();
    // Replaces the FlowLayout set in initComponents, so it must follow that call.
    this.templatePanel.setLayout(new WrapLayout(3, 10, 0));
    this.editorToolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
    this.signatureTable.setModel(this.signatureTableModel);
    ((HistoryTable) this.signatureTable).setColumns(this.signatureTableModel.columns);
    // Column 0 starts editing on one click; onRenameAction also edits this column.
    CellTextField cellEditor = new CellTextField(this.signatureTable);
    DefaultCellEditor defaultCellEditor = new DefaultCellEditor(cellEditor);
    defaultCellEditor.setClickCountToStart(1);
    this.signatureTable.getColumnModel().getColumn(0).setCellEditor(defaultCellEditor);
    this.templateTable.setModel(this.templateTableModel);
    ((HistoryTable) this.templateTable).setColumns(this.templateTableModel.columns);
    ((ToolbarAction) this.newButton).setAction(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "New", "NewAction", this));
    ((ToolbarAction) this.deleteButton).setAction(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Delete", "DeleteAction", this));
    ((ToolbarAction) this.renameButton).setAction(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Rename", "EditAction", this));
    // The arrow buttons and template controls use plain action commands routed through
    // actionPerformed. The checkbox and combo share one command, so a change to either
    // re-evaluates the template state.
    this.moveUpButton.setActionCommand("UpAction");
    this.moveUpButton.addActionListener(this);
    this.moveDownButton.setActionCommand("DownAction");
    this.moveDownButton.addActionListener(this);
    this.useTemplateCheckBox.setActionCommand("UseDefaultTemplateAction");
    this.useTemplateCheckBox.addActionListener(this);
    this.templateComboBox.setActionCommand("UseDefaultTemplateAction");
    this.templateComboBox.addActionListener(this);
    this.signatureTable.getSelectionModel().addListSelectionListener(this);
    this.signatureEditor = new EditableTextPane();
    this.editorScroll.setViewportView(this.signatureEditor);
    this.signatureEditor.setAppContext(this.application);
    this.signatureEditor.setOwner(DialogUtils.getWindow(this), this.getRootPane());
    this.signatureEditor.setFormattingEnabled(true);
    // The editor and account controls stay disabled until a row is selected.
    this.setControlsEnabled(false);
    Iterator iterator = this.signatureEditor.getToolbarComponents(false, true).iterator();

    Object componentObj;
    while(iterator.hasNext()) {
      componentObj = iterator.next();
      this.editorToolBar.add((JComponent) componentObj);
    }

    iterator = this.signatureEditor.getExtraToolbarComponents(false, false).iterator();

    while(iterator.hasNext()) {
      componentObj = iterator.next();
      this.editorToolBar.add((JComponent) componentObj);
    }

    // Inserted at index 3 after all editor tools are added, so it sits after the first three
    // tools.
    ToolbarSeparator separator = new ToolbarSeparator();
    separator.setOrientation(1);
    this.editorToolBar.add(separator, 3);
    this.validate();
  }

  /**
   * Enablement cascades: the checkbox needs at least one template, the combo needs the checkbox
   * selected and enabled, and the editor is enabled only when the combo is not. Example: enabled
   * true, two templates and the checkbox selected give combo on and editor off.
   */
  private void setControlsEnabled(boolean enabled) {
    this.templateTable.setEnabled(enabled);
    this.useTemplateCheckBox.setEnabled(enabled && this.templates != null && this.templates.size() > 0);
    this.templateComboBox.setEnabled(this.useTemplateCheckBox.isSelected() && this.useTemplateCheckBox.isEnabled());
    this.signatureEditor.setEnabled(enabled && !this.templateComboBox.isEnabled());
  }

  /**
   * Grid rows run top to bottom: 7 holds the signature list with its buttons in column 1, then 9
   * the caption, 10 the account table, 14 the template options and 15 the editor. The editor's
   * weighty of 0.7, against 0.1 and 0.2, gives it most of the extra height.
   */
  private void initComponents() {
    this.editorPanel = new SearchPanel();
    this.editorScroll = new JScrollPane();
    this.editorToolBar = new FlatToolBar(3);
    this.signatureTableScroll = new JScrollPane();
    this.signatureTable = new HistoryTable();
    this.buttonPanel = new SearchPanel();
    this.newButton = new ToolbarAction();
    this.deleteButton = new ToolbarAction();
    this.renameButton = new ToolbarAction();
    this.arrowPanel = new SearchPanel();
    this.moveUpButton = new ToolbarAction();
    this.moveDownButton = new ToolbarAction();
    this.templateTableScroll = new JScrollPane();
    this.templateTable = new HistoryTable();
    this.applyToLabel = new SectionLabel();
    this.templatePanel = new SearchPanel();
    this.useTemplateCheckBox = new StyledCheckBox();
    this.templateComboBox = new StyledComboBox();
    this.setLayout(new GridBagLayout());
    this.editorPanel.setPreferredSize(new Dimension(50, 50));
    this.editorPanel.setLayout(new BorderLayout());
    this.editorPanel.add(this.editorScroll, "Center");
    this.editorToolBar.setFloatable(false);
    this.editorToolBar.setRollover(true);
    this.editorPanel.add(this.editorToolBar, "North");
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 15;
    // gridwidth 0 is REMAINDER, so the editor spans both columns; fill 1 is BOTH.
    constraints.gridwidth = 0;
    constraints.fill = 1;
    constraints.weightx = 1.0D;
    constraints.weighty = 0.7D;
    constraints.insets = new Insets(5, 10, 10, 10);
    this.add(this.editorPanel, constraints);
    this.signatureTableScroll.setPreferredSize(new Dimension(25, 25));
    this.signatureTableScroll.setViewportView(this.signatureTable);
    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 7;
    constraints.fill = 1;
    constraints.weightx = 1.0D;
    constraints.weighty = 0.1D;
    constraints.insets = new Insets(20, 10, 0, 0);
    this.add(this.signatureTableScroll, constraints);
    this.buttonPanel.setLayout(new GridLayout(0, 1, 0, 5));
    this.buttonPanel.add(this.newButton);
    this.buttonPanel.add(this.deleteButton);
    this.buttonPanel.add(this.renameButton);
    this.arrowPanel.setLayout(new GridLayout(1, 0));
    this.moveUpButton.setIcon(new ImageIcon(this.getClass().getResource("/Icons/arrowup.gif")));
    this.arrowPanel.add(this.moveUpButton);
    this.moveDownButton.setIcon(new ImageIcon(this.getClass().getResource("/Icons/arrowdown.gif")));
    this.moveDownButton.setHorizontalTextPosition(2);
    this.arrowPanel.add(this.moveDownButton);
    this.buttonPanel.add(this.arrowPanel);
    constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 7;
    // anchor 11 is NORTH, which keeps the buttons at the top of their cell.
    constraints.anchor = 11;
    constraints.insets = new Insets(20, 5, 0, 10);
    this.add(this.buttonPanel, constraints);
    this.templateTableScroll.setPreferredSize(new Dimension(150, 25));
    this.templateTableScroll.setViewportView(this.templateTable);
    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 10;
    constraints.fill = 1;
    constraints.weighty = 0.2D;
    constraints.insets = new Insets(10, 30, 0, 0);
    this.add(this.templateTableScroll, constraints);
    this.applyToLabel.setTitle(this.localeBundle.getString("Apply_signature_to"));
    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 9;
    constraints.fill = 2;
    constraints.insets = new Insets(10, 10, 0, 0);
    this.add(this.applyToLabel, constraints);
    this.templatePanel.setLayout(new FlowLayout(3, 10, 0));
    this.useTemplateCheckBox.setText(this.localeBundle.getString("ApplyTemplateForSignature"));
    this.templatePanel.add(this.useTemplateCheckBox);
    this.templatePanel.add(this.templateComboBox);
    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 14;
    constraints.fill = 2;
    constraints.insets = new Insets(15, 20, 5, 0);
    this.add(this.templatePanel, constraints);
  }

  public String getTitle() {
    return this.localeBundle.getString("Messenger\\Signatures");
  }

  public ImageIcon getIcon(IconType type) {
    return type == IconType.LARGE ? IconLoader.load("SpecialViewMessengerIcon") : null;
  }

  /**
   * The save runs in the background, so true is returned without waiting for it. An uninitialized
   * panel has nothing to save.
   */
  public boolean doOk(boolean terminated) {
    if(!this.bInitialized) {
      return true;
    } else {
      this.saveSignatures();
      return true;
    }
  }

  /**
   * Committing first puts the editor's current text into what is saved. The wait object is
   * replaced before queueing because SaveSignaturesTask releases this instance when it finishes.
   */
  private void saveSignatures() {
    if(this.selectedSignature != null) {
      this.commitSelectedSignature();
    }

    this.signaturesChanged = this.signaturesChanged || this.isModified();
    this.saveWaitObj = new WaitObject();
    this.application.getThreadPool().invokeInBackground(new SaveSignaturesTask(this));
  }

  /**
   * Committing the editor here can set isDefault on the selected row, so this call has a side
   * effect. Any removed row counts as a change. Otherwise a row counts when edited, or when new
   * with a non-empty body.
   */
  public boolean isModified() {
    if(!this.bInitialized) {
      return false;
    } else if(this.signatureTableModel.removedRows.size() > 0) {
      return true;
    } else {
      if(this.selectedSignature != null) {
        this.commitSelectedSignature();
      }

      Iterator iterator = this.signatureTableModel.rows.iterator();

      while(iterator.hasNext()) {
        MessageSignature signature = (MessageSignature) iterator.next();
        // changed stored signatures and new ones with text count as modifications
        if((signature.isDefault || signature.id == 0) && (signature.id != 0 || signature.body.length() != 0)) {
          return true;
        }
      }

      return false;
    }
  }

  /**
   * Only type 2 is tracked, using the flag that saveSignatures sets.
   */
  public boolean isModified(int type) {
    return type == 2 ? this.signaturesChanged : false;
  }

  /**
   * The template code is 0 when the checkbox is off or nothing is chosen. The fields change, and
   * isDefault is set, only on a real difference. Example: body "Hi" with template 0, against
   * editor text "Hi" and the checkbox off, leaves isDefault untouched.
   */
  private void commitSelectedSignature() {
    String signatureText = this.signatureEditor.getContent(8000);
    MessageData selectedTemplate = (MessageData) this.templateComboBox.getSelectedItem();
    if(!this.useTemplateCheckBox.isSelected()) {
      selectedTemplate = null;
    }

    int selectedTemplateCode = selectedTemplate != null ? selectedTemplate.getDBCode() : 0;
    if(!signatureText.equals(this.selectedSignature.body) || selectedTemplateCode != this.selectedSignature.timestamp) {
      this.selectedSignature.body = signatureText;
      this.selectedSignature.timestamp = selectedTemplateCode;
      this.selectedSignature.isDefault = true;
    }

  }

  /**
   * Working offline disables every button; Delete, Rename and the arrows also need a selected row.
   */
  final void updateButtonStates() {
    boolean hasSelection = this.signatureTable.getSelectedRow() >= 0 && !this.application.getGlobalPool().isWorkingOffline();
    this.newButton.setEnabled(!this.application.getGlobalPool().isWorkingOffline());
    this.deleteButton.setEnabled(hasSelection);
    this.renameButton.setEnabled(hasSelection);
    this.moveUpButton.setEnabled(hasSelection);
    this.moveDownButton.setEnabled(hasSelection);
  }

  /**
   * Adjusting events are ignored, so each selection change commits only once.
   */
  public void valueChanged(ListSelectionEvent e) {
    if(!e.getValueIsAdjusting()) {
      // This must run before selectedSignature is reassigned, or the old row's edits would be
      // overwritten by the new row's content.
      if(this.selectedSignature != null) {
        this.commitSelectedSignature();
      }

      this.templateTableModel.fireTableDataChanged();
      this.updateButtonStates();
      int selectedRow = this.signatureTable.getSelectedRow();
      if(selectedRow < 0) {
        this.setControlsEnabled(false);
        this.selectedSignature = null;
      } else {
        MessageSignature selectedSignatureObj = this.signatureTableModel.getSignature(selectedRow);
        this.selectedSignature = selectedSignatureObj;
        this.signatureEditor.setContent(selectedSignatureObj.body, null, new ContentOptions());
        // The checkbox is set before setControlsEnabled so the combo and editor follow it. A
        // template code with no match leaves the combo with a null selection.
        this.useTemplateCheckBox.setSelected(selectedSignatureObj.timestamp != 0);
        MessageData selectedTemplate = this.findTemplate(selectedSignatureObj.timestamp);
        this.templateComboBox.setSelectedItem(selectedTemplate);
        this.setControlsEnabled(true);
      }
    }

  }

  /**
   * Dispatches on the command strings assigned in initializeComponents; unknown commands are
   * ignored.
   */
  public void actionPerformed(ActionEvent e) {
    String command = e.getActionCommand();
    if(command == "NewAction") {
      this.onNewAction(e);
    } else if(command == "EditAction") {
      this.onRenameAction(e);
    } else if(command == "DeleteAction") {
      this.onDeleteAction(e);
    } else if(command == "UpAction") {
      this.onUpAction(e);
    } else if(command == "DownAction") {
      this.onDownAction(e);
    } else if(command == "UseDefaultTemplateAction") {
      this.onUseTemplateAction(e);
    }

  }

  /**
   * The size check only warns; the chosen template stays selected.
   */
  private void onUseTemplateAction(ActionEvent event) {
    this.signatureEditor.setEnabled(!this.useTemplateCheckBox.isSelected());
    this.templateComboBox.setEnabled(this.useTemplateCheckBox.isSelected());
    MessageData selectedTemplate = (MessageData) this.templateComboBox.getSelectedItem();
    if(this.useTemplateCheckBox.isSelected() && selectedTemplate != null && selectedTemplate.attachmentsSize > 100000) {
      DialogUtils.showMessage(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "SignatureAttachmentSizeTooBigWarning"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0, true);
    }

  }

  private void onRenameAction(ActionEvent actionEvent) {
    int selectedRow = this.signatureTable.getSelectedRow();
    if(selectedRow < 0) {
      return;
    }

    // Opens the name cell for editing and selects its text, so typing replaces the name.
    this.signatureTable.editCellAt(selectedRow, 0);
    Component editorComponent = this.signatureTable.getEditorComponent();
    editorComponent.requestFocus();
    if(editorComponent instanceof JTextField) {
      ((JTextField) editorComponent).selectAll();
    }

  }

  private void onDeleteAction(ActionEvent event) {
    int selectedRow = this.signatureTable.getSelectedRow();
    if(selectedRow < 0) {
      return;
    }

    // Cancelling the edit first stops the cell editor from writing into a row that is about to be
    // removed or shifted.
    if(this.signatureTable.isEditing()) {
      this.signatureTable.getCellEditor().cancelCellEditing();
    }

    // A stored signature (id not 0) needs confirmation through the dialog. An unsaved one is
    // removed at once by passing status 100 directly.
    if(this.signatureTableModel.getSignature(selectedRow).id != 0) {
      DialogUtils.showConfirm(this, this.localeBundle.getString("DeleteSignatureWarning"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 0, 3, 0, new DeleteSignatureTask(this, selectedRow), true);
    } else {
      (new DeleteSignatureTask(this, selectedRow)).onDialogResult(0, 100);
    }

  }

  private void onNewAction(ActionEvent event) {
    // Stopping rather than cancelling keeps a pending name edit before the new row is added.
    if(this.signatureTable.isEditing()) {
      this.signatureTable.getCellEditor().stopCellEditing();
    }

    this.signatureTableModel.addSignature();
  }

  private void onDownAction(ActionEvent event) {
    int selectedRow = this.signatureTable.getSelectedRow();
    // The last row cannot move down. With 3 rows, row 1 swaps with row 2 and the selection follows
    // to 2, while row 2 does nothing. The new selection fires valueChanged, which commits the
    // editor.
    if(selectedRow >= 0 && selectedRow < this.signatureTableModel.getRowCount() - 1) {
      if(this.signatureTable.isEditing()) {
        this.signatureTable.getCellEditor().cancelCellEditing();
      }

      this.signatureTableModel.swapRows(selectedRow, selectedRow + 1);
      this.signatureTableModel.fireTableRowsUpdated(selectedRow, selectedRow + 1);
      this.signatureTable.getSelectionModel().setSelectionInterval(selectedRow + 1, selectedRow + 1);
    }
  }

  private void onUpAction(ActionEvent actionEvent) {
    int selectedRow = this.signatureTable.getSelectedRow();
    // No selection (-1) or the top row leaves the order unchanged.
    if(selectedRow <= 0) {
      return;
    }

    if(this.signatureTable.isEditing()) {
      this.signatureTable.getCellEditor().cancelCellEditing();
    }

    this.signatureTableModel.swapRows(selectedRow, selectedRow - 1);
    this.signatureTableModel.fireTableRowsUpdated(selectedRow - 1, selectedRow);
    this.signatureTable.getSelectionModel().setSelectionInterval(selectedRow - 1, selectedRow - 1);
  }
}
