/*
 * Provides a preference page for setting each account's vacation responder. A table of accounts
 * sits on the left, a details panel with an enabled toggle, start and end dates and a subject sits
 * on the right, and a rich-text body editor sits below. Accounts are loaded in the background by
 * AccountsLoader. Selecting a row first writes the form back into the previously selected account,
 * then fills the form from the new one. Any real change puts the account into modifiedAccounts. On
 * OK the form is flushed once more and AccountSaver writes the modified accounts in the
 * background, while componentShown swaps in the provider's accounts when they have changed.
 */
package app.chat.prefs;

import common.UserPreferences;

import com.uvc.WaitObject;
import com.uvc.mail.MessageContent;
import com.uvc.AppContext;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.gui.EditableTextPane;
import com.uvc.ui.HistoryTable;
import com.uvc.ui.SearchPanel;
import com.uvc.ui.ToolbarSeparator;
import com.uvc.gui.UiUtils;
import com.uvc.ui.FlatToolBar;
import com.uvc.ui.ActionFactory;
import com.uvc.ui.icons.IconLoader;
import com.uvc.ui.editor.ContentOptions;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.module.PluggablePanelInterface.IconType;
import com.uvc.services.SpellCheckInstanceInterface;
import resources.BundleLoader;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class VacationResponderPanel extends AbstractPreferencePanel implements ActionListener,
        ListSelectionListener {
    final AppContext application;
    private final UserPreferences userPreferences;
    final RefreshScreenInterface screenRefresher;
    final ResourceBundle bundle;
    private SpellCheckInstanceInterface spellChecker;
    AccountsTableModel accountsModel;
    /**
     * Accounts passed in by the caller; the model receives the results of elem.clone() rather than
     * these elements.
     */
    private final MessageContent[] initialAccounts;
    private final AccountSetupPanel accountProvider;
    /**
     * Accounts edited since construction, compared with equals. markModified adds an account
     * without checking for duplicates, so the same account can appear several times.
     */
    final ArrayList modifiedAccounts = new ArrayList();
    /**
     * The provider's share of the model list, kept so that componentShown can replace exactly
     * those entries.
     */
    private ArrayList loadedAccounts;
    /**
     * The account whose values fill the form; it is null while no row is selected.
     */
    private MessageContent selectedAccount = null;

    public VacationResponderPanel(AppContext application, MessageContent[] accounts,
                                  AccountSetupPanel accountProvider, RefreshScreenInterface screenRefresher) {
        bundle = BundleLoader.load("Resources/Messenger/LocaleInfo");
        this.application = application;
        this.screenRefresher = screenRefresher;
        initialAccounts = accounts;
        this.accountProvider = accountProvider;
        userPreferences = (UserPreferences) application.getUserPreferenceData();
    }

    /**
     * Called on the background thread by AccountsLoader. It also sets loadedAccounts as a side
     * effect. Example: 2 initial accounts and 3 from the provider give a list of 5, with the
     * provider's 3 last.
     */
    final ArrayList collectAccounts() {
        ArrayList ret = new ArrayList(initialAccounts.length);
        for (final MessageContent elem : initialAccounts) {
            ret.add(elem.clone());
        }
        if (accountProvider != null) {
            loadedAccounts = accountProvider.collectAccounts(true);
            ret.addAll(loadedAccounts);
        }
        return ret;
    }

    public void componentShown() {
        super.componentShown();
        // Does nothing until a load with a provider has filled loadedAccounts.
        if (accountProvider != null && loadedAccounts != null) {
            final ArrayList newAccs = accountProvider.collectAccounts(true);
            final boolean differ;
            // The lists differ if their sizes differ, or if any new account is missing from the
            // old list. Equal size with every entry present counts as unchanged, even when the
            // order differs.
            if (newAccs.size() != loadedAccounts.size()) {
                differ = true;
            } else {
                differ = newAccs.stream().anyMatch(account -> !loadedAccounts.contains(account));
            }
            if (differ) {
                // Removes every entry equal to an old provider account, then appends the new ones,
                // so the provider accounts stay after the initial ones.
                accountsModel.accounts.removeAll(loadedAccounts);
                accountsModel.accounts.addAll(newAccs);
                loadedAccounts = newAccs;
                accountsModel.fireTableDataChanged();
            }
        }
    }

    protected void initializeComponents() {
        accountsModel = new AccountsTableModel(this);
        // Wait cursor shown during the background load; AccountsLoader.runSwingUpdate resets it.
        parentDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The model is created before the loader starts, so the loader always has a target. The
        // components are built while it runs.
        application.getThreadPool().invokeInBackground(new AccountsLoader(this));
        buildComponents();
        toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
        accountsTable.setModel(accountsModel);
        ((HistoryTable) accountsTable).setColumns(accountsModel.columns);
        accountsTable.getSelectionModel().addListSelectionListener(this);
        bodyEditor = new EditableTextPane();
        editorScroll.setViewportView(bodyEditor);
        bodyEditor.setAppContext(application);
        bodyEditor.setOwner(UiUtils.findOwnerWindow(this), getRootPane());
        bodyEditor.setEnabled(false);
        // The spell checker is attached only when bits 0 and 1 of spellFlags are both clear, and
        // only once. Example: flags 4 gives 4 & 3 = 0, so it is attached; flags 2 is not.
        if (spellChecker == null && ((userPreferences.spellFlags & 3)
                == 0)) {
            spellChecker = application.getSpellCheck().getSpellCheckAsYouTypeInstance(true);
            spellChecker.setSpellCheckAsYouTypeComponent(bodyEditor);
        }
        ((com.uvc.gui.buttons.StyledToggleButton) enabledToggle).setAction(ActionFactory
                .createAction("Resources/Messenger/LocaleInfo", "VacationResponderActive",
                        "ShowAction", this));
        ((com.uvc.gui.buttons.StyledToggleButton) enabledToggle).setFlatStyle(true);
        ((com.uvc.gui.buttons.StyledToggleButton) enabledToggle).setHighlightSelected(true);
        ((com.uvc.gui.buttons.StyledToggleButton) enabledToggle)
                .setIconStyle(com.uvc.widgets.controls.ButtonStyle.SWITCH);
        // Stays disabled until valueChanged sees a selected row.
        enabledToggle.setEnabled(false);
        startDatePicker.setClearable(true);
        endDatePicker.setClearable(true);
        startDatePicker.setCompact(true);
        endDatePicker.setCompact(true);
        startDatePicker.setAllowEmpty(true);
        endDatePicker.setAllowEmpty(true);
        // The toggle starts unselected, so the date, subject and body controls start disabled.
        updateControlsEnabled();
        // The editor's toolbar components are moved into this panel's toolbar; the double cast
        // views the raw list as a list of components.
        for (final JComponent elem : (List<JComponent>) (List) bodyEditor.getToolbarComponents(false, true)) {
            toolBar.add(elem);
        }
        for (final JComponent elem : (List<JComponent>) (List) bodyEditor.getExtraToolbarComponents(false, false)) {
            toolBar.add(elem);
        }
        final ToolbarSeparator sep = new ToolbarSeparator();
        sep.setOrientation(SwingConstants.VERTICAL);
        // Inserted at index 3, which falls among the editor components just added.
        toolBar.add(sep, 3);
        validate();
    }

    /**
     * Lays out the page. The editor spans the full width at gridy 15 with weighty 0.75. The table
     * and details panel share gridy 8, with weightx 0.5 each. Inside the details panel, the toggle
     * is on row 0, start date on row 1, end date on row 2 and subject on row 3.
     */
    private void buildComponents() {
        editorPanel = new SearchPanel();
        editorScroll = new JScrollPane();
        toolBar = new FlatToolBar(3);
        tableScroll = new JScrollPane();
        accountsTable = new HistoryTable();
        detailsPanel = new SearchPanel();
        enabledToggle = new com.uvc.gui.buttons.StyledToggleButton();
        startDateLabel = new JLabel();
        startDatePicker = new com.uvc.gui.DatePickerField();
        endDateLabel = new JLabel();
        endDatePicker = new com.uvc.gui.DatePickerField();
        subjectLabel = new JLabel();
        subjectField = new JTextField();
        setLayout(new GridBagLayout());
        editorPanel.setPreferredSize(new Dimension(50, 50));
        editorPanel.setLayout(new BorderLayout());
        editorPanel.add(editorScroll, BorderLayout.CENTER);
        toolBar.setFloatable(false);
        toolBar.setRollover(true);
        editorPanel.add(toolBar, BorderLayout.NORTH);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 15;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.75;
        gridBagConstraints.insets = new Insets(15, 10, 10, 10);
        add(editorPanel, gridBagConstraints);
        tableScroll.setPreferredSize(new Dimension(150, 25));
        tableScroll.setViewportView(accountsTable);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(20, 10, 0, 0);
        add(tableScroll, gridBagConstraints);
        detailsPanel.setLayout(new GridBagLayout());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 10, 10, 0);
        detailsPanel.add(enabledToggle, gridBagConstraints);
        startDateLabel.setText(bundle.getString("Start_Date:"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 10, 0, 0);
        detailsPanel.add(startDateLabel, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(5, 10, 0, 10);
        detailsPanel.add(startDatePicker, gridBagConstraints);
        endDateLabel.setText(bundle.getString("End_Date:"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 10, 0, 0);
        detailsPanel.add(endDateLabel, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(5, 10, 0, 10);
        detailsPanel.add(endDatePicker, gridBagConstraints);
        // This local bundle shadows the field, and only the Subject label reads from it.
        ResourceBundle bundle = ResourceBundle.getBundle("Resources/Messenger/LocaleInfo");
        subjectLabel.setText(bundle.getString("Subject:"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(5, 10, 0, 0);
        detailsPanel.add(subjectLabel, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(5, 10, 0, 10);
        detailsPanel.add(subjectField, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(20, 5, 0, 0);
        add(detailsPanel, gridBagConstraints);
    }

    public String getTitle() {
        return bundle.getString("Messenger\\Vacation_Responder");
    }

    public ImageIcon getIcon(final IconType iconSize) {
        // An icon is supplied only for the large size; any other size gets null.
        return iconSize == IconType.LARGE ? IconLoader
                .getIcon("SpcialViewMessengerIcon") : null;
    }

    public boolean doOk(final boolean showDialog) {
        // If the page was never initialized there is nothing to save, and OK is accepted.
        if (!bInitialized) {
            return true;
        }
        // Returns without waiting for the save to finish; callers that need it done wait on
        // saveWaitObj.
        saveAccounts();
        return true;
    }

    private void saveAccounts() {
        saveFormToAccount();
        // A fresh wait object is created before the task starts, so AccountSaver signals this
        // instance.
        saveWaitObj = new WaitObject();
        application.getThreadPool().invokeInBackground(new AccountSaver(this));
    }

    public boolean isModified() {
        if (!bInitialized) {
            return false;
        }
        // True only for an account that is still in the model and has been marked; accounts
        // removed by componentShown no longer count.
        for (final MessageContent account : (ArrayList<MessageContent>) accountsModel.accounts) {
            if (modifiedAccounts.contains(account)) {
                return true;
            }
        }
        return false;
    }

    public boolean isModified(final int contact) {
        return false;
    }

    // Copies the editor fields back into the selected account, marking it modified on change.
    private void saveFormToAccount() {
        if (selectedAccount == null) {
            return;
        }
        final String body = bodyEditor.getContent(8000);
        // Each field is compared on its own and marks the account on change. An account can
        // therefore be added to modifiedAccounts up to four times in one call.
        if (!body.equals(selectedAccount.body)) {
            selectedAccount.body = body;
            markModified(selectedAccount);
        }
        final String subject = subjectField.getText();
        if (!subject.equals(selectedAccount.subject)) {
            selectedAccount.subject = subject;
            markModified(selectedAccount);
        }
        Date dt = null;
        final Calendar cl = startDatePicker.getCalendar();
        if (cl != null) {
            dt = cl.getTime();
        }
        // Counts as a change when the picker was cleared while the account had a date, or when the
        // picker's date is not equal to the stored one. Both null means no change.
        if ((dt == null && selectedAccount.startDate != null) || (dt != null && !dt
                .equals(selectedAccount.startDate))) {
            selectedAccount.startDate = dt;
            markModified(selectedAccount);
        }
        dt = null;
        final Calendar cl2 = endDatePicker.getCalendar();
        if (cl2 != null) {
            dt = cl2.getTime();
        }
        if ((dt == null && selectedAccount.endDate != null) || (dt != null && !dt
                .equals(selectedAccount.endDate))) {
            selectedAccount.endDate = dt;
            markModified(selectedAccount);
        }
    }

    public void valueChanged(final ListSelectionEvent e) {
        // Intermediate selection events are ignored; only the settled selection is handled.
        if (e.getValueIsAdjusting()) {
            return;
        }
        // Must run before selectedAccount is reassigned, or edits to the previous account would be
        // lost.
        saveFormToAccount();
        final int row = accountsTable.getSelectedRow();
        // No selection: the toggle is turned off and disabled, the controls are disabled, and
        // selectedAccount is cleared after the flush.
        if (row < 0) {
            enabledToggle.setEnabled(false);
            enabledToggle.setSelected(false);
            updateControlsEnabled();
            selectedAccount = null;
            return;
        }
        enabledToggle.setEnabled(true);
        final MessageContent account = accountsModel.getAccount(row);
        selectedAccount = account;
        bodyEditor.setContent(account.body, null, new ContentOptions());
        startDatePicker.setDate(account.startDate);
        endDatePicker.setDate(account.endDate);
        subjectField.setText(account.subject);
        // In Swing, setSelected does not fire an action event, so loading an account into the form
        // does not call actionPerformed or mark the account modified.
        enabledToggle.setSelected(account.enabled);
        updateControlsEnabled();
    }

    private void updateControlsEnabled() {
        final boolean enabled = enabledToggle.isSelected();
        startDatePicker.setEnabled(enabled);
        endDatePicker.setEnabled(enabled);
        subjectField.setEnabled(enabled);
        bodyEditor.setEnabled(enabled);
    }

    public void actionPerformed(final ActionEvent e) {
        // Reacts only to the toggle's action command, and only while an account is selected.
        if (e.getActionCommand() == "ShowAction" && selectedAccount != null) {
            setAccountEnabled(selectedAccount, enabledToggle.isSelected());
        }
    }

    // Only accounts with an id are tracked for saving.
    private void markModified(final MessageContent acc) {
        // An account with code 0 is never tracked, so AccountSaver never saves it.
        if (acc.accountCode != 0) {
            modifiedAccounts.add(acc);
        }
    }

    /**
     * Reached from the toggle and from the table's checkbox. When enabling, a start date that is
     * missing or already past becomes today at 00:00, and an end date that is missing or past is
     * cleared. Example: a start three days ago becomes today, and an end of yesterday becomes
     * null.
     */
    final void setAccountEnabled(final MessageContent acc, final boolean flag) {
        markModified(acc);
        acc.enabled = flag;
        if (acc.enabled) {
            final Calendar cl = Calendar.getInstance();
            if (acc.startDate == null || acc.startDate.before(cl.getTime())) {
                acc.startDate = new GregorianCalendar(cl.get(Calendar.YEAR),
                        cl.get(Calendar.MONTH), cl.get(Calendar.DATE)).getTime();
                startDatePicker.setDate(acc.startDate);
            }
            if (acc.endDate == null || acc.endDate.before(cl.getTime())) {
                acc.endDate = null;
                endDatePicker.setDate(acc.endDate);
            }
        }
        // After a table edit the toggle differs from the new value, so it is brought into line.
        // After a toggle click they already match, and the selected table row is repainted
        // instead.
        if (enabledToggle.isSelected() ^ acc.enabled) {
            enabledToggle.setSelected(acc.enabled);
        } else {
            accountsModel.fireTableRowsUpdated(accountsTable.getSelectedRow(),
                    accountsTable.getSelectedRow());
        }
        // The editing controls follow the toggle's final state.
        updateControlsEnabled();
    }

    /**
     * Created in buildComponents; these fields stay null until initializeComponents has run.
     */
    private JToggleButton enabledToggle;
    private javax.swing.JLabel subjectLabel;
    private javax.swing.JLabel startDateLabel;
    private javax.swing.JLabel endDateLabel;
    private com.uvc.gui.DatePickerField startDatePicker;
    private com.uvc.gui.DatePickerField endDatePicker;
    private javax.swing.JPanel detailsPanel;
    private javax.swing.JTextField subjectField;
    private javax.swing.JTable accountsTable;
    private javax.swing.JPanel editorPanel;
    private javax.swing.JToolBar toolBar;
    private EditableTextPane bodyEditor;
    private javax.swing.JScrollPane editorScroll;
    private javax.swing.JScrollPane tableScroll;
}
