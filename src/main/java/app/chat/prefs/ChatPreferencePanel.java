/*
 * Provides a Swing preference page for chat appearance (fonts and colors for the handle and the
 * message text, display check boxes) and the folder where received files go. The constructor reads
 * the owner's user preferences and parses the stored chat style into working fonts and colors.
 * initializeComponents builds the layout, wires the buttons and check boxes to actionPerformed,
 * fills the controls from the preferences and draws a sample chat line in a styled text pane. Font
 * dialogs and several check boxes redraw that sample through updatePreview. doOk checks the
 * folder, packs the controls into flag integers and a serialized style string, writes any changes
 * into the shared preferences object and asks the owner to save; isModified then reports which
 * group changed.
 */
package app.chat.prefs;

import common.UserPreferences;

import app.chat.BubbleEditorKit;
import app.chat.BubbleStyle;

import com.uvc.AppContext;
import com.uvc.ui.BrowseListeners;
import com.uvc.ui.MessageDialogs;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.SearchPanel;
import com.uvc.ui.SectionHeader;
import com.uvc.gui.InputTextField;
import com.uvc.ui.font.FontDialog;
import com.uvc.ui.layout.WrapLayout;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.utils.FileUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.SystemUtils;

import resources.BundleLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Preference panel of chat style and file transfer directory options.
 */
public class ChatPreferencePanel extends AbstractPreferencePanel implements ActionListener
{
    /**
     * Text styles registered on previewPane in initializeComponents and retuned on every
     * updatePreview call; they stay null until initializeComponents has run, so updatePreview must
     * not be called before it.
     */
    private Style messageStyle;
    private Style handleStyle;
    private Style timeStyle;
    private Style breakStyle;
    private Style handleParagraphStyle;
    private Style messageParagraphStyle;
    private Style bubbleLeftParagraphStyle;
    
    /**
     * The same object the owner saves, so doOk's assignments become the saved values once
     * owner.savePreferences runs.
     */
    private final UserPreferences preferences; // Reference to prefs that are used by the view
    private final AppContext owner;
    /**
     * Only ever handed to owner.savePreferences; this class does not otherwise read it.
     */
    private boolean reloadOnSave;
    
    /**
     * Set by doOk when any style, flag or file-transfer option differs from the stored value; it
     * is never reset here and is returned by isModified(1).
     */
    private boolean settingsChanged = false;
    /**
     * Set by doOk when the download folder text differs from preferences.directory; it is never
     * reset here and is returned by isModified(2).
     */
    private boolean handleChanged = false;
    
    /**
     * Working copies of the two fonts: seeded from the parsed style, replaced by chooseFont on an
     * approved choice, and read by updatePreview for the sample and by doOk for the style string.
     */
    private Font handleFont;
    private Font chatFont;
    /**
     * Used only to seed fonts and colors; doOk builds a fresh BubbleStyle from the controls
     * instead of changing this one.
     */
    private final BubbleStyle colorScheme; // styles specified in the preferences;
    
    /**
     * Both bundles are loaded when the panel is constructed; all labels below look up their text
     * in one of them.
     */
    private final ResourceBundle messengerBundle = BundleLoader.getBundle("Resources/Messenger/LocaleInfo");
    private final ResourceBundle      mainBundle = BundleLoader.getBundle("Resources/MainPackage/LocaleInfo");
    
    /**
     * Build the preference panel
     *
     * @param owner  The AppContext instance (and owner) of this view.
     * @param reloadOnSave  A flag that is passed on to the owner when changed settings are saved.
     */
    public ChatPreferencePanel(AppContext owner, boolean reloadOnSave)
    {
        super();
        
        this.reloadOnSave = reloadOnSave;
        this.owner = owner;
        // Must be assigned before the style is parsed on the next line, since parsing reads
        // preferences.chatStyle.
        preferences = (UserPreferences)owner.getUserPreferenceData();
        // The primary half of the parsed style belongs to the handle and the secondary half to the
        // message text; initializeComponents and doOk keep the same pairing for colors.
        colorScheme = BubbleStyle.parseStyle(preferences.chatStyle, true);
        handleFont = colorScheme.primaryFont;
        chatFont = colorScheme.secondaryFont;
    }
    
    ///////////
    // Setup //
    ///////////
    
