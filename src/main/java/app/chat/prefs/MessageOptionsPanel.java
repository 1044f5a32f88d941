/*
 * Preference page for reading and composing messages, backed by the shared UserPreferences object.
 * The constructor parses the stored font spec, and initializeComponents builds the widgets through
 * createComponents, loads their values from the preferences and removes some remote-store
 * properties. While the page is open, actionPerformed keeps dependent controls enabled or
 * disabled, and chooseFont updates messageFont and fontSizeIndex from a FontDialog callback. doOk
 * reads every widget, compares the results with the stored preferences and, if anything differs,
 * writes all of the fields back and sets the modified flag that isModified reports for page 1.
 */
package app.chat.prefs;

import common.UserPreferences;

import com.uvc.AppContext;
import com.uvc.data.UserInfoData;
import com.uvc.ui.ComboModel;
import com.uvc.ui.SearchPanel;
import com.uvc.ui.SectionHeader;
import com.uvc.ui.StyledCheckBox;
import com.uvc.ui.StyledComboBox;
import com.uvc.widgets.StyledRadioButton;
import com.uvc.ui.StyledSpinner;
import com.uvc.ui.color.ColorButton;
import com.uvc.ui.font.FontDialog;
import com.uvc.ui.icons.IconLoader;
import com.uvc.ui.layout.PanelLayout;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.module.PluggablePanelInterface.IconType;
import com.uvc.services.UserPreferenceDataInterface.StoreType;
import com.uvc.utils.LocaleUtils;

import resources.BundleLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.html.StyleSheet;

