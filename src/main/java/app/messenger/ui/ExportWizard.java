/*
 * Builds a one-page Swing wizard dialog for exporting a folder's messages to an mbox file, where
 * the user picks the format, a folder, an optional date range and a target file. The constructor
 * calls initComponents first to create and lay out every widget, then fills in the default dates
 * and the format and folder models and adds the button panel and header. When the wizard moves
 * past its single page, nextPage validates both dates and calls startExport. startExport checks
 * the filename and the dates and hands the work to an ExportMessagesTask on the application's
 * thread pool.
 */
package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.gui.BaseDialog;
import com.uvc.gui.ComboBox;
import com.uvc.gui.DateField;
import com.uvc.gui.ListComboBoxModel;
import com.uvc.gui.MessageDialog;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.SectionHeader;
import com.uvc.widgets.UVCFileChooser;
import com.uvc.ui.wizard.WizardButtonPanel;
import com.uvc.ui.wizard.WizardHeader;
import com.uvc.ui.wizard.WizardModel;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.FileUtils;
import com.uvc.utils.LocaleUtils;

import client.filters.ExtensionFileFilter;
import resources.BundleLoader;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Wizard that exports the messages of a folder to an mbox file.
 */
public class ExportWizard extends BaseDialog
        implements WizardModel, ActionListener {

   /**
    * Set in the field initializer, so the bundle already exists when the constructor body calls
    * initComponents, which reads every label text from it.
    */
   private final ResourceBundle messages = BundleLoader.getBundle("Resources/MainPackage/LocaleInfo");
   /**
    * Supplies the logged-in user's ID code, which tags the built-in folder entries and filters the
    * user folders shown in the folder combo.
    */
   private final GlobalPoolInterface globalPool;
   private JButton browseButton;
   private DateField fromDate;
   private DateField toDate;
   private JPanel cardPanel;
   private JComboBox formatCombo;
   private JTextField filenameField;
   private JComboBox folderCombo;
   private JLabel fromLabel;
   private JLabel toLabel;
   private JLabel filenameLabel;
   private JLabel formatLabel;
   private JLabel folderLabel;
   private JPanel filenamePanel;
   private JPanel datePanel;
   private JPanel formatPanel;
   private JPanel spacerPanel;
   private SectionHeader filenameHeader;
   private SectionHeader exportTypeHeader;
   private SectionHeader dateRangeHeader;
   private WizardButtonPanel buttonPanel;
   final Frame frame;
   final AppContext application;
   final MailboxController parentPanel;

   /**
    * Creates new form ExportWizard
    */
   public ExportWizard(Frame owner, boolean modal,
                       MailboxController parentPanel, GlobalPoolInterface globalPool, AppContext application) {
      super(owner, modal);

      // Must come first: every widget field stays null until initComponents runs, and the lines
      // below configure fromDate, toDate, formatCombo, folderCombo and browseButton.
      initComponents();
      setTitle(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Export"));

      frame = owner;
      this.parentPanel = parentPanel;
      this.application = application;
      this.globalPool = globalPool;

      // default range: from the first of January until today
      fromDate.setNullable(true);
      // Both dates may be cleared; startExport then passes null for that bound.
      toDate.setNullable(true);
      // Only the day and month are changed, so the start date keeps the current year and time of
      // day, and the range runs from the start of this year to today.
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.DAY_OF_MONTH, 1);
      cal.set(Calendar.MONTH, Calendar.JANUARY);
      fromDate.setCalendar(cal);
      toDate.setCalendar(Calendar.getInstance());

      // The format combo holds one entry, so there is no real format choice.
      ListComboBoxModel formatModel = new ListComboBoxModel(new String[]{"Thunderbird mbox file (*)"}, true);
      formatCombo.setModel(formatModel);

      // Arrays.sort uses the natural ordering of GroupFolderData, so the user folders appear in
      // that order after the fixed entries.
      GroupFolderData[] data = application.getUserPreferenceData().getGroupFolderData(RecordType.INBOX, false);
      Arrays.sort(data);

      ArrayList<GroupFolderData> folderData = new ArrayList<GroupFolderData>();
      // Five fixed entries with localized names always head the list, ahead of any user folder.
      folderData.add(new GroupFolderData(0, globalPool.getUserIDCode(), 0, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Inbox"), 0, RecordType.INBOX));
      folderData.add(new GroupFolderData(0, globalPool.getUserIDCode(), 1, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Outbox"), 0, RecordType.INBOX));
      folderData.add(new GroupFolderData(0, globalPool.getUserIDCode(), 2, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Sent_Items"), 0, RecordType.INBOX));
      folderData.add(new GroupFolderData(0, globalPool.getUserIDCode(), 3, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Drafts"), 0, RecordType.INBOX));
      folderData.add(new GroupFolderData(0, globalPool.getUserIDCode(), 5, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Deleted_Items"), 0, RecordType.INBOX));
      // Only folders whose user code equals the logged-in user's ID are offered; folders of other
      // users are skipped.
      for (GroupFolderData datum : data) {
         if (datum.getUserCode() == globalPool.getUserIDCode()) {
            folderData.add(datum);
         }
      }

      // The model holds GroupFolderData objects, and startExport casts the selected item back to
      // that type.
      folderCombo.setModel(new ListComboBoxModel(folderData));

      // register listener
      browseButton.setActionCommand("BrowseAction");
      // This wizard is its own listener; actionPerformed reacts only to the "BrowseAction"
      // command.
      browseButton.addActionListener(this);

      formatCombo.setActionCommand("ExportCalendarAction");
      formatCombo.addActionListener(this);

      // This wizard acts as both the model and the listener of the Back/Next/Cancel panel. The
      // panel goes in SOUTH, while initComponents has already put the card panel in CENTER.
      buttonPanel = new WizardButtonPanel(this, this, false);
      getContentPane().add(buttonPanel, BorderLayout.SOUTH);

      // Add a description panel at the top of the wizard
      String title = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "This_wizard_allows_you_to_export_data.");
      getContentPane().add(new WizardHeader(null, title, null), BorderLayout.NORTH);

      PopupMenuUtils.setupWindow(this, true, true);
   }

   /**
    * Creates every widget and places it on one GridBagLayout panel in this row order: the type
    * header at 0, format at 1, folder at 3, date header at 5, dates at 6, filename panel at 8 and
    * a spacer at 10. The gaps in the row numbers are simply empty. The panel becomes the only
    * card, "ExportFormatPanel", of the CardLayout panel.
    */
   private void initComponents() {
      cardPanel = new JPanel();
      formatPanel = new JPanel();
      formatLabel = new JLabel();
      formatCombo = new ComboBox();
      exportTypeHeader = new SectionHeader();
      spacerPanel = new JPanel();
      datePanel = new JPanel();
      fromLabel = new JLabel();
      fromDate = new DateField();
      toLabel = new JLabel();
      toDate = new DateField();
      dateRangeHeader = new SectionHeader();
      folderLabel = new JLabel();
      folderCombo = new ComboBox();
      filenamePanel = new JPanel();
      filenameLabel = new JLabel();
      filenameField = new JTextField();
      browseButton = new JButton();
      filenameHeader = new SectionHeader();

      cardPanel.setLayout(new CardLayout());

      formatPanel.setLayout(new GridBagLayout());

      formatLabel.setText(messages.getString("Select_export_format:"));
      GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.gridy = 1;
      gridBagConstraints1.anchor = GridBagConstraints.LINE_START;
      gridBagConstraints1.insets = new Insets(10, 20, 0, 0);
      formatPanel.add(formatLabel, gridBagConstraints1);

      GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
      gridBagConstraints2.gridx = 1;
      gridBagConstraints2.gridy = 1;
      gridBagConstraints2.anchor = GridBagConstraints.LINE_START;
      gridBagConstraints2.weightx = 1.0;
      gridBagConstraints2.insets = new Insets(10, 10, 0, 10);
      formatPanel.add(formatCombo, gridBagConstraints2);

      exportTypeHeader.setTitle(messages.getString("Export_Type"));
      GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
      gridBagConstraints15.gridx = 0;
      gridBagConstraints15.gridy = 0;
      gridBagConstraints15.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints15.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints15.weightx = 1.0;
      gridBagConstraints15.insets = new Insets(20, 10, 0, 10);
      formatPanel.add(exportTypeHeader, gridBagConstraints15);

      GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
      gridBagConstraints16.gridx = 0;
      gridBagConstraints16.gridy = 10;
      gridBagConstraints16.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints16.weighty = 1.0;
      // The spacer's weighty of 1.0 takes all spare height, which keeps the rows above it packed
      // at the top of the dialog.
      formatPanel.add(spacerPanel, gridBagConstraints16);

      // A fixed preferred size with a left-aligned FlowLayout keeps the From and To fields on one
      // line.
      datePanel.setPreferredSize(new Dimension(500, 50));
      datePanel.setLayout(new FlowLayout(FlowLayout.LEFT));

      fromLabel.setLabelFor(fromDate);
      fromLabel.setText(messages.getString("From:"));
      datePanel.add(fromLabel);

      datePanel.add(fromDate);

      toLabel.setLabelFor(toDate);
      toLabel.setText(messages.getString("To:"));
      datePanel.add(toLabel);

      datePanel.add(toDate);
      GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
      gridBagConstraints14.gridx = 0;
      gridBagConstraints14.gridy = 6;
      gridBagConstraints14.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints14.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints14.insets = new Insets(5, 15, 0, 10);
      formatPanel.add(datePanel, gridBagConstraints14);

      dateRangeHeader.setTitle(messages.getString("Date_Range"));
      GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
      gridBagConstraints13.gridx = 0;
      gridBagConstraints13.gridy = 5;
      gridBagConstraints13.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints13.insets = new Insets(20, 10, 0, 10);
      formatPanel.add(dateRangeHeader, gridBagConstraints13);

      folderLabel.setText(messages.getString("Folder_Group:"));
      GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
      gridBagConstraints5.gridx = 0;
      gridBagConstraints5.gridy = 3;
      gridBagConstraints5.anchor = GridBagConstraints.LINE_START;
      gridBagConstraints5.insets = new Insets(10, 20, 0, 0);
      formatPanel.add(folderLabel, gridBagConstraints5);

      GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
      gridBagConstraints6.gridx = 1;
      gridBagConstraints6.gridy = 3;
      gridBagConstraints6.anchor = GridBagConstraints.LINE_START;
      gridBagConstraints6.weightx = 1.0;
      gridBagConstraints6.insets = new Insets(10, 10, 0, 10);
      formatPanel.add(folderCombo, gridBagConstraints6);

      filenamePanel.setLayout(new GridBagLayout());

      filenameLabel.setLabelFor(filenameField);
      filenameLabel.setText(messages.getString("Filename:"));
      GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
      gridBagConstraints9.gridx = 0;
      gridBagConstraints9.gridy = 1;
      gridBagConstraints9.anchor = GridBagConstraints.LINE_START;
      gridBagConstraints9.insets = new Insets(5, 10, 0, 0);
      filenamePanel.add(filenameLabel, gridBagConstraints9);

      filenameField.setColumns(20);
      GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
      gridBagConstraints11.gridx = 1;
      gridBagConstraints11.gridy = 1;
      // The text field spans columns 1 and 2 and stretches with weightx, while the Browse button
      // sits in column 3 at its natural width.
      gridBagConstraints11.gridwidth = 2;
      gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints11.weightx = 1.0;
      gridBagConstraints11.insets = new Insets(5, 10, 0, 0);
      filenamePanel.add(filenameField, gridBagConstraints11);

      browseButton.setText(messages.getString("Browse"));
      GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
      gridBagConstraints12.gridx = 3;
      gridBagConstraints12.gridy = 1;
      gridBagConstraints12.insets = new Insets(5, 8, 0, 0);
      filenamePanel.add(browseButton, gridBagConstraints12);

      filenameHeader.setTitle(messages.getString("Select_export_filename"));
      GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
      gridBagConstraints7.gridx = 0;
      gridBagConstraints7.gridy = 0;
      gridBagConstraints7.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
      filenamePanel.add(filenameHeader, gridBagConstraints7);

      GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
      gridBagConstraints4.gridx = 0;
      gridBagConstraints4.gridy = 8;
      gridBagConstraints4.gridwidth = GridBagConstraints.REMAINDER;
      gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints4.insets = new Insets(5, 15, 20, 10);
      formatPanel.add(filenamePanel, gridBagConstraints4);

      cardPanel.add(formatPanel, "ExportFormatPanel");

      getContentPane().add(cardPanel, BorderLayout.CENTER);
   }

   /**
    * Returns false and leaves the dialog open after showing a message when the filename is empty,
    * the target can't be written, or a date fails validation. It returns true only after the
    * export task has been queued.
    */
   public boolean startExport() {
      String selectedFile = filenameField.getText();
      if (selectedFile.length() == 0) {
         filenameField.requestFocusInWindow();
         MessageDialog.show(this,
                 LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "You_must_select_a_target_filename..."),
                 LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"),
                 JOptionPane.INFORMATION_MESSAGE, true);
         return false;
      }
      // The typed name is resolved with the ".mbox" extension before the write check, so the check
      // applies to the file the task will actually write.
      File f = FileUtils.withExtension(selectedFile, ".mbox");
      if (!FileUtils.canWrite(f)) {
         filenameField.requestFocusInWindow();
         MessageDialog.show(this,
                 LocaleUtils.getString("Resources/LocaleInfo", "UnableToSaveFileReadOnlyWarning"),
                 LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"),
                 JOptionPane.ERROR_MESSAGE, true);
         return false;

      }

      // These locals shadow the DateField fields, which is why the validation below uses
      // this.fromDate and this.toDate. A cleared From field yields a null lower bound.
      Calendar from = fromDate.getCalendar();
      Date fromDate = from != null ? from.getTime() : null;
      Calendar to = toDate.getCalendar();
      // The Calendar returned by the field is shifted in place. If it holds midnight of day D,
      // adding one day and subtracting one millisecond gives 23:59:59.999 on day D.
      if (to != null) {
         // the To day counts whole: the range ends just before the next midnight
         to.add(Calendar.DATE, 1);
         to.add(Calendar.MILLISECOND, -1);
      }
      Date toDate = to != null ? to.getTime() : null;

      // Both fields must pass validation, each given its localized label. Because &&
      // short-circuits, To is not checked when From fails.
      if (this.fromDate.validateDate(false, true, true, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "From:")) &&
              this.toDate.validateDate(false, true, true, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "To:"))) {

         GroupFolderData folder = (GroupFolderData) folderCombo.getSelectedItem();

         // The wait cursor is set before the task is queued, so it shows for the whole background
         // export.
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         application.getThreadPool().invokeInBackground(new ExportMessagesTask(this, folder, f, fromDate, toDate));
         return true;
      }

      return false;
   }

   /**
    * getPageCount returns 1, so for page 0 or higher this is the Finish step. It validates both
    * dates, calls startExport when they pass, and returns the page unchanged, so the wizard never
    * advances.
    */
   public int nextPage(int page) {

      String toShow = null;
      if (page >= getPageCount() - 1) {

         java.util.Calendar from = fromDate.getCalendar();
         java.util.Calendar to = toDate.getCalendar();

         if (fromDate.validateDate(false, true, true, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "From:")) &&
                 toDate.validateDate(false, true, true, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "To:")))        {

            startExport();
         }
         return page;
      }
      if (toShow != null) {

         page++;
         ((CardLayout) cardPanel.getLayout()).show(cardPanel, toShow);

         filenameField.requestFocus();
      }
      return page;
   }

   /**
    * Page 0 stays put. Any higher page is decremented and the single card is shown again.
    */
   public int goBack(int page) {
      if (page == 0)
         return page;

      String toShow = "ExportFormatPanel";

      page--;
      ((CardLayout) cardPanel.getLayout()).show(cardPanel, toShow);
      return page;
   }

   /**
    * With one page, only page 0 counts as the last page.
    */
   public boolean isLastPage(int page) {
      return (page == getPageCount() - 1);
   }

   public int getPageCount() {
      return 1;
   }

   /** Enables or disables the wizard's Back/Next/Cancel buttons (the export task turns them back on when done). */
   void setControlsEnabled(boolean enabled) {
      buttonPanel.setButtonsEnabled(enabled);
   }

   /** Brings the buttons (labels and enabled states) up to date with the current page. */
   void refreshState() {
      buttonPanel.refresh();
   }

   /**
    * Opens the save chooser pre-set to whatever path is in the filename field. The text-field
    * browse listener copies the chosen file back into filenameField, where startExport reads it.
    */
   private void browseForFile(ActionEvent evt) {
      UVCFileChooser fc = UVCFileChooser.getInstance(this, false);

      ExtensionFileFilter eml = new ExtensionFileFilter("", "Thunderbird files - mbox format (*.)");

      fc.addChoosableFileFilter(eml);
      fc.setSelectedFile(new File(filenameField.getText()));
      fc.addActionListener(UVCFileChooser.getTextFieldBrowseListener(filenameField));
      fc.showUVCSaveDialog(getRootPane(), true);
   }

   public void actionPerformed(ActionEvent evt) {
      // The command is matched with ==. This works because the constructor set the same string
      // literal, and identical literals are one interned object; a command string built at run
      // time would not match.
      if (evt.getActionCommand() == "BrowseAction") {
         browseForFile(evt);
      }
   }
}