    private void buildLayout() {
        // Creates every component field; nothing else may touch these fields before this runs,
        // which is why initializeComponents calls it first.
        mainPanel = new SearchPanel();
        previewLabel = new JLabel();
        previewPanel = new SearchPanel();
        previewPane = new JTextPane();
        showEmoticons = new com.uvc.ui.CheckBox();
        sameLineHandle = new com.uvc.ui.CheckBox();
        showTimestamp = new com.uvc.ui.CheckBox();
        bottomSpacer = new SearchPanel();
        autoScaleEmoticons = new com.uvc.ui.CheckBox();
        overrideFontSize = new com.uvc.ui.CheckBox();
        handleHeader = new SectionHeader();
        spellCheckEnabled = new com.uvc.ui.CheckBox();
        tabbedChatWindows = new com.uvc.ui.CheckBox();
        chatHeader = new SectionHeader();
        otherChatHeader = new SectionHeader();
        handleFontPanel = new SearchPanel();
        handleFontButton = new JButton();
        handleSpacer = new SearchPanel();
        handleTextColor = new com.uvc.ui.color.ColorButton();
        handleBackgroundColor = new com.uvc.ui.color.ColorButton();
        chatFontPanel = new SearchPanel();
        chatFontButton = new JButton();
        chatSpacer = new SearchPanel();
        chatTextColor = new com.uvc.ui.color.ColorButton();
        chatBackgroundColor = new com.uvc.ui.color.ColorButton();
        fileTransferHeader = new SectionHeader();
        fileTransferPanel = new SearchPanel();
        directoryLabel = new JLabel();
        directoryField = new InputTextField();
        selectDirectoryButton = new JButton();
        autoApproveFileTransfers = new com.uvc.ui.CheckBox();
        playSoundOnMessage = new com.uvc.ui.CheckBox();
        mergeChatLines = new com.uvc.ui.CheckBox();
        disableChatBubbles = new com.uvc.ui.CheckBox();


        //======== this ========
        setLayout(new BorderLayout());

        //======== mainPanel ========
        {
            // Rows of this grid from top to bottom: 0 handle header, 1 handle font row, 3 chat
            // header, 4 chat font row, 6 preview label, 7 preview, 8 other-options header, 9 to 12
            // paired check boxes, 14 and 15 single check boxes, 16 file header, 17 file panel, 18
            // spacer; empty rows take no height.
            mainPanel.setLayout(new GridBagLayout());

            //---- previewLabel ----
            previewLabel.setText(messengerBundle.getString("Preview"));
            mainPanel.add(previewLabel, new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                new Insets(5, 11, 2, 0), 0, 0));

            //======== previewPanel ========
            {
                previewPanel.setBorder(BorderFactory.createEtchedBorder());
                // The small preferred size keeps the sample text from sizing the row; with ipady
                // 35 on its constraints the row asks for 15 + 35 = 50 pixels of height before any
                // extra space is shared out.
                previewPanel.setPreferredSize(new Dimension(15, 15));
                previewPanel.setLayout(new BoxLayout(previewPanel, BoxLayout.Y_AXIS));

                //---- previewPane ----
                previewPane.setEditable(false);
                previewPanel.add(previewPane);
            }
            // Weighty 0.5 here and 0.5 on bottomSpacer split any extra vertical space evenly
            // between the preview and the bottom of the page.
            mainPanel.add(previewPanel, new GridBagConstraints(0, 7, 6, 1, 1.0, 0.5,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 10, 0, 10), 0, 35));

            //---- showEmoticons ----
            showEmoticons.setText(messengerBundle.getString("Show_emoticons"));
            // Check boxes in column 3 with REMAINDER width form the right-hand column of each
            // pair; their partners sit in columns 0 to 2 of the same row.
            mainPanel.add(showEmoticons, new GridBagConstraints(3, 10, GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                new Insets(3, 10, 0, 10), 0, 0));

            //---- sameLineHandle ----
            sameLineHandle.setText(messengerBundle.getString("Show_handle_and_text_on_same_line"));
            mainPanel.add(sameLineHandle, new GridBagConstraints(3, 9, 6, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                new Insets(7, 10, 0, 0), 0, 0));

