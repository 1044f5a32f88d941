/*
 * Runs a dialog where the user picks mail files and a target inbox folder, then imports them in
 * the background while showing a log, a progress bar and a record count. The constructor builds
 * the widgets, fills the folder list and routes every button and the file chooser to
 * actionPerformed, which dispatches on the action command. Chooser approval stores the picked
 * files in selectedFiles, and Start passes a copy of them to startImport. startImport locks the
 * controls, prepares an attachments directory and hands an EmailImportTask to the context's thread
 * pool. The volatile stopRequested flag is set by Stop and read back through isStopRequested, and
 * updateProgress posts its UI changes to the event dispatch thread, so both can be used from a
 * worker thread.
 */
package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.data.GroupFolderData;
import com.uvc.gui.BaseDialog;
import com.uvc.gui.ComboBox;
import com.uvc.widgets.UVCFileChooser;
import com.uvc.gui.LineSeparator;
import com.uvc.gui.ListComboBoxModel;
import com.uvc.ui.MessageDialogs;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.wizard.WizardHeader;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.LocaleUtils;
import common.UserPreferences;
import resources.BundleLoader;
import client.filters.ExtensionFileFilter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class ImportWizard extends BaseDialog implements ActionListener
{
  private File[] selectedFiles = null;
  final GlobalPoolInterface globalPool;
  final AppContext appContext;
  final MailboxController callback;
  final UserPreferences userPrefs;
  /**
   * Volatile so that a value written by the Stop handler on the event thread is seen by
   * isStopRequested when it is read from another thread.
   */
  private volatile boolean stopRequested = false;
  private final ResourceBundle localeBundle = BundleLoader.loadBundle("Resources/MainPackage/LocaleInfo");
  private final Frame parentFrame;
  private JButton browseButton;
  private JButton closeButton;
  JCheckBox subfolderCheckBox;
  private JLabel selectedFilesLabel;
  JComboBox folderComboBox;
  private JLabel filesLabel;
  private JLabel settingsLabel;
  private JLabel folderGroupLabel;
  private JTextArea logArea;
  private JPanel contentPanel;
  private JPanel topPanel;
  private JPanel centerPanel;
  private JPanel bottomPanel;
  private JProgressBar progressBar;
  private JLabel statusLabel;
  private JScrollPane logScrollPane;
  private JSeparator separator;
  private JSeparator verticalSeparator;
  private JButton startButton;
  private JButton stopButton;

  public ImportWizard(Frame parent, boolean modal, AppContext ctx, MailboxController callback)
  {
    super(parent, modal);
    // Must run first: every widget field used below is created there.
    initComponents();
    this.parentFrame = parent;
    this.appContext = ctx;
    this.callback = callback;
    this.globalPool = ctx.getGlobalPool();
    this.userPrefs = (UserPreferences) ctx.getUserPreferenceData();

    // Hidden until setImportingState(true, ...) shows it.
    this.progressBar.setVisible(false);

    this.browseButton.setText(LocaleUtils.getString("Resources/LocaleInfo", "Select"));
    this.startButton.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Start_Import"));
    this.stopButton.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Stop_Import"));
    this.closeButton.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Close"));

    // Build folder combo options
    GroupFolderData[] folders = ctx.getUserPreferenceData()
        .getGroupFolderData(GroupFolderData.RecordType.INBOX, false);
    // Sorts the user's folders before filtering, so they keep this order after the three built-in
    // entries.
    Arrays.sort(folders);

    ArrayList folderList = new ArrayList();
    // Three built-in targets come first, all owned by the current user and typed INBOX. Only the
    // third constructor argument (0, 2, 3) and the label tell them apart.
    folderList.add(new GroupFolderData(0, this.globalPool.getUserIDCode(), 0,
        LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Inbox"), 0, GroupFolderData.RecordType.INBOX));
    folderList.add(new GroupFolderData(0, this.globalPool.getUserIDCode(), 2,
        LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Sent_Items"), 0, GroupFolderData.RecordType.INBOX));
    folderList.add(new GroupFolderData(0, this.globalPool.getUserIDCode(), 3,
        LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Drafts"), 0, GroupFolderData.RecordType.INBOX));

    // Keeps only folders whose user code matches the current user and that are not IMAP folders.
    // Any other folder cannot be chosen as a target.
    for (GroupFolderData f : folders)
      if ((f.getUserCode() == this.globalPool.getUserIDCode()) && (!f.isIMAPFolder()))
        folderList.add(f);
    this.folderComboBox.setModel(new ListComboBoxModel(folderList));

    // The command strings set here are the ones actionPerformed matches against.
    this.browseButton.setActionCommand("BrowseAction");
    this.browseButton.addActionListener(this);
    this.startButton.setActionCommand("StartAction");
    this.startButton.addActionListener(this);
    this.stopButton.setActionCommand("StopAction");
    this.stopButton.addActionListener(this);
    this.closeButton.setActionCommand("CloseAction");
    this.closeButton.addActionListener(this);

    getContentPane().add(new WizardHeader(null,
        LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "This_wizard_allows_you_to_import_data_into_UVC."), null), "North");

    this.logArea.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "StartImportTextAreaMessage"));
    PopupMenuUtils.install(this, true, true);
  }

  /**
   * Caches the array as the current selection and builds the label from it. At most two names are
   * shown. For a.eml, b.eml and c.eml the text is "3 <File(s)_Selected>: a.eml,b.eml,...". For an
   * empty array it is "0 <File(s)_Selected>" with no colon. files must not be null, because its
   * length is read straight away.
   */
  void updateSelectedFilesLabel(File[] files)
  {
    this.selectedFiles = files;
    String text = this.selectedFiles.length + " " + this.localeBundle.getString("File(s)_Selected");
    if (this.selectedFiles.length > 0) {
      text = text + ": ";
    }
    for (int i = 0; i < this.selectedFiles.length; i++)
    {
      // The third name is replaced by an ellipsis and the loop stops, which keeps the label short
      // for large selections.
      if (i == 2) {
        text = text + ",...";
        break;
      }
      if (i > 0) {
        text = text + ",";
      }
      text = text + this.selectedFiles[i].getName();
    }
    this.selectedFilesLabel.setText(text);
  }

  private void initComponents()
  {
    this.contentPanel = new JPanel();
    this.topPanel = new JPanel();
    this.browseButton = new JButton();
    this.settingsLabel = new JLabel();
    this.separator = new LineSeparator();
    this.verticalSeparator = new JSeparator();
    this.progressBar = new JProgressBar();
    this.startButton = new JButton();
    this.stopButton = new JButton();
    this.folderGroupLabel = new JLabel();
    this.folderComboBox = new ComboBox();
    this.filesLabel = new JLabel();
    this.selectedFilesLabel = new JLabel();
    this.subfolderCheckBox = new JCheckBox();
    this.centerPanel = new JPanel();
    this.logScrollPane = new JScrollPane();
    this.logArea = new JTextArea();
    this.statusLabel = new JLabel();
    this.bottomPanel = new JPanel();
    this.closeButton = new JButton();

    // 0 is WindowConstants.DO_NOTHING_ON_CLOSE, so closing the window does nothing by default.
    setDefaultCloseOperation(0);
    setTitle(this.localeBundle.getString("Import"));

    this.contentPanel.setLayout(new BorderLayout());

    this.topPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 10, 5));
    this.topPanel.setLayout(new GridBagLayout());

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 2;
    constraints.gridy = 1;
    // In GridBagConstraints, fill 2 is HORIZONTAL and anchor 17 is WEST. Below, anchor 21 is
    // LINE_START and gridwidth 0 is REMAINDER, so that component fills the rest of its row.
    constraints.fill = 2;
    constraints.anchor = 17;
    constraints.insets = new Insets(10, 10, 0, 0);
    this.topPanel.add(this.browseButton, constraints);

    this.settingsLabel.setText(this.localeBundle.getString("Import_settings"));
    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.anchor = 21;
    constraints.insets = new Insets(10, 5, 0, 0);
    this.topPanel.add(this.settingsLabel, constraints);

    constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 0;
    constraints.gridwidth = 0;
    constraints.fill = 2;
    constraints.insets = new Insets(10, 5, 0, 5);
    this.topPanel.add(this.separator, constraints);

    this.verticalSeparator.setOrientation(1);
    this.verticalSeparator.setPreferredSize(new Dimension(2, 15));
    constraints = new GridBagConstraints();
    constraints.gridx = 5;
    constraints.gridy = 3;
    constraints.insets = new Insets(5, 5, 0, 0);
    this.topPanel.add(this.verticalSeparator, constraints);

    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 5;
    constraints.gridwidth = 0;
    constraints.ipadx = 200;
    constraints.insets = new Insets(10, 10, 0, 5);
    // ipadx widens the bar by 200 pixels beyond its preferred width. gridwidth REMAINDER gives it
    // the whole row.
    this.topPanel.add(this.progressBar, constraints);

    constraints = new GridBagConstraints();
    constraints.gridx = 6;
    constraints.gridy = 3;
    constraints.insets = new Insets(5, 5, 0, 0);
    this.topPanel.add(this.startButton, constraints);

    // Stop starts disabled and only becomes usable through setImportingState(true, ...).
    this.stopButton.setEnabled(false);
    constraints = new GridBagConstraints();
    constraints.gridx = 7;
    constraints.gridy = 3;
    constraints.fill = 2;
    constraints.insets = new Insets(5, 5, 0, 5);
    this.topPanel.add(this.stopButton, constraints);

    this.folderGroupLabel.setText(this.localeBundle.getString("Folder_Group:"));
    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 3;
    constraints.gridwidth = 2;
    constraints.anchor = 21;
    constraints.insets = new Insets(5, 10, 0, 0);
    this.topPanel.add(this.folderGroupLabel, constraints);

    constraints = new GridBagConstraints();
    constraints.gridx = 2;
    constraints.gridy = 3;
    constraints.gridwidth = 3;
    constraints.fill = 2;
    constraints.anchor = 21;
    constraints.weightx = 1.0D;
    constraints.insets = new Insets(5, 10, 0, 5);
    this.topPanel.add(this.folderComboBox, constraints);

    this.filesLabel.setText(this.localeBundle.getString("Files_to_Import:"));
    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.gridwidth = 2;
    constraints.anchor = 21;
    constraints.insets = new Insets(10, 10, 0, 0);
    this.topPanel.add(this.filesLabel, constraints);

    this.selectedFilesLabel.setText(" ");
    constraints = new GridBagConstraints();
    constraints.gridx = 3;
    constraints.gridy = 1;
    constraints.gridwidth = 0;
    constraints.anchor = 21;
    constraints.insets = new Insets(10, 5, 0, 0);
    this.topPanel.add(this.selectedFilesLabel, constraints);

    this.subfolderCheckBox.setText("Automatically create a new subfolder based on mbox file name");
    constraints = new GridBagConstraints();
    constraints.gridx = 2;
    constraints.gridy = 2;
    constraints.gridwidth = 0;
    constraints.anchor = 21;
    constraints.insets = new Insets(5, 10, 0, 0);
    this.topPanel.add(this.subfolderCheckBox, constraints);

    this.contentPanel.add(this.topPanel, "North");

    this.centerPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
    this.centerPanel.setLayout(new BorderLayout());

    // 31 is HORIZONTAL_SCROLLBAR_NEVER and 22 is VERTICAL_SCROLLBAR_ALWAYS. The text area wraps at
    // word breaks, so it never needs horizontal scrolling.
    this.logScrollPane.setHorizontalScrollBarPolicy(31);
    this.logScrollPane.setVerticalScrollBarPolicy(22);
    this.logScrollPane.setPreferredSize(new Dimension(600, 250));

    this.logArea.setEditable(false);
    this.logArea.setLineWrap(true);
    this.logArea.setWrapStyleWord(true);
    this.logScrollPane.setViewportView(this.logArea);

    this.centerPanel.add(this.logScrollPane, "Center");
    this.centerPanel.add(this.statusLabel, "South");

    this.contentPanel.add(this.centerPanel, "Center");

    getContentPane().add(this.contentPanel, "Center");

    // 2 is FlowLayout.RIGHT, which right-aligns the Close button with 10-pixel gaps.
    this.bottomPanel.setLayout(new FlowLayout(2, 10, 10));
    this.bottomPanel.add(this.closeButton);

    getContentPane().add(this.bottomPanel, "South");
  }

  /**
   * Multi-selection is enabled, and any files already chosen are pre-selected so the user can
   * change an earlier choice. The wizard registers as the chooser's listener, so approval comes
   * back to actionPerformed as an "ApproveSelection" event from the chooser.
   */
  private void openFileChooser(ActionEvent ae)
  {
    UVCFileChooser chooser = UVCFileChooser.getInstance(this, true);
    // The second filter has an empty extension and is labelled for mbox-format files.
    chooser.addChoosableFileFilter(new ExtensionFileFilter(".eml", "Email files (*.eml)"));
    chooser.addChoosableFileFilter(new ExtensionFileFilter("", "Thunderbird files - mbox format (*.)"));

    if ((this.selectedFiles != null) && (this.selectedFiles.length > 0)) {
      chooser.setSelectedFiles(this.selectedFiles);
    }
    chooser.setMultiSelectionEnabled(true);
    chooser.addActionListener(this);
    chooser.showUVCOpenDialog(getRootPane());
  }

  @Override
  public void closeDialog()
  {
    // While an import runs, setImportingState has disabled Close, so this override keeps the
    // dialog open until the import state is cleared.
    if (this.closeButton.isEnabled())
      super.closeDialog();
  }

  // Copies one line including its CR, LF or CRLF terminator; returns the last terminator byte read, or -1 at end of stream.
  static int readLine(BufferedInputStream bis, ByteArrayOutputStream baos)
  {
    try
    {
      // Returns 13 for CR or CRLF, 10 for LF, and -1 when the stream ends before any terminator.
      // In that last case, any bytes read so far are already in baos.
      int byteRead = -1;
      int state = -1;
      while (true) {
        byteRead = bis.read();
        if (byteRead == -1)
        {
          break;
        }

        baos.write(byteRead);
        if (byteRead != 13) {
          if (byteRead == 10) {
            break;
          }
        }
        else
        {
          // After a CR, looks ahead one byte. For "ab\r\ncd" both CR and LF are copied and 13 is
          // returned. For "ab\rcd" the 'c' is pushed back with reset, so the next call starts with
          // it. A mark limit of 2 covers the single byte read before reset.
          bis.mark(2);
          int nextCharInt = bis.read();
          if (nextCharInt != 10)
            bis.reset();
          else {
            baos.write(nextCharInt);
          }
          break;
        }
      }
      return byteRead;
    }
    catch (IOException ex)
    {
      // The IOException leaves the method unchecked, so readLine declares no throws clause.
      throw sneakyThrow(ex);
    }
  }

  public void startImport()
  {
    // With nothing selected in the combo box, the import silently does not start.
    final GroupFolderData folderData = (GroupFolderData)this.folderComboBox.getSelectedItem();
    if (folderData == null)
      return;
    // Cleared before each run, so a Stop pressed during an earlier import does not cancel this
    // one.
    this.stopRequested = false;
    int descriptionLength = 0;
    // The task gets its own array, so a later chooser selection does not change the list it works
    // on. The File objects themselves are shared.
    final File[] tempFiles = new File[this.selectedFiles.length];
    for (int i = 0; i < this.selectedFiles.length; i++)
    {
      tempFiles[i] = this.selectedFiles[i];
      // The total size in bytes of all selected files becomes the progress bar maximum. For files
      // of 1000 and 2500 bytes it is 3500, and the task's totalRead values are compared against
      // it.
      descriptionLength = (int)(descriptionLength + tempFiles[i].length());
    }

    File importedAttachmentsDir = new File(this.userPrefs.dataDirectory, "MyImportedEmailAttachments");
    // If the attachments directory under the user's data directory is missing and cannot be
    // created, the method returns with no message and the controls stay unlocked.
    if ((!importedAttachmentsDir.exists()) && (!importedAttachmentsDir.mkdirs())) {
      return;
    }
    final String importedAttachmentsDirPath = importedAttachmentsDir.getAbsolutePath();

    // The controls are locked before the task is queued, so Start and Close cannot be pressed
    // again once the work is queued.
    setImportingState(true, descriptionLength);
    this.appContext.getThreadPool().invokeInBackground(new EmailImportTask(this, tempFiles, folderData, importedAttachmentsDirPath));
  }

  /**
   * Changes Swing components directly, so it must be called on the event dispatch thread. true
   * resets the log to a start line with a timestamp. false appends a stop line and keeps the
   * earlier log. Start, Browse and Close are always enabled opposite to Stop.
   */
  void setImportingState(boolean importing, int descriptionLength)
  {
    this.startButton.setEnabled(!importing);
    this.browseButton.setEnabled(!importing);
    this.closeButton.setEnabled(!importing);
    this.stopButton.setEnabled(importing);
    this.progressBar.setVisible(importing);
    this.progressBar.setMaximum(descriptionLength);

    if (importing)
      this.logArea.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Import_initiated_at") + ' ' + LocaleUtils.getDateTimeFormat().format(Calendar.getInstance().getTime()) + '\n');
    else
      this.logArea.append(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Import_stopped_at") + ' ' + LocaleUtils.getDateTimeFormat().format(Calendar.getInstance().getTime()) + '\n');
  }

  /**
   * Can be called from any thread, because all widget changes are posted to the event dispatch
   * thread. A null line updates only the bar and the status count. totalRead is measured against
   * the maximum set by setImportingState.
   */
  void updateProgress(final String line, final int totalRead, final int count)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        if (line != null) {
          ImportWizard.this.logArea.append(line + '\n');
        }
        ImportWizard.this.progressBar.setValue(totalRead);
        ImportWizard.this.statusLabel.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Records_processed:") + ' ' + count);
      }
    });
  }

  boolean isStopRequested()
  {
    // Only reports the flag. Ending the work and restoring the controls is left to whoever polls
    // it.
    return this.stopRequested;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    String actionCommand = e.getActionCommand();

    // Chooser events are tested first, by their source type, because they do not carry the button
    // command strings.
    if (((e.getSource() instanceof UVCFileChooser)) && (actionCommand.equals("ApproveSelection")))
    {
      updateSelectedFilesLabel(((UVCFileChooser)e.getSource()).getSelectedFiles());
    }
    else if (actionCommand == "StartAction")
    {
      // Start with no files selected only shows a warning. startImport needs a non-null
      // selectedFiles array.
      if ((this.selectedFiles == null) || (this.selectedFiles.length == 0))
      {
        MessageDialogs.show(this, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "You_must_select_a_target_filename..."), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 1, true);
      }
      else startImport();
    }
    else if (actionCommand == "CloseAction")
    {
      closeDialog();
    }
    else if (actionCommand == "BrowseAction")
    {
      openFileChooser(e);
    }
    else if (actionCommand == "StopAction")
      this.stopRequested = true;

  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is erased at run time, so the original checked exception propagates unchanged.
    // The RuntimeException return type lets callers write throw sneakyThrow(ex), so the compiler
    // treats that path as ending.
    throw (T) thrown;
  }
}
