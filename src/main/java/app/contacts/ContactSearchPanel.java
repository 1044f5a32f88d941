/*
 * Lets the user search public contacts by name, handle or email, runs the query off the event
 * thread and lists the matches in a table. Components are built lazily on the first
 * `componentShown` that finds the panel showing. `resultsTable` is created before
 * `SearchResultsModel`, whose constructor reads it. The search buttons, or Enter in any field,
 * fire "SearchAction". `actionPerformed` turns the selected tab into a search mode, and
 * `startSearch` hands a `SearchTask` to the ClientSession. That task calls the model's
 * `queryContacts` and then pushes the rows and a count back into the panel. The package-private
 * fields are shared with the model and the task.
 */
package app.contacts;

import client.session.ClientSession;
import com.uvc.ui.HistoryTable;
import com.uvc.ui.HistoryTableHeader;
import com.uvc.gui.InputTextField;
import com.uvc.gui.LabelStyle;
import com.uvc.ui.LimitedDocument;
import com.uvc.gui.LineSeparator;
import com.uvc.ui.SearchPanel;
import com.uvc.ui.WarningLabel;
import com.uvc.utils.LocaleUtils;
import resources.BundleLoader;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

class ContactSearchPanel
        extends JPanel
        implements ActionListener, ComponentListener, MouseListener {

    /**
     * Remains null until the panel is first shown.
     */
    SearchResultsModel resultsModel;
    final ClientSession backgroundRunner;
    /**
     * Set only by `saveSelection` and holds the row's `uvAddress`, not its handle column. It keeps
     * its previous value when no row is selected.
     */
    String selectedHandle;
    private final AddContactDialog owner;
    HistoryTable resultsTable;
    final ResourceBundle strings = BundleLoader.getBundle("Resources/Messenger/LocaleInfo");
    /**
     * Ensures that components, listeners and the model are built only once, however often the
     * panel is shown.
     */
    private boolean initialized = false;
    JTextField emailField;
    JTextField handleField;
    private JLabel nameLabel;
    private JLabel lastNameLabel;
    private JLabel handleLabel;
    private JLabel emailLabel;
    private JLabel noteLabel;
    private JLabel resultsLabel;
    JTextField lastNameField;
    JTextField nameField;
    private JPanel searchPanel;
    private JPanel byNamePanel;
    private JPanel byHandlePanel;
    private JPanel byEmailPanel;
    private JPanel statusPanel;
    private JPanel resultsPanel;
    private JScrollPane resultsScroll;
    private JButton searchByNameButton;
    private JButton searchByHandleButton;
    private JButton searchByEmailButton;
    private JSeparator separator;
    /**
     * Shows "Ready" at first, then the searching message, then "N Record(s) found" once a search
     * completes.
     */
    JLabel statusLabel;
    private JTabbedPane tabs;

    /**
     * The constructor only stores its collaborators. Every UI field stays null until
     * `componentShown` builds the components.
     */
    ContactSearchPanel(ClientSession cs, AddContactDialog add) {
        backgroundRunner = cs;
        owner = add;
        addComponentListener(this);
    }

    /**
     * Lays out the note on row 0 and the three search tabs on row 1. Row 2 holds a results caption
     * with a separator. The results table with a status line sits on row 4 and takes up the
     * remaining space.
     */
    private void initComponents() {
        searchPanel = new JPanel();
        tabs = new JTabbedPane();
        byNamePanel = new SearchPanel();
        nameLabel = new JLabel();
        nameField = new InputTextField();
        lastNameLabel = new JLabel();
        lastNameField = new InputTextField();
        searchByNameButton = new JButton();
        byHandlePanel = new SearchPanel();
        handleLabel = new JLabel();
        handleField = new JTextField();
        searchByHandleButton = new JButton();
        byEmailPanel = new SearchPanel();
        emailLabel = new JLabel();
        emailField = new InputTextField();
        searchByEmailButton = new JButton();
        noteLabel = new JLabel();
        resultsLabel = new JLabel();
        separator = new LineSeparator();
        resultsPanel = new JPanel();
        resultsScroll = new JScrollPane();
        statusPanel = new JPanel();
        statusLabel = new WarningLabel(LabelStyle.STATUS);

        setLayout(new BorderLayout());

        searchPanel.setLayout(new GridBagLayout());

        // In the name tab the labels span columns 0–1 and the fields sit in column 2. The Search
        // button shares the last-name row in column 4.
        byNamePanel.setLayout(new GridBagLayout());

        nameLabel.setLabelFor(nameField);
        nameLabel.setText(strings.getString("Name:"));  // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(15, 10, 0, 0);
        byNamePanel.add(nameLabel, gridBagConstraints);

        nameField.setColumns(1);
        // The name and last-name fields use a `LimitedDocument` with 50; the handle field uses 100
        // and the email field 255.
        nameField.setDocument(new LimitedDocument(50, false));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(15, 10, 0, 0);
        byNamePanel.add(nameField, gridBagConstraints);

        lastNameLabel.setLabelFor(lastNameField);
        lastNameLabel.setText(strings.getString("Last_Name:"));  // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // GridBagLayout gives empty rows no height, so the gap between rows 0 and 3 does not show.
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 10, 10, 0);
        byNamePanel.add(lastNameLabel, gridBagConstraints);

        lastNameField.setColumns(1);
        lastNameField.setDocument(new LimitedDocument(50, false));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // The extra width is split 0.75 to 0.25 between field and button, so the field grows three
        // times as fast.
        gridBagConstraints.weightx = 0.75;
        gridBagConstraints.insets = new Insets(10, 10, 10, 0);
        byNamePanel.add(lastNameField, gridBagConstraints);

        searchByNameButton.setText(strings.getString("Search"));  // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 3;
        // `ipadx` adds 111 pixels to the button's minimum width.
        gridBagConstraints.ipadx = 111;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 0.25;
        gridBagConstraints.insets = new Insets(10, 20, 10, 10);
        byNamePanel.add(searchByNameButton, gridBagConstraints);

        tabs.addTab(strings.getString("By_Name"), null, byNamePanel, "");  // NOI18N

        byHandlePanel.setLayout(new GridBagLayout());

        handleLabel.setLabelFor(handleField);
        handleLabel.setText(strings.getString("Handle:"));  // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        byHandlePanel.add(handleLabel, gridBagConstraints);

        handleField.setColumns(1);
        handleField.setDocument(new LimitedDocument(100, false));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 0.75;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        byHandlePanel.add(handleField, gridBagConstraints);

        searchByHandleButton.setText(strings.getString("Search"));  // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 111;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 0.25;
        gridBagConstraints.insets = new Insets(10, 20, 0, 10);
        byHandlePanel.add(searchByHandleButton, gridBagConstraints);

        tabs.addTab(strings.getString("By_Handle"), null, byHandlePanel, "");  // NOI18N

        byEmailPanel.setLayout(new GridBagLayout());

        emailLabel.setLabelFor(emailField);
        emailLabel.setText(strings.getString("Email:"));  // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        byEmailPanel.add(emailLabel, gridBagConstraints);

        emailField.setColumns(1);
        emailField.setDocument(new LimitedDocument(255, false));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 0.75;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        byEmailPanel.add(emailField, gridBagConstraints);

        searchByEmailButton.setText(strings.getString("Search"));  // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 111;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 0.25;
        gridBagConstraints.insets = new Insets(10, 20, 0, 10);
        byEmailPanel.add(searchByEmailButton, gridBagConstraints);

        tabs.addTab(strings.getString("By_Email"), null, byEmailPanel, "");  // NOI18N

        // The tabs span both columns of row 1 and stretch horizontally with weight 1.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        searchPanel.add(tabs, gridBagConstraints);

        noteLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // The stated limit of 20 matches the record count that `SearchResultsModel.queryContacts`
        // requests.
        noteLabel.setText(strings.getString("Note:_Query_only_returns_the_first_20_records"));  // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        searchPanel.add(noteLabel, gridBagConstraints);

        resultsLabel.setText(strings.getString("Query_Results"));  // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        searchPanel.add(resultsLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        searchPanel.add(separator, gridBagConstraints);

        resultsPanel.setBorder(BorderFactory.createEtchedBorder());
        resultsPanel.setLayout(new BorderLayout());

        // The scroll pane gets a fixed preferred size before it has any content, because the table
        // is only added in `componentShown`.
        resultsScroll.setPreferredSize(new Dimension(200, 100));
        resultsPanel.add(resultsScroll, BorderLayout.CENTER);

        statusPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 5, 0));

        statusLabel.setText(strings.getString("Ready"));  // NOI18N
        statusPanel.add(statusLabel);

        resultsPanel.add(statusPanel, BorderLayout.SOUTH);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // `REMAINDER` together with `weighty` 1.0 gives the results panel the full width and all
        // extra vertical space.
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        searchPanel.add(resultsPanel, gridBagConstraints);

        add(searchPanel, BorderLayout.CENTER);
    }

    /**
     * `searchMode` is the selected tab index: 0 name, 1 handle, 2 email. The wait cursor and
     * status text set here are replaced by `SearchTask.runSwingUpdate` once the query returns.
     */
    private void startSearch(int searchMode) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        statusLabel.setText(strings.getString("Searching._Please_wait..."));  // NOI18N
        backgroundRunner.invokeInBackground(new SearchTask(this, searchMode));
    }

    /**
     * A row index of -1 means nothing is selected, and `selectedHandle` is then left unchanged.
     */
    void saveSelection() {
        int r = resultsTable.getSelectedRow();
        if (r != -1) {
            SearchResult sr = resultsModel.getRow(r);
            selectedHandle = sr.uvAddress;
        }
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentResized(ComponentEvent e) {
    }

    /**
     * `isShowing` is checked because this event can arrive before the panel's ancestors are
     * visible. Initialization waits for a real first display.
     */
    public void componentShown(ComponentEvent e) {
        if (initialized || !isShowing()) {
            return;
        }
        initialized = true;
        initComponents();
        // The table must exist before the model is created, because `SearchResultsModel`'s
        // constructor passes `panel.resultsTable` to its superclass.
        resultsTable = new HistoryTable();
        searchByNameButton.setMnemonic(LocaleUtils.getMnemonic("SearchAction", ".MNEMONIC"));  // NOI18N
        searchByHandleButton.setMnemonic(LocaleUtils.getMnemonic("SearchAction", ".MNEMONIC"));  // NOI18N
        searchByEmailButton.setMnemonic(LocaleUtils.getMnemonic("SearchAction", ".MNEMONIC"));  // NOI18N

        resultsModel = new SearchResultsModel(this);
        // With auto-creation off, `setModel` leaves the table's column model alone instead of
        // rebuilding it from the model.
        resultsTable.setAutoCreateColumnsFromModel(false);
        resultsTable.setModel(resultsModel);
        HistoryTableHeader header = new HistoryTableHeader(resultsModel.columns);
        resultsTable.setTableHeader(header);
        resultsScroll.setViewportView(resultsTable);
        header.loadSettings(null, null);

        // All seven sources share one command, so a button click and pressing Enter in any text
        // field both reach `actionPerformed`.
        searchByNameButton.setActionCommand("SearchAction");  // NOI18N
        searchByNameButton.addActionListener(this);
        searchByHandleButton.setActionCommand("SearchAction");  // NOI18N
        searchByHandleButton.addActionListener(this);
        searchByEmailButton.setActionCommand("SearchAction");  // NOI18N
        searchByEmailButton.addActionListener(this);
        nameField.setActionCommand("SearchAction");  // NOI18N
        nameField.addActionListener(this);
        lastNameField.setActionCommand("SearchAction");  // NOI18N
        lastNameField.addActionListener(this);
        handleField.setActionCommand("SearchAction");  // NOI18N
        handleField.addActionListener(this);
        emailField.setActionCommand("SearchAction");  // NOI18N
        emailField.addActionListener(this);

        resultsTable.addMouseListener(this);
        // Orientation is applied after all child components exist, so it reaches every one of
        // them.
        applyComponentOrientation(owner.getComponentOrientation());
        validate();
        nameField.requestFocus();
    }

    /**
     * Tab 0 maps to mode 0 (name) and tab 1 to mode 1 (handle); any other index becomes mode 2
     * (email). The mode is sent as the query's first parameter.
     */
    public void actionPerformed(final ActionEvent evt) {
        if (evt.getActionCommand() == "SearchAction") {  // NOI18N
            if (tabs.getSelectedIndex() == 0) {
                startSearch(0);
            } else if (tabs.getSelectedIndex() == 1) {
                startSearch(1);
            } else {
                startSearch(2);
            }
        }
    }

    /**
     * Only a double-click reacts; it asks the owning dialog to refresh its buttons.
     */
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && owner != null) {
            owner.refreshButtons();
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }
}