            //---- showTimestamp ----
            showTimestamp.setText(messengerBundle.getString("Show_timestamp"));
            mainPanel.add(showTimestamp, new GridBagConstraints(0, 10, 3, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                new Insets(3, 20, 0, 0), 0, 0));
            // An empty panel whose only job is to take half of the spare height, keeping the
            // controls above it from drifting apart.
            mainPanel.add(bottomSpacer, new GridBagConstraints(0, 18, GridBagConstraints.REMAINDER, 1, 1.0, 0.5,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

            //---- autoScaleEmoticons ----
            autoScaleEmoticons.setText(messengerBundle.getString("AutoScaleEmoticonToTextSize"));
            mainPanel.add(autoScaleEmoticons, new GridBagConstraints(0, 11, 3, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                new Insets(3, 20, 0, 0), 0, 0));

            //---- overrideFontSize ----
            overrideFontSize.setText(messengerBundle.getString("OverrideFontSizeFromOthers"));
            mainPanel.add(overrideFontSize, new GridBagConstraints(3, 11, GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                new Insets(3, 10, 0, 10), 0, 0));
            handleHeader.setTitle(messengerBundle.getString("Handle_Text"));
            mainPanel.add(handleHeader, new GridBagConstraints(0, 0, GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(15, 10, 0, 10), 0, 0));

            //---- spellCheckEnabled ----
            spellCheckEnabled.setText(messengerBundle.getString("EnableChatAutoSpellCheck"));
            mainPanel.add(spellCheckEnabled, new GridBagConstraints(0, 12, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                new Insets(3, 20, 0, 0), 0, 0));

            //---- tabbedChatWindows ----
            tabbedChatWindows.setText(messengerBundle.getString("Enable_tabbed_chat_windows"));
            mainPanel.add(tabbedChatWindows, new GridBagConstraints(3, 12, GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                new Insets(3, 10, 0, 10), 0, 0));
            chatHeader.setTitle(messengerBundle.getString("Chat_Text"));
            mainPanel.add(chatHeader, new GridBagConstraints(0, 3, GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(15, 10, 0, 10), 0, 0));
            otherChatHeader.setTitle(messengerBundle.getString("Other_Chat_Options"));
            mainPanel.add(otherChatHeader, new GridBagConstraints(0, 8, GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(15, 10, 0, 10), 0, 0));

            //======== handleFontPanel ========
            {

                //---- handleFontButton ----
                handleFontButton.setText(messengerBundle.getString("Font"));
                handleFontPanel.add(handleFontButton);
                handleFontPanel.add(handleSpacer);

                //---- handleTextColor ----
                handleTextColor.setText(mainBundle.getString("Text_Color"));
                handleFontPanel.add(handleTextColor);

                //---- handleBackgroundColor ----
                handleBackgroundColor.setText(mainBundle.getString("Background_Color"));
                handleFontPanel.add(handleBackgroundColor);
            }
            // handleFontPanel and chatFontPanel keep their default layout here;
            // initializeComponents swaps in a WrapLayout so the buttons wrap on narrow dialogs.
            mainPanel.add(handleFontPanel, new GridBagConstraints(0, 1, GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                new Insets(5, 15, 0, 0), 0, 0));

            //======== chatFontPanel ========
            {

                //---- chatFontButton ----
                chatFontButton.setText(messengerBundle.getString("Font"));
                chatFontPanel.add(chatFontButton);
                chatFontPanel.add(chatSpacer);

                //---- chatTextColor ----
                chatTextColor.setText(mainBundle.getString("Text_Color"));
                chatFontPanel.add(chatTextColor);

                //---- chatBackgroundColor ----
                chatBackgroundColor.setText(mainBundle.getString("Background_Color"));
                chatFontPanel.add(chatBackgroundColor);
            }
            mainPanel.add(chatFontPanel, new GridBagConstraints(0, 4, GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                new Insets(5, 15, 0, 0), 0, 0));
            fileTransferHeader.setTitle(messengerBundle.getString("File_Transfer"));
            mainPanel.add(fileTransferHeader, new GridBagConstraints(0, 16, GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(15, 10, 0, 10), 0, 0));

            //======== fileTransferPanel ========
            {
                // A nested grid so the folder field and its browse button line up as one unit
                // under the file transfer header.
                fileTransferPanel.setLayout(new GridBagLayout());

                //---- directoryLabel ----
                directoryLabel.setText(messengerBundle.getString("Put_files_you_receive_from_your_Contacts_in_this_folder:"));
                fileTransferPanel.add(directoryLabel, new GridBagConstraints(0, 12, GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
                    GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));

                //---- directoryField ----
                directoryField.setColumns(15);
                // Weightx 1.0 with horizontal fill lets the folder field take all spare width
                // while the button in column 5 keeps its own size.
                fileTransferPanel.add(directoryField, new GridBagConstraints(0, 13, 5, 1, 1.0, 0.0,
                    GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 0, 0, 0), 0, 0));
                fileTransferPanel.add(selectDirectoryButton, new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(5, 8, 0, 0), 0, 0));

                //---- autoApproveFileTransfers ----
                autoApproveFileTransfers.setText(messengerBundle.getString("AutoApproveChatFileTransfers"));
                fileTransferPanel.add(autoApproveFileTransfers, new GridBagConstraints(0, 15, GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
                    GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                    new Insets(3, 0, 0, 0), 0, 0));
            }
            mainPanel.add(fileTransferPanel, new GridBagConstraints(0, 17, GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(10, 20, 0, 10), 0, 0));