public class MessageOptionsPanel
    extends AbstractPreferencePanel
    implements ActionListener
{

    /**
     * Set to true only by doOk. It is never reset, so once a change has been stored it stays
     * reported.
     */
    private boolean modified = false;
    private final boolean readOnly = false;
    private final UserPreferences preferences;
    private final AppContext application;
    /**
     * Backs the auto-complete combo. Index 0 is a "None" entry with user code 0, so combo indices
     * and list positions always line up.
     */
    private final ArrayList recipientUsers = new ArrayList();
    /**
     * Null when the stored font spec could not be parsed. fontSizeIndex is an index into
     * FontDialog's size names and stays 0 in that case.
     */
    private Font messageFont;
    private int fontSizeIndex = 0;
    private final ResourceBundle messengerBundle = BundleLoader.getBundle("Resources/Messenger/LocaleInfo");
    private final ResourceBundle mainBundle = BundleLoader.getBundle("Resources/MainPackage/LocaleInfo");
    // GUI VARIABLES
    private ButtonGroup optionGroup;
    private ButtonGroup viewTypeGroup;
    private JComboBox autoCompleteCombo;
    private JPanel fontPanel;
    private JButton fontButton;
    private JComboBox fontSizeCombo;
    private JLabel fontSizeLabel;
    private JLabel secondsLabel;
    private JLabel autoCompleteLabel;
    private JCheckBox markAsReadCheck;
    private JSpinner markAsReadDelay;
    private JPanel contentPanel;
    private JPanel markAsReadPanel;
    private JPanel fontSizePanel;
    private JPanel optionsPanel;
    private JPanel viewTypePanel;
    private JCheckBox readReceiptCheck;
    private JCheckBox recipientWarningCheck;
    private ColorButton colorButton;
    private JRadioButton richTextRadio;
    private JRadioButton normalTextRadio;
    private SectionHeader messageOptionsHeader;
    private SectionHeader composeHeader;

    public MessageOptionsPanel(AppContext application)
    {
        this.application = application;
        preferences = (UserPreferences) application.getUserPreferenceData();
        messageFont = UserPreferences.parseFont(preferences.messageFontSpec);
        if (messageFont != null)
        {
            fontSizeIndex = FontDialog.findSizeIndex(messageFont.getSize(), null);
        }
    }

    /**
     * Only builds and lays out widgets, without loading values. Rows are ordered by gridy, not by
     * the order of add calls: header 0, font size 2, mark-as-read 4, auto-complete 5, read receipt
     * 8, recipient warning 9, compose header 15, and view type with font buttons on 16.
     * GridBagLayout gives no space to empty rows, so the gaps in gridy add no space.
     */
    private void createComponents()
    {
        // BEGIN GUI INITIALIZATION
        optionGroup = new ButtonGroup();
        viewTypeGroup = new ButtonGroup();
        contentPanel = new SearchPanel();
        optionsPanel = new SearchPanel();
        markAsReadPanel = new SearchPanel();
        markAsReadCheck = new StyledCheckBox();
        markAsReadDelay = new StyledSpinner();
        secondsLabel = new JLabel();
        messageOptionsHeader = new SectionHeader();
        fontSizePanel = new SearchPanel();
        fontSizeLabel = new JLabel();
        fontSizeCombo = new StyledComboBox();
        composeHeader = new SectionHeader();
        fontPanel = new SearchPanel();
        fontButton = new JButton();
        colorButton = new ColorButton();
        viewTypePanel = new SearchPanel();
        richTextRadio = new StyledRadioButton();
        normalTextRadio = new StyledRadioButton();
        autoCompleteLabel = new JLabel();
        autoCompleteCombo = new StyledComboBox();
        readReceiptCheck = new StyledCheckBox();
        recipientWarningCheck = new StyledCheckBox();

        setLayout(new BorderLayout());

        contentPanel.setLayout(new BorderLayout());

        optionsPanel.setLayout(new GridBagLayout());

        markAsReadPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

        markAsReadCheck.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Mark_message_as_read_after"));
        markAsReadPanel.add(markAsReadCheck);

        markAsReadPanel.add(markAsReadDelay);

        secondsLabel.setText(messengerBundle.getString("sec"));
        markAsReadPanel.add(secondsLabel);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 15, 0, 0);
        // Added first but placed in row 4, below the font-size row 2 that is added later.
        optionsPanel.add(markAsReadPanel, gridBagConstraints);

        messageOptionsHeader.setTitle(messengerBundle.getString("Message_Options"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(15, 10, 0, 10);
        optionsPanel.add(messageOptionsHeader, gridBagConstraints);

        fontSizePanel.setLayout(new GridBagLayout());

        fontSizeLabel.setLabelFor(fontSizeCombo);
        fontSizeLabel.setText(messengerBundle.getString("MessageBodyFontSize"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        fontSizePanel.add(fontSizeLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(0, 10, 0, 0);
        fontSizePanel.add(fontSizeCombo, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 20, 0, 10);
        optionsPanel.add(fontSizePanel, gridBagConstraints);

        composeHeader.setTitle(messengerBundle.getString("Compose_Message"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 15;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(15, 10, 0, 10);
        optionsPanel.add(composeHeader, gridBagConstraints);

        fontButton.setText(messengerBundle.getString("Font"));
        fontPanel.add(fontButton);

        colorButton.setText(mainBundle.getString("Text_Color"));
        fontPanel.add(colorButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 16;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(5, 15, 0, 0);
        // Shares row 16 with viewTypePanel, which sits in column 0, so the font and color buttons
        // appear to the right of the radio buttons.
        optionsPanel.add(fontPanel, gridBagConstraints);

        viewTypeGroup.add(richTextRadio);
        // Rich text is the default. initializeComponents switches to normal text when the stored
        // options ask for it.
        richTextRadio.setSelected(true);
        richTextRadio.setText(messengerBundle.getString("Rich_Text"));
        viewTypePanel.add(richTextRadio);

        viewTypeGroup.add(normalTextRadio);
        normalTextRadio.setText(messengerBundle.getString("Normal_Text"));
        viewTypePanel.add(normalTextRadio);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 16;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(5, 15, 0, 0);
        optionsPanel.add(viewTypePanel, gridBagConstraints);

        autoCompleteLabel.setLabelFor(autoCompleteCombo);
        autoCompleteLabel.setText(messengerBundle.getString("AutoCompleteSharedAddressBook"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 20, 0, 0);
        optionsPanel.add(autoCompleteLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        optionsPanel.add(autoCompleteCombo, gridBagConstraints);

        readReceiptCheck.setText(messengerBundle.getString("ReadReceiptRequestDefault"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 20, 0, 0);
        optionsPanel.add(readReceiptCheck, gridBagConstraints);

        recipientWarningCheck.setText(messengerBundle.getString("ShowRecipientNotInAddressBookMessage"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 20, 0, 0);
        optionsPanel.add(recipientWarningCheck, gridBagConstraints);

        contentPanel.add(optionsPanel, BorderLayout.NORTH);

        add(contentPanel, BorderLayout.CENTER);

        // END GUI INITIALIZATION
    }

    /**
     * Calls createComponents first, because every statement below configures widgets that method
     * creates.
     */
    protected void initializeComponents()
    {
        createComponents();

        // CUSTOMIZE GUI
        fontPanel.setLayout(new PanelLayout(3, 5, 5));

        // The spinner starts at 5 seconds with a range of 1 to 999. The start value is replaced
        // only when a stored delay of 0 or more exists.
        SpinnerNumberModel seconds = new SpinnerNumberModel(5, 1, 999, 1);
        markAsReadDelay.setModel(seconds);
        fontSizeCombo.setModel(new ComboModel(BundleLoader.getStringArray("FontSizeText"), true));
        int fontSize = preferences.messageBodyFontSize;
        // A remote-store MessageBodyFontSize property, if present, overrides the preference field
        // and is then deleted. Its value reaches preferences.messageBodyFontSize only if doOk
        // later sees a difference and stores it.
        if (preferences.getUserProperties(StoreType.REMOTESTORE).getProperty(null, "MessageBodyFontSize") != null)
        {
            fontSize = preferences.getUserProperties(StoreType.REMOTESTORE).getIntProperty(null, "MessageBodyFontSize", 0);
            preferences.getUserProperties(StoreType.REMOTESTORE).removeProperty(null, "MessageBodyFontSize");
        }
        fontSizeCombo.setSelectedIndex(fontSize);

        // A negative stored delay means the feature is off. In that case the spinner stays
        // disabled and keeps its default of 5.
        markAsReadCheck.setSelected(preferences.markAsReadDelay >= 0);
        if (preferences.markAsReadDelay >= 0)
            markAsReadDelay.setValue(preferences.markAsReadDelay);
        else
            markAsReadDelay.setEnabled(false);
        markAsReadCheck.setActionCommand("MessageMenuAction");
        markAsReadCheck.addActionListener(this);

        fontButton.setActionCommand("FontAction");
        fontButton.addActionListener(this);
        // Black is the fallback color. It is replaced by the color in the font spec only when that
        // spec also yielded a font.
        colorButton.setColor(Color.black, null);
        if (messageFont != null)
        {
            fontButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Font") + ": " + messageFont.getName() + " " + FontDialog.getSizeNames()[fontSizeIndex]);
            Color color = UserPreferences.parseColor(preferences.messageFontSpec);
            if (color != null)
                colorButton.setColor(color.getRGB());
        }
        else
            fontButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Font"));
        // The low two bits of messageOptions hold the view type. For example, 5 & 3 = 1 selects
        // normal text, while 6 & 3 = 2 leaves rich text selected.
        if ((preferences.messageOptions & 3) == 1)
            normalTextRadio.setSelected(true);
        richTextRadio.setActionCommand("ViewTypeAction");
        richTextRadio.addActionListener(this);
        normalTextRadio.setActionCommand("ViewTypeAction");
        normalTextRadio.addActionListener(this);

        // Brings the font and color buttons in line with the radio selection just made.
        updateFontControls();

        int index = 0;
        // The placeholder has user code 0, matching doOk, which maps index 0 to code 0.
        recipientUsers.add(new UserInfoData(0, 0, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "None")));
        List list = preferences.getUsers(0, true, true);
        for (Iterator it = list.iterator(); it.hasNext();)
        {
            UserInfoData user = (UserInfoData) it.next();
            // Skips the signed-in user. index records where the stored auto-complete user lands.
            // For example, users [self, B, C] with autoCompleteUserCode equal to C's code give
            // [None, B, C] and index 2. If there is no match, index stays 0, which selects None.
            if (user.getUserCode() == application.getGlobalPool().getUserIDCode())
                continue;
            if (user.getUserCode() == preferences.autoCompleteUserCode)
            {
                index = recipientUsers.size();
            }
            recipientUsers.add(user);
        }
        autoCompleteCombo.setModel(new ComboModel(recipientUsers));
        autoCompleteCombo.setSelectedIndex(index);
        // The leftover remote property is deleted without being read. The checkbox comes from the
        // preference field only.
        if (preferences.getUserProperties(StoreType.REMOTESTORE).getProperty(null, "DefaultReadReceipt") != null)
            preferences.getUserProperties(StoreType.REMOTESTORE).removeProperty(null, "DefaultReadReceipt");
        readReceiptCheck.setSelected(preferences.defaultReadReceipt > 0);
        if (preferences.getUserProperties(StoreType.REMOTESTORE).getProperty(null, "NOSHOW_AddRecipient") != null)
            preferences.getUserProperties(StoreType.REMOTESTORE).removeProperty(null, "NOSHOW_AddRecipient");
        // The checkbox means "show the warning", so it is the inverse of hideAddRecipient.
        recipientWarningCheck.setSelected(!preferences.hideAddRecipient);
        // END CUSTOMIZE GUI

        applyComponentOrientation(parentDialog.getComponentOrientation());
        validate();

    }

    public boolean doOk(boolean alreadyApproved)
    {
        // If the page was never built there are no widgets to read, so the preferences are left
        // untouched.
        if (!bInitialized)
            return true;

        // -1 marks the feature as off, matching the test that initializeComponents uses when
        // loading.
        int newDelay = markAsReadCheck.isSelected() ? ((Integer) markAsReadDelay.getValue()).intValue() : -1;
        // Clears only the two view-type bits and keeps the others. For example, options 6 become
        // 4, and 5 if normal text is selected.
        int newOptions = preferences.messageOptions & ~3;
        if (normalTextRadio.isSelected())
            newOptions |= 1;
        int newAutoAddCode = 0;
        // Index 0 is the None entry, so the code stays 0.
        if (autoCompleteCombo.getSelectedIndex() > 0)
            newAutoAddCode = ((UserInfoData) autoCompleteCombo.getSelectedItem()).getUserCode();
        // Holds the value for hideAddRecipient: true when the checkbox is cleared.
        boolean newShowAdd = !recipientWarningCheck.isSelected();
        int newReadReceipt = readReceiptCheck.isSelected() ? 1 : 0;
        int newFontSize = fontSizeCombo.getSelectedIndex();
        // Combines the current font, size index and button color into the same spec format the
        // constructor parses.
        String newFont = UserPreferences.formatFont(messageFont, fontSizeIndex, colorButton.getColor(true));

        // If any one value differs, all seven fields are overwritten together with the widget
        // values.
        if (preferences.markAsReadDelay != newDelay || newOptions != preferences.messageOptions || !newFont.equals(preferences.messageFontSpec) || newAutoAddCode != preferences.autoCompleteUserCode || newShowAdd != preferences.hideAddRecipient || newReadReceipt != preferences.defaultReadReceipt || newFontSize != preferences.messageBodyFontSize)
        {
            modified = true;
            preferences.markAsReadDelay = newDelay;
            preferences.messageFontSpec = newFont;
            preferences.messageOptions = newOptions;
            preferences.autoCompleteUserCode = newAutoAddCode;
            preferences.hideAddRecipient = newShowAdd;
            preferences.defaultReadReceipt = newReadReceipt;
            preferences.messageBodyFontSize = newFontSize;
        }

        return true;
    }

    public String getTitle()
    {
        return messengerBundle.getString("Messenger\\Message_Options");
    }

    public boolean isModified(int pageID)
    {
        // Only page 1 can report changes, and every other page ID returns false.
        if (pageID == 1)
            return modified;
        if (pageID == 2)
            return false;
        return false;
    }

    /**
     * Font and text color apply only to rich text, so both buttons follow the rich-text radio.
     */
    private void updateFontControls()
    {
        fontButton.setEnabled(richTextRadio.isSelected());
        colorButton.setEnabled(richTextRadio.isSelected());
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        final String command = e.getActionCommand();
        // Dispatches on the action commands assigned in initializeComponents.
        if (command == "FontAction")
        {
            chooseFont();
        }
        else if (command == "ViewTypeAction")
        {
            updateFontControls();
        }
        else if (command == "MessageMenuAction")
        {
            // The delay can be edited only while the checkbox is checked.
            markAsReadDelay.setEnabled(markAsReadCheck.isSelected());
        }
    }

    private void chooseFont()
    {
        // A style sheet with base size 18 maps the size index to points. getPointSize expects a
        // 1-based HTML size, hence fontSizeIndex + 1.
        final StyleSheet sheet = new StyleSheet();
        sheet.addRule("BASE_SIZE 18");
        Font startFont = messageFont;
        if (startFont != null)
            startFont = startFont.deriveFont(sheet.getPointSize(fontSizeIndex + 1));
        final FontDialog fontDialog = new FontDialog((JDialog) parentDialog, true, startFont, sheet, 36);
        fontDialog.setOptions(false, null);
        // Runs after the dialog closes. Only an approved choice changes messageFont and
        // fontSizeIndex. The button label is refreshed only for a non-null font, and the color is
        // not touched here.
        final Runnable postAction = () -> {
            if (fontDialog.isApproved())
            {
                messageFont = fontDialog.getSelectedFont();
                fontSizeIndex = fontDialog.getSelectedSizeIndex();
                if (messageFont != null)
                {
                    fontButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Font") + ": " + messageFont.getName() + " " + FontDialog.getSizeNames()[fontSizeIndex]);
                }
            }
        };
        // The results arrive through postAction, so messageFont may change after chooseFont has
        // returned.
        fontDialog.showDialog(this.getRootPane(), postAction, false);
    }

    public ImageIcon getIcon(IconType iconType)
    {
        // Only the large icon type has an image. Other types get null.
        if (iconType == IconType.LARGE)
            return IconLoader.getIcon("SpecialViewMessengerIcon");
        return null;
    }
}