            //---- playSoundOnMessage ----
            playSoundOnMessage.setText(messengerBundle.getString("AlwaysPlaySoundOnNewChatMessages"));
            mainPanel.add(playSoundOnMessage, new GridBagConstraints(0, 15, GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                new Insets(3, 20, 0, 10), 0, 0));

            //---- mergeChatLines ----
            mergeChatLines.setText(messengerBundle.getString("MergeChatLinesWhenPossible"));
            mainPanel.add(mergeChatLines, new GridBagConstraints(0, 14, GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                new Insets(3, 20, 0, 10), 0, 0));

            //---- disableChatBubbles ----
            disableChatBubbles.setText(messengerBundle.getString("DisableChatBubbles"));
            // Shares row 9 with sameLineHandle; updatePreview enables that check box only while
            // this one is selected.
            mainPanel.add(disableChatBubbles, new GridBagConstraints(0, 9, 3, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                new Insets(7, 20, 0, 0), 0, 0));
        }
        add(mainPanel, BorderLayout.CENTER);

    }

    /**
     * All component fields are assigned only in buildLayout and stay null until
     * initializeComponents calls it.
     */
    private JPanel mainPanel;
    private JCheckBox showEmoticons;
    private JCheckBox sameLineHandle;
    private JCheckBox showTimestamp;
    
    private JButton chatFontButton;
    private JButton handleFontButton;
    private com.uvc.ui.color.ColorButton chatTextColor;
    private com.uvc.ui.color.ColorButton chatBackgroundColor;
    private com.uvc.ui.color.ColorButton handleTextColor;
    private com.uvc.ui.color.ColorButton handleBackgroundColor;
    private JPanel handleFontPanel;
    private JPanel chatFontPanel;
    private JLabel previewLabel;
    private JPanel previewPanel;
    private JTextPane previewPane;
    private JCheckBox autoScaleEmoticons;
    private JPanel bottomSpacer;
    private JPanel handleSpacer;
    private JPanel chatSpacer;
    
    private SectionHeader chatHeader;
    private SectionHeader otherChatHeader;
    private SectionHeader handleHeader;
    private JCheckBox disableChatBubbles;
    
    private JCheckBox overrideFontSize;
    private JPanel fileTransferPanel;
    private JLabel directoryLabel;
    private JTextField directoryField;
    private JButton selectDirectoryButton;
    private SectionHeader fileTransferHeader;
    private JCheckBox autoApproveFileTransfers;
    private JCheckBox mergeChatLines;
    private JCheckBox spellCheckEnabled;
    private JCheckBox playSoundOnMessage;
    private JCheckBox tabbedChatWindows;

    @Override
    public void actionPerformed(ActionEvent e) {
        // Routes each command string set in initializeComponents to its handler;
        // "BackgroundAction" and "ApdateAction" both just redraw the sample, and an unknown
        // command does nothing.
        String action = e.getActionCommand();

        if (action == "SelectAction") {
            selectDirectory(e);
        } else if (action == "BackgroundAction") {
            updatePreview();
        } else if (action == "FontAction") {
            chooseFont(false);
        } else if (action == "HandleFontAction") {
            chooseFont(true);
        } else if (action == "ApdateAction") {
            updatePreview();
        }
    }

    ////////////////////
    // Event Handling //
    ////////////////////
    
    private void chooseFont(boolean handle) {
        // The flag picks which working font seeds the dialog, so the dialog opens on the font the
        // user is changing; parentDialog comes from the superclass and is cast to JDialog here.
        FontDialog fontDialog = new FontDialog((JDialog)parentDialog, true, handle? handleFont: chatFont, null, 36);
        fontDialog.setOptions(false, null);
        // Applied once the dialog closes; only an approved choice replaces the font
        Runnable r = () -> {
            if (fontDialog.isApproved()) {
                if (handle) {
                    handleFont = fontDialog.getSelectedFont();
                } else {
                    chatFont = fontDialog.getSelectedFont();
                }
                updatePreview();
            }
        };
        // The runnable is handed to showDialog rather than run here; updatePreview inside it also
        // refreshes the font button captions with the new name and size.
        fontDialog.showDialog(getRootPane(), r, false);
    }
    
    /**
     * Returns false to keep the user on the page when the download folder fails its check, and
     * true otherwise; nothing is written to the preferences before that check passes.
     */
    public boolean doOk(boolean stopping) {
        // bInitialized comes from the superclass; when the page was never built its controls are
        // null, so there is nothing to read or save.
        if (!bInitialized) {
            return true;
        }
        
        String newDirectory = directoryField.getText();
        File dir = new File(newDirectory);
        
        // The folder must already exist and pass FileUtils.isWritable; on failure focus moves to
        // the field and an error message is shown before returning false.
        if (!dir.exists() || !FileUtils.isWritable(dir)) {
            directoryField.requestFocusInWindow();
            MessageDialogs.showMessage(parentDialog, LocaleUtils.getString("Resources/LocaleInfo", "UnableToSaveFileReadOnlyWarning"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, true);
            return false;
        }
        
        // Only two modes are written: 0 when emoticons are shown and 1 when not;
        // initializeComponents ticks the box only for 0, so any other stored value reads as
        // unticked and is saved back as 1.
        int emoticonMode = showEmoticons.isSelected()? 0 : 1;
        // Bits: 1 timestamp, 2 handle on same line, 4 set when merging is off, 8 set when sound is
        // off, 16 bubbles disabled; for example timestamp on, same line off, merge on, sound off
        // and bubbles disabled give 1 | 8 | 16 = 25.
        int personalityFlags = (showTimestamp.isSelected()? 1 : 0) | (sameLineHandle.isSelected()? 2 : 0)
                | (!mergeChatLines.isSelected()? 4 : 0) | (!playSoundOnMessage.isSelected()? 8 : 0)
                | (disableChatBubbles.isSelected()? 16 : 0);
        boolean autoScalEmotic = autoScaleEmoticons.isSelected();
        boolean overrideFonts = overrideFontSize.isSelected();
        
        // Masking with 0xfd clears bit value 2 and keeps the other seven low bits; for example a
        // stored 7 becomes 5, and an unticked box sets it back to 7, so a set bit means spell
        // check is off.
        int spellFlags = preferences.spellFlags & 0xfd;
        if (!spellCheckEnabled.isSelected()) {
            spellFlags |= 2;
        }
        // Masking with 0xfe clears bit value 1 and keeps the other seven low bits; a stored 3
        // becomes 2, and a ticked box restores 3.
        int neededTabFlag = preferences.tabFlags & 0xfe;
        if (tabbedChatWindows.isSelected()) {
            neededTabFlag |= 1;
        }
        
        // Serialized with the same primary-is-handle pairing the constructor parsed, so an
        // untouched page yields a string that can be compared directly with preferences.chatStyle.
        String newStyleName = new BubbleStyle(handleBackgroundColor.getColor(false), handleTextColor.getColor(false), handleFont, chatBackgroundColor.getColor(false), chatTextColor.getColor(false), chatFont).serialize(true);
        
        // A folder change alone only updates the preferences object and sets handleChanged;
        // savePreferences is called only inside the block below.
        if (newDirectory != null   && !newDirectory.equals(preferences.directory)) {
            handleChanged = true;
            preferences.directory = newDirectory;
        }
        
        boolean newAutoApprove = autoApproveFileTransfers.isSelected();
        
        // Every field is rewritten together when any one differs, so a single changed check box
        // saves the whole group and sets settingsChanged.
        if (!newStyleName.equals(preferences.chatStyle)        || emoticonMode != preferences.emoticonMode
                || personalityFlags != preferences.chatFlags   || autoScalEmotic != preferences.autoScale
                || overrideFonts != preferences.overrideFont   || spellFlags != preferences.spellFlags
                || neededTabFlag != preferences.tabFlags       || newAutoApprove != preferences.autoApprove) {
            settingsChanged = true;
            preferences.chatStyle = newStyleName;
            preferences.emoticonMode = emoticonMode;
            preferences.chatFlags = personalityFlags;
            preferences.autoScale = autoScalEmotic;
            preferences.overrideFont = overrideFonts;
            preferences.spellFlags = spellFlags;
            preferences.tabFlags = neededTabFlag;
            preferences.autoApprove = newAutoApprove;
            
            // The owner decides what saving involves; reloadOnSave is passed through unchanged.
            owner.savePreferences(reloadOnSave);
        }
        
        // Reached both when something was saved and when nothing changed.
        return true;
    }
    
    //////////////////////////////
    // Preference Panel Members //
    //////////////////////////////
    
    public String getTitle() {
        // The page title is read from the messenger bundle under this exact key, backslash
        // included.
        return messengerBundle.getString("Messenger\\Chat_Text");
    }
    
    /**
     * Order matters: components are built first, then wired and filled from the preferences, then
     * the orientation is copied and only then is the sample drawn.
     */
    protected void initializeComponents() {
        buildLayout();
        
        // Replaces the default layout left by buildLayout on both font rows so their buttons wrap
        // with gaps of 5 pixels.
        handleFontPanel.setLayout(new WrapLayout(3, 5, 5));
        chatFontPanel.setLayout(new WrapLayout(3, 5, 5));
        
        // The preview pane draws through BubbleEditorKit, which is what renders the bubble
        // paragraphs set up in updatePreview.
        previewPane.setEditorKit(new BubbleEditorKit());
        
        // The browse button's caption comes from a different bundle than the other labels, looked
        // up through LocaleUtils.
        selectDirectoryButton.setText(LocaleUtils.getString("Resources/LocaleInfo", "Select_Directory"));
        selectDirectoryButton.setActionCommand("SelectAction");
        selectDirectoryButton.addActionListener(this);
        
        chatFontButton.setActionCommand("FontAction");
        chatFontButton.addActionListener(this);
        handleFontButton.setActionCommand("HandleFontAction");
        handleFontButton.addActionListener(this);
        
        // Only the timestamp, same-line and bubble check boxes redraw the sample on click; the
        // other check boxes affect only what doOk saves.
        showTimestamp.setActionCommand("ApdateAction");
        showTimestamp.addActionListener(this);
        sameLineHandle.setActionCommand("ApdateAction");
        sameLineHandle.addActionListener(this);
        
        disableChatBubbles.setActionCommand("ApdateAction");
        disableChatBubbles.addActionListener(this);
        
        // Each color button gets a first color and this panel passed to init; the colors from the
        // parsed style are applied right after.
        chatBackgroundColor.init(Color.white, this);
        handleBackgroundColor.init(Color.black, this);
        chatTextColor.init(Color.white, this);
        handleTextColor.init(Color.black, this);
        
        // Chat colors come from the secondary half and handle colors from the primary half,
        // matching the order doOk uses when serializing.
        chatBackgroundColor.setColor(colorScheme.secondaryBackground.getRGB());
        handleBackgroundColor.setColor(colorScheme.primaryBackground.getRGB());
        chatTextColor.setColor(colorScheme.secondaryForeground.getRGB());
        handleTextColor.setColor(colorScheme.primaryForeground.getRGB());
        
        // Each check box reads back the bit doOk writes; boxes for bits 4 and 8 are ticked when
        // the bit is clear, since those bits record the option being off.
        showEmoticons.setSelected(preferences.emoticonMode == 0);
        showTimestamp.setSelected((preferences.chatFlags & 1) > 0);
        sameLineHandle.setSelected((preferences.chatFlags & 2) > 0);
        // For example stored chatFlags of 25 tick timestamp, merge and disable bubbles and leave
        // same line and sound unticked.
        mergeChatLines.setSelected((preferences.chatFlags & 4) == 0);
        playSoundOnMessage.setSelected((preferences.chatFlags & 8) == 0);
        disableChatBubbles.setSelected((preferences.chatFlags & 0x10) > 0);
        autoScaleEmoticons.setSelected(preferences.autoScale);
        overrideFontSize.setSelected(preferences.overrideFont);
        
        // Styles are registered on the pane with no parent so each carries only the attributes
        // updatePreview sets on it.
        messageStyle = previewPane.addStyle("attrSet", null);
        handleStyle = previewPane.addStyle("handleattrSet", null);
        timeStyle  = previewPane.addStyle("timeattrSet", null);
        handleParagraphStyle = previewPane.addStyle("handleParagraphattrSet", null);
        messageParagraphStyle = previewPane.addStyle("messageParagraphattrSet", null);
        bubbleLeftParagraphStyle = previewPane.addStyle("bubbleLeftParagraphStyle", null);
        // Fixed look for the bubble paragraph: left aligned, indented 15 points, with 7 points
        // above and below; only its background is changed later.
        StyleConstants.setAlignment(bubbleLeftParagraphStyle, StyleConstants.ALIGN_LEFT);
        StyleConstants.setLeftIndent(bubbleLeftParagraphStyle, 15.0F);
        StyleConstants.setSpaceAbove(bubbleLeftParagraphStyle, 7.0F);
        StyleConstants.setSpaceBelow(bubbleLeftParagraphStyle, 7.0F);
        breakStyle = previewPane.addStyle("br", null);
        
        // A set bit value 2 means spell check is off, so the box is ticked only when that bit is
        // clear.
        spellCheckEnabled.setSelected((preferences.spellFlags & 2) == 0);
        tabbedChatWindows.setSelected((preferences.tabFlags & 1) > 0);
        directoryField.setText(preferences.directory);
        // When SystemUtils.isRestricted is true the whole file transfer section is hidden, though
        // its controls are still filled in.
        if (SystemUtils.isRestricted) {
            fileTransferHeader.setVisible(false);
            fileTransferPanel.setVisible(false);
        }
        autoApproveFileTransfers.setSelected(preferences.autoApprove);
        
        // Copied before updatePreview runs, because updatePreview reads the panel's orientation to
        // choose between left and right indents.
        applyComponentOrientation(parentDialog.getComponentOrientation());
        
        // Draws the first sample only after styles, fonts and colors are in place; validate then
        // lays out the filled-in components.
        updatePreview();
        validate();
    }
    
    private void selectDirectory(ActionEvent e) {
        // The chooser starts from the folder currently typed in the field and is given a browse
        // listener built from directoryField; the dialog's root pane is passed as well.
        SwingPluggableExtensions.showDirectoryChooser(directoryField.getText(), parentDialog, LocaleUtils.getString("Resources/LocaleInfo", "Select"), null, BrowseListeners.getTextFieldBrowseListener(directoryField), ((JDialog)parentDialog).getRootPane());
    }
    
    private void updatePreview() {
        // The same-line option is enabled only while bubbles are disabled, since the bubble branch
        // below always puts the handle and message on one line.
        sameLineHandle.setEnabled(disableChatBubbles.isSelected());
        // Button captions show the font name and size; for example a 12-point font named Dialog
        // shows the localized word, a colon, then "Dialog 12".
        chatFontButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Font") + ": " + chatFont.getName() + " " + chatFont.getSize());
        handleFontButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Font") + ": " + handleFont.getName() + " " + handleFont.getSize());
        
        // Update the Style
        StyleConstants.setFontFamily(handleStyle, handleFont.getFamily());
        StyleConstants.setBold(handleStyle, handleFont.isBold());
        StyleConstants.setItalic(handleStyle, handleFont.isItalic());
        // On a large display sizes are scaled by 1.5 and truncated: 12 becomes 18, 13 becomes 19.
        StyleConstants.setFontSize(handleStyle, PopupMenuUtils.isLargeDisplay()? (int)(handleFont.getSize() * 1.5f): handleFont.getSize());
        // White is treated as no background, so the attribute is removed and the pane's own
        // background shows through.
        if (!Color.white.equals(handleBackgroundColor.getColor(false))) {
            StyleConstants.setBackground(handleStyle, handleBackgroundColor.getColor(false));
        } else {
            handleStyle.removeAttribute(StyleConstants.Background);
        }
        StyleConstants.setForeground(handleStyle, handleTextColor.getColor(false));
        // The handle paragraph size is fixed at 14; the timestamp uses 14 on large displays and 9
        // otherwise.
        StyleConstants.setFontSize(handleParagraphStyle, 14);
        StyleConstants.setFontSize(timeStyle, PopupMenuUtils.isLargeDisplay()? 14: 9);
        
        // Update indentation
        if (getComponentOrientation().isLeftToRight()) {
            // The handle paragraph starts at the edge while the message paragraph is set in by 30
            // points; for right-to-left layouts only the right indents are set.
            StyleConstants.setLeftIndent(handleParagraphStyle, 0.0f);
            StyleConstants.setLeftIndent(messageParagraphStyle, 30.0f);
        } else {
            StyleConstants.setRightIndent(handleParagraphStyle, 0.0f);
            StyleConstants.setRightIndent(messageParagraphStyle, 30.0f);
        }
        
        StyleConstants.setFontFamily(messageStyle, chatFont.getFamily());
        StyleConstants.setBold(messageStyle, chatFont.isBold());
        StyleConstants.setItalic(messageStyle, chatFont.isItalic());
        StyleConstants.setFontSize(messageStyle, PopupMenuUtils.isLargeDisplay()? (int)(chatFont.getSize() * 1.5f): chatFont.getSize());
        // A text background is set only without bubbles and only for a non-white color; in that
        // case the bubble paragraph gets the same color.
        if (disableChatBubbles.isSelected() && !Color.white.equals(chatBackgroundColor.getColor(false))) {
            StyleConstants.setBackground(messageStyle, chatBackgroundColor.getColor(false));
            StyleConstants.setBackground(bubbleLeftParagraphStyle, chatBackgroundColor.getColor(false));
        } else {
            messageStyle.removeAttribute(StyleConstants.Background);
            // With bubbles on, or with a white chat background, the message text itself has no
            // background; the bubble fill is the chat background, or, when that is white,
            // BubbleStyle.adjustColor applied to the text color.
            StyleConstants.setBackground(bubbleLeftParagraphStyle, Color.white.equals(chatBackgroundColor.getColor(false))? BubbleStyle.adjustColor(chatTextColor.getColor(true)): chatBackgroundColor.getColor(false));
        }
        StyleConstants.setForeground(messageStyle, chatTextColor.getColor(false));
        
        // The sample always uses the user's own name, falling back to a localized placeholder when
        // myName is null.
        StyledDocument doc = previewPane.getStyledDocument();
        String handle = preferences.myName;
        if (handle == null) {
            handle = messengerBundle.getString("My_Handle");
        }
        
        try {
            // The whole sample is rebuilt from an empty document on every call, so repeated calls
            // never stack text.
            doc.remove(0, doc.getLength());
            if (disableChatBubbles.isSelected()) {
                // A zero-length range at the end applies the paragraph style to the paragraph
                // being started; the bubble or plain handle style is chosen by the same check box
                // as below.
                doc.setParagraphAttributes(doc.getLength(), 0, handleParagraphStyle, true);
            } else {
                doc.setParagraphAttributes(doc.getLength(), 0, bubbleLeftParagraphStyle, true);
            }
            if (showTimestamp.isSelected()) {
                // A fixed sample time drawn in timeStyle, shown only when the timestamp box is
                // ticked.
                doc.insertString(doc.getLength(), "11:35 ", timeStyle);
            }
            
            doc.insertString(doc.getLength(), handle, handleStyle);
            // Without bubbles the handle is followed by a colon and, unless same-line is ticked, a
            // newline whose new paragraph takes messageParagraphStyle's 30-point indent.
            if (disableChatBubbles.isSelected()) {
                doc.insertString(doc.getLength(), ": ", handleStyle);
                if (!sameLineHandle.isSelected()) {
                    doc.insertString(doc.getLength(), "\n", null);
                    doc.setParagraphAttributes(doc.getLength(), 0, messageParagraphStyle, true);
                }
            } else {
                // With bubbles a single space in breakStyle separates the handle from the message
                // within the same bubble paragraph.
                doc.insertString(doc.getLength(), " ", breakStyle);
            }
            // The sample message always ends the document, in messageStyle with the chat font and
            // colors set above.
            doc.insertString(doc.getLength(), messengerBundle.getString("Test_Message"), messageStyle);
        } catch (Throwable ble) {
            // the preview is best effort only
        }
    }
    
    /**
     * Type 1 reports style and option changes, type 2 reports a folder change, and any other value
     * returns false; both flags stay set once doOk has set them.
     */
    public boolean isModified(int type) {
        if (type == 1) {
            return settingsChanged;
        } else if (type == 2) {
            return handleChanged;
        } else {
            return false;
        }
    }
    
}
