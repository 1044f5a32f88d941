package app.chat;

import app.contacts.AccessService;
import app.contacts.AlertType;
import app.contacts.ContactNode;
import app.contacts.ContactRequestDialog;
import app.messenger.broadcast.BroadcastRecipientsPanel;
import app.contacts2.ChatContactList;
import app.contacts2.ImClientBase;
import app.model.ContactRecord;

import theme.ColorParser;

import com.uvc.AppContext;
import com.uvc.data.UserAvailabilityData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.printing.PrintHelper;
import com.uvc.services.SpellCheckInstanceInterface;
import com.uvc.services.StatusBarInterface;
import com.uvc.borders.SideBorder;
import com.uvc.styling.StyleUtils;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NetworkUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.SystemUtils;
import com.uvc.utils.TimeZoneUtils;
import com.uvc.utils.UVCLogger;
import com.uvc.ui.ActionFactory;
import com.uvc.widgets.ButtonStripWrapper;
import com.uvc.ui.DialogUtils;
import com.uvc.widgets.InputEditorKit;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.gui.PrintableEditor;
import com.uvc.ui.SearchPanel;
import com.uvc.widgets.StyledScrollPane;
import com.uvc.widgets.UVCFileChooser;
import com.uvc.ui.WarningLabel;
import com.uvc.widgets.controls.ButtonStyle;
import com.uvc.widgets.controls.EmoticonMenu;
import com.uvc.widgets.controls.GradientPanel;
import com.uvc.widgets.controls.StyledButton;
import com.uvc.widgets.dialogs.ChatLineContainer;
import com.uvc.ui.dialog.DialogType;
import com.uvc.widgets.dialogs.FindDialog;
import com.uvc.ui.dialog.ModalDialog;
import com.uvc.widgets.support.DelayTimer;
import com.uvc.widgets.support.WindowRegistry;

import common.UserPreferences;
import core.transfer.TransferProgressPanel;

import protocol.channel.ChatResult;
import messenger.protocol.ChannelRequest;
import crypto.cipher.MessageCipher;
import client.session.ClientSession;
import engine.view.BackgroundScrollPane;
import client.theme.EmoticonTheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public final class ChatLinePanel extends JPanel implements ChatLineContainer, ActionListener, KeyListener, MouseListener, DocumentListener {
   ClientSession pool;
   int userIdCode;
   ContactNode chatTarget;
   UserPreferences userPrefs;
   ChatWindow host;
   AccessService session;
   AppContext application;
   private final ArrayList entries = new ArrayList();
   StyledDocument historyDocument;
   private StyledDocument inputDocument;
   private long lastInputTime;
   private long lastTypingTime = 0L;
   ChatTextRenderer styles;
   UndoManager undoManager = new UndoManager();
   private FindDialog findDialog;
   private boolean active = false;
   private boolean pendingFocus = false;
   private int pendingId;
   private EmoticonTheme emoticonSettings;
   File[] pendingFiles;
   private WindowRegistry fileWindows = new WindowRegistry("FilePostedWindows", false);
   private ContactNode pendingInvite = null;
   private PeerSession fileTransfer;
   private GroupMenuHandler chatSession;
   String savePath;
   private int randomOffset = (new Random()).nextInt(10000);
   private boolean groupChat = false;
   private DelayTimer historyScroll;
   private DelayTimer inputScroll;
   private Timer autoCloseTimer;
   private Timer idleTimer;
   private ArrayList pendingHistory = new ArrayList();
   private int historyId = 0;
   private int historyCursor = 0;
   private final Object historyLock = new Object();
   private Calendar lastServerTime;
   private Calendar lastActivity;
   Calendar lastMessage;
   private BubbleStyle lastSender = null;
   private boolean firstMessage = true;
   private BubbleStyle selfLine;
   private AbstractButton emoticonButton;
   private EmoticonMenu emoticonMenu;
   private JButton closeButton;
   private SpellCheckInstanceInterface spellChecker;
   private static final String forwardPrefix;
   private Date sinceDate = null;
   static final int notifyStyleLevel = 1;
   private String chatNames = "";
   private boolean firstRun = true;
   private String readyStatus;
   private JButton inviteButton;
   private JPanel southPanel;
   private JPanel buttonPanel;
   private JPanel toolbar;
   private JPanel northPanel;
   private JButton historyButton;
   private JLabel iconLabel;
   JScrollPane historyScrollPane;
   JTextPane historyPane;
   private JButton optionsButton;
   private JButton sendButton;
   private JButton sendFileButton;
   private JPanel inputPanel;
   private JScrollPane inputScrollPane;
   JTextPane inputPane;
   private JLabel statusLabel;
   private JPanel statusPanel;
   private JProgressBar progressBar;
   private JPanel typingBar;

   public ChatLinePanel(ChatWindow host, AccessService session, AppContext application) {
      this.readyStatus = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Ready");
      this.host = host;
      this.session = session;
      this.application = application;
      this.pool = (ClientSession)this.application.getGlobalPool();
      this.userPrefs = (UserPreferences)this.application.getUserPreferenceData();
      this.userIdCode = this.pool.getUserIDCode();
      this.buildUi();
      this.historyPane.setEditorKit(new BubbleEditorKit());
      this.inputPane.setEditorKit(new InputEditorKit(25, false));
      Calendar now = Calendar.getInstance();
      this.lastActivity = now;
      this.lastMessage = now;
      this.lastServerTime = now;
      com.uvc.style.ScrollPaneStyler.apply((JScrollPane)this.historyScrollPane, false, false, false, false, (Color)null, 480);
      com.uvc.style.ScrollPaneStyler.apply((JScrollPane)this.inputScrollPane, false, false, false, false, (Color)null, 480);
      this.toolbar.setBorder(new SideBorder(true, false, false, false, (Color)null));
      this.inputPanel.setBorder(new CompoundBorder(new SideBorder(true, false, false, false, (Color)null), BorderFactory.createEmptyBorder(5, 5, 0, 5)));
      this.typingBar.setBorder(BorderFactory.createCompoundBorder(StyleUtils.createPanelBorder(), BorderFactory.createEmptyBorder(3, 6, 3, 3)));
      this.statusPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 3, 2));
      this.closeButton = new StyledButton(ButtonStyle.CLOSE, 0);
      this.closeButton.setText(" x ");
      this.typingBar.add(this.closeButton, "After");
      this.typingBar.setVisible(false);
      this.progressBar.setVisible(false);
      this.emoticonButton = SwingPluggableExtensions.createPopupButton((Action)null, true, (event) -> {
         this.emoticonMenu.populate((JPopupMenu)event.getSource());
      });
      this.emoticonButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Emotions"));
      this.emoticonButton.setIcon(new ImageIcon(this.getClass().getResource("/Icons/SmallSmile.gif")));
      this.toolbar.add(this.emoticonButton, 1);
      this.inviteButton.setAction(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Invite_to_Chat_Group", "AddAction", this));
      this.optionsButton.setAction(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Font/Options", "PreferencesAction", this));
      this.historyButton.setAction(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Chat_History", "HistoryAction", this));
      this.sendFileButton.setAction(ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Send_File", "SendFileAction", this));
      this.inputPane.getDocument().addUndoableEditListener(new UndoListener(this));
      ((PrintableEditor)this.inputPane).setInputMode(true);
      this.closeButton.setActionCommand("CloseButtonAction");
      this.closeButton.addActionListener(this);
      ((WarningLabel)this.iconLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "ChatWarningLabel");
      this.sendButton.setAction(ActionFactory.createIconAction((String)null, (String)null, "SendAction", this));
      this.styles = new ChatTextRenderer(this.historyPane, this.userPrefs);
      this.applyFonts(true);
      this.emoticonSettings = (EmoticonTheme)this.application.getEmoticonTheme();
      this.initStyles(this.historyPane);
      this.historyDocument = this.historyPane.getStyledDocument();
      this.inputDocument = this.inputPane.getStyledDocument();
      this.inputDocument.addDocumentListener(this);
      ((PrintableEditor)this.inputPane).setContext(this.application);
      ((PrintableEditor)this.historyPane).setContext(this.application);
      this.styles.bubbleMode = (this.userPrefs.chatFlags & 16) == 0;
      FileDropListener dropListener = new FileDropListener(this);
      new DropTarget(this.inputPane, dropListener);
      new DropTarget(this.historyPane, dropListener);
      new DropTarget(this, dropListener);
      this.inputPane.addMouseListener(this);
      this.historyScroll = new DelayTimer(300, this.historyPane);
      this.inputScroll = new DelayTimer(300, this.inputPane);
      this.historyPane.addKeyListener(this);
      this.chatSession = new GroupMenuHandler(this);
      this.startIdleTimer();
   }

   public void updateUI() {
      super.updateUI();
      if (this.emoticonMenu != null && this.emoticonMenu.getPopupMenu() != null) {
         SwingUtilities.updateComponentTreeUI(this.emoticonMenu.getPopupMenu());
      }

   }

   public void applyComponentOrientation(ComponentOrientation orientation) {
      super.applyComponentOrientation(orientation);
      if (this.emoticonMenu != null && this.emoticonMenu.getPopupMenu() != null) {
         this.emoticonMenu.getPopupMenu().applyComponentOrientation(orientation);
      }

   }

   public void startChat(int sessionId, int channelId, ChatResult result, ContactNode target, boolean autoClose) {
      this.chatTarget = target;
      this.fileTransfer = new PeerSession(this, this.session.getServerConnection(), this.application);
      this.fileTransfer.setSession(sessionId, channelId, result);
      Calendar from = Calendar.getInstance();
      Calendar to = Calendar.getInstance();
      from.add(5, -14);
      to.add(5, 1);
      this.loadHistory(from.getTime(), to.getTime());
      Calendar now = Calendar.getInstance();
      this.lastActivity = now;
      this.lastMessage = now;
      if (autoClose) {
         this.startAutoCloseTimer();
      }

   }

   private void loadHistory(Date from, Date to) {
      if (this.chatTarget.getUserId() != 0) {
         this.sinceDate = from;
         this.pool.invokeInBackground(new HistoryLoader(this, from, to));
      }
   }

   void markHistoryRead(List messageIds) {
      RemoteProcedureInterface procedure = this.pool.getRemoteProcedure("GV_UserChatLineHistory_910", 9, null);
      procedure.setParamValue(0, (short)5);
      procedure.setParamValue(2, 0);
      procedure.setParamValue(3, this.lastServerTime.getTime(), false);
      procedure.setParamValue(4, (String)null);
      procedure.setParamValue(5, (String)null);
      procedure.setParamValue(6, (short)0);
      procedure.setParamValue(7, (short)1);
      procedure.setParamValue(8, (short)0);
      Iterator iterator = messageIds.iterator();

      while(iterator.hasNext()) {
         Integer messageId = (Integer)iterator.next();
         procedure.setParamValue(1, messageId.intValue());
         procedure.executeSqlNoWait(2);
      }

      procedure.close();
   }

   void refreshLayout(BubbleStyle line, int offset) {
      if (this.userPrefs.emoticonMode <= 0) {
         int fontSize = 0;
         if (this.userPrefs.autoScale) {
            fontSize = line != null && line.secondaryFont != null ? StyleConstants.getFontSize(line.secondaryStyle) + 2 : this.selfLine.secondaryFont.getSize() + 2;
         }

         this.emoticonSettings.replaceEmoticons(this.historyPane, (AttributeSet)null, offset, false, false, fontSize, this.historyScroll);
      }
   }

   public void showFileDialog(ImClientBase client, ContactRecord record) {
      if (this.userPrefs.autoApprove) {
         this.handleEvent(client, 23, record);
      } else {
         ContactRequestDialog dialog = new ContactRequestDialog(DialogUtils.getFrameForComponent(this), false, this.session, client, record);
         this.fileWindows.register(dialog, 0, true);
         dialog.setCloseListener(this.fileWindows);
      }
   }

   public synchronized boolean offerChat(int sessionId, int channelId, ChatResult result, ContactNode target) {
      this.chatTarget = target;
      if (!this.fileTransfer.tryStartSession(sessionId, channelId, result)) {
         return false;
      } else {
         Calendar now = Calendar.getInstance();
         this.lastMessage = now;
         this.lastActivity = now;
         if (this.autoCloseTimer != null) {
            this.autoCloseTimer.restart();
         }

         this.idleTimer.restart();
         synchronized(this.historyLock) {
            this.historyCursor = 0;
         }
         this.pendingHistory.clear();
         return true;
      }
   }

   void setHost(ChatWindow host) {
      this.host = host;
   }

   public ChatWindow getHost() {
      return this.host;
   }

   public void setGroupChat(boolean groupChat) {
      this.groupChat = groupChat;
   }

   /** Rich text: the chat's network carries fonts and colours, so the font options are offered. */
   public void setRichText(boolean richText) {
      this.optionsButton.setVisible(richText);
   }

   public void applyTheme(Properties theme, boolean local) {
      Color background = ColorParser.parse(theme.getProperty("ChatBackgroundColor"));
      int position = NumberUtils.parseInt(theme.getProperty("ChatBackgroundPos"), 0);
      ((BackgroundScrollPane)this.historyScrollPane).setBackgroundImage(NetworkUtils.resolveResource(local, theme.getProperty("ChatBackground"), this.getClass()), position, this.historyPane);
      ((BackgroundScrollPane)this.historyScrollPane).setBackgroundColor(background);
      if (this.emoticonMenu != null) {
         this.emoticonMenu.dispose();
      }

      this.emoticonMenu = new EmoticonMenu(0, this.emoticonSettings.getEmoticons(), this.emoticonSettings.getEmoticons(), this.emoticonSettings.getEmoticons(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Select_Emoticon_Theme"), (event) -> {
         if (event.getPropertyName().equals("ActionEvent")) {
            if (this.emoticonMenu.getSelectedIndex() == -1) {
               this.host.showGeneralPreferences();
            } else {
               this.insertText(this.emoticonSettings.getEmoticon(this.emoticonMenu.getSelectedIndex()));
            }
         }

      });
      if (this.historyScroll != null && this.emoticonSettings.getAnimationDelay() != 0) {
         this.historyScroll.setInitialDelay(this.emoticonSettings.getAnimationDelay());
         this.historyScroll.setDelay(this.emoticonSettings.getAnimationDelay());
         this.historyScroll.restart();
         this.inputScroll.setInitialDelay(this.emoticonSettings.getAnimationDelay());
         this.inputScroll.setDelay(this.emoticonSettings.getAnimationDelay());
         this.inputScroll.restart();
      } else if (this.historyScroll != null && this.emoticonSettings.getAnimationDelay() == 0 && this.historyScroll.isRunning()) {
         this.historyScroll.stop();
         this.inputScroll.stop();
      }

   }

   void applyFonts(boolean initial) {
      this.styles.applyStyles();
      this.selfLine = BubbleStyle.parseStyle(this.userPrefs.chatStyle, true);
      Style style = this.inputPane.addStyle("attrSet", this.styles.messageStyle);
      StyleConstants.setForeground(style, Color.black);
      this.inputPane.select(0, 0);
      this.inputPane.setParagraphAttributes(style, true);
      if (!initial) {
         if (this.spellChecker != null) {
            this.spellChecker.dispose(this.inputPane);
            this.spellChecker = null;
         }

         if ((this.userPrefs.spellFlags & 3) == 0) {
            this.spellChecker = this.application.getSpellCheck().getSpellCheckAsYouTypeInstance(true);
            this.spellChecker.setSpellCheckAsYouTypeComponent(this.inputPane);
         }
      }

      if (this.fileTransfer != null && !initial) {
         this.fileTransfer.sendProfile(this.selfLine);
         BubbleStyle[] lines = this.getLines();

         for(BubbleStyle line : lines) {
            if (this.userPrefs.overrideFont) {
               line.applyTo(this.historyPane, this.selfLine.primaryFont.getSize(), this.selfLine.secondaryFont.getSize(), this.styles.bubbleMode);
            } else {
               line.applyTo(this.historyPane, 0, 0, this.styles.bubbleMode);
            }
         }
      }

   }

   private void initStyles(JTextPane pane) {
      Style defaultStyle = StyleContext.getDefaultStyleContext().getStyle("default");
      Style handleStyle = pane.addStyle("handle", defaultStyle);
      StyleConstants.setFontFamily(handleStyle, "SansSerif");
      StyleConstants.setForeground(handleStyle, new Color(0, 0, 0));
      Style regularStyle = pane.addStyle("regular", defaultStyle);
      StyleConstants.setFontFamily(defaultStyle, "SansSerif");
      StyleConstants.setForeground(defaultStyle, new Color(0, 0, 0));
      if (LocaleUtils.getComponentOrientation().isLeftToRight()) {
         StyleConstants.setLeftIndent(defaultStyle, 30.0F);
         StyleConstants.setLeftIndent(handleStyle, 0.0F);
      } else {
         StyleConstants.setRightIndent(defaultStyle, 30.0F);
         StyleConstants.setRightIndent(handleStyle, 0.0F);
      }

      Style notifyStyle = pane.addStyle("notify", regularStyle);
      StyleConstants.setForeground(notifyStyle, new Color(128, 128, 64));
      if (PopupMenuUtils.isLargeDisplay()) {
         StyleConstants.setFontSize(notifyStyle, 14);
      }

   }

   public void hideChat(boolean focus, boolean keepHistory) {
      if (!this.host.containsChat(this)) {
         if (this.progressBar.isVisible()) {
            this.application.getStatusBar().updateTaskbarProgressBarStatus(0L, 100L, StatusBarInterface.ProgressBarState.NONE);
            this.progressBar.setVisible(false);
         }

         this.host.showChat(this, focus);
         if (this.autoCloseTimer != null) {
            this.autoCloseTimer.stop();
         }

         this.idleTimer.restart();
         if (!keepHistory) {
            this.historyPane.setText("");
         }
      } else {
         this.host.showChat(this, focus);
      }

   }

   void insertText(String text) {
      try {
         this.inputDocument.insertString(this.inputPane.getCaretPosition(), text, this.styles.messageStyle);
      } catch (Throwable ignored) {
         ;
      }

   }

   public void sendNotice(ImClientBase client, String handle) {
      this.chatSession.addTarget(client, handle);
      this.pendingInvite = null;
   }

   public void removeTarget(ImClientBase client, String handle) {
      this.chatSession.removeTarget(client, handle);
   }

   public boolean canSend(ImClientBase client) {
      if (this.groupChat) {
         return false;
      } else {
         return client == null ? this.chatSession.containsConnection((ImClientBase)null) : this.chatSession.containsConnection(client);
      }
   }

   boolean hasPendingFor(ImClientBase client, String handle) {
      return this.chatSession.findTarget(client, handle) != null;
   }

   public PeerSession getTransferManager() {
      return this.fileTransfer;
   }

   ImClientBase getCurrentPeer() {
      return this.chatTarget.getAccount();
   }

   ContactNode getChatTarget() {
      return this.chatTarget;
   }

   String getPeerName(ImClientBase client) {
      if (client != null && client != this.getCurrentPeer()) {
         return this.pendingInvite != null && this.pendingInvite.getAccount() == client ? this.pendingInvite.getHandle() : null;
      } else {
         return this.chatTarget.getHandle();
      }
   }

   public void handleEvent(ImClientBase client, int type, ContactRecord record) {
      switch (type) {
         case 21: {
            boolean atBottom = ((HistoryPane)this.historyPane).isAtBottom();
            this.application.getStatusBar().updateTaskbarProgressBarStatus(0L, 100L, StatusBarInterface.ProgressBarState.INDETERMINATE);
            this.progressBar.setVisible(true);
            if (atBottom) {
               ((HistoryPane)this.historyPane).requestScrollToBottom();
            }
            break;
         }
         case 22:
            this.appendNotice("--- " + record.getTitle() + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Has_rejected_your_file") + " ---", 1, client);
            this.setStatus(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Ready"), false);
            break;
         case 23: {
            String prefix = "--- " + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Receiving_file_from");
            this.appendNotice(prefix + ' ' + record.getTitle() + " - " + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Filename") + ": " + record.getFileName() + " ---", 1, client);
            this.setStatus(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Establishing_file_transfer_connection._Please_wait..."), false);
            this.progressBar.setVisible(true);
            this.application.getStatusBar().updateTaskbarProgressBarStatus(0L, 100L, StatusBarInterface.ProgressBarState.INDETERMINATE);
            if (client instanceof ChatContactList) {
               ((ChatContactList)client).addTransfer(record);
               String command = "UVCApproveFileCommand " + record.getTransferId();
               this.fileTransfer.enqueueMessage(this.chatTarget, command);
            }
            break;
         }
         case 24:
            if (client instanceof ChatContactList) {
               if (this.fileTransfer.isActive()) {
                  StringBuilder builder = new StringBuilder("V1\r");
                  builder.append(this.application.getMyPeerAddress((String)null)).append('\r');
                  builder.append(record.getTransferId()).append('\r');
                  this.fileTransfer.sendRaw(record.getUserCode(), (String)null, builder.toString(), 95, false, true);
               }

               this.appendNotice(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "---_File_transfer_canceled_---") + " " + record.getFileName(), 1, client);
               this.setStatus(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Ready"), false);
               this.application.getStatusBar().updateTaskbarProgressBarStatus(0L, 100L, StatusBarInterface.ProgressBarState.NONE);
               this.progressBar.setVisible(false);
               if (client instanceof ChatContactList) {
                  ((ChatContactList)client).cancelTransfer(record);
               }
            }
            break;
         case 25: {
            this.setStatus(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Transferring..."), false);
            this.progressBar.setVisible(false);
            TransferProgressPanel progressPanel = new TransferProgressPanel(record, true, client, this.application.getStatusBar());
            this.statusPanel.add(progressPanel);
            this.statusPanel.doLayout();
            this.statusPanel.validate();
            break;
         }
         case 26:
            this.setStatus(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Ready"), false);
            if (!record.getTransferInfo().isCanceled()) {
               boolean atBottom = ((HistoryPane)this.historyPane).isAtBottom();
               this.appendAttachment(record.getTransferInfo().getFile());
               if (atBottom) {
                  ((HistoryPane)this.historyPane).scrollToBottomNow();
               }
            }
            break;
         case 27:
            this.appendNotice(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "---_File_transfer_failed_---") + " " + record.getFileName(), 1, client);
            this.setStatus(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Ready"), false);
            this.application.getStatusBar().updateTaskbarProgressBarStatus(0L, 100L, StatusBarInterface.ProgressBarState.NONE);
            this.progressBar.setVisible(false);
            if (client instanceof ChatContactList) {
               if (record.getTransferInfo() != null && record.getTransferInfo().getErrorCode() == 1) {
                  File target = new File(this.userPrefs.getDownloadDirectory(), record.getFileName());
                  this.appendNotice(LocaleUtils.getString("Resources/LocaleInfo", "UnableToSaveFileReadOnlyWarning") + " " + target.getAbsolutePath(), 1, client);
               } else if (this.fileTransfer.p2pStarted) {
                  this.appendNotice(LocaleUtils.getString("Resources/LocaleInfo", "P2PConnectionFailureWarning"), 1, client);
               }
            }
            break;
         default:
            break;
      }

   }

   private void appendAttachment(File file) {
      try {
         MutableAttributeSet attributes = this.historyPane.getInputAttributes();
         attributes.removeAttributes(attributes);
         FileItemButton fileButton = new FileItemButton(this, file, (FileItemButton)null);
         StyleConstants.setComponent(attributes, fileButton);
         this.historyDocument.insertString(this.historyDocument.getLength(), " ", attributes.copyAttributes());
         if (SystemUtils.isWindows() || SystemUtils.isMacOS()) {
            this.historyDocument.insertString(this.historyDocument.getLength(), "  ", this.historyPane.getStyle("regular"));
            FileItemButton folderButton = new FileItemButton(this, file.getParentFile(), fileButton);
            folderButton.setText(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Open_Folder"));
            StyleConstants.setComponent(attributes, folderButton);
            this.historyDocument.insertString(this.historyDocument.getLength(), " ", attributes.copyAttributes());
         }

         this.historyDocument.insertString(this.historyDocument.getLength(), "\n", (AttributeSet)null);
         attributes.removeAttributes(attributes);
      } catch (Throwable ignored) {
         ;
      }

   }

   void sendFiles(ImClientBase client, String handle, File[] files) {
      Random random = new Random();

      for(File file : files) {
         if (!file.isDirectory()) {
            if (client instanceof ChatContactList) {
               this.fileTransfer.sendFile(file, Integer.toString(this.userIdCode + this.randomOffset));
            } else {
               client.sendFile(this.groupChat ? this.getPeerName((ImClientBase)null) : handle, Integer.toString(this.userIdCode + this.randomOffset), file.getAbsolutePath(), (int)file.length());
            }

            this.randomOffset = random.nextInt(10000);
            boolean atBottom = ((HistoryPane)this.historyPane).isAtBottom();
            this.appendAttachment(file);
            if (atBottom) {
               ((HistoryPane)this.historyPane).scrollToBottomNow();
            }
         }
      }

   }

   int countActiveLines() {
      int count = 0;
      synchronized(this.entries) {
         Iterator iterator = this.entries.iterator();

         while(iterator.hasNext()) {
            BubbleStyle line = (BubbleStyle)iterator.next();
            if (line.owner.getUserId() != 0) {
               ++count;
            }
         }

         return count;
      }
   }

   BubbleStyle findOrAddLine(ImClientBase client, String handle, String nickname) {
      BubbleStyle line = this.findLine(0, handle);
      if (line == null) {
         line = new BubbleStyle();
         line.owner = this.session.findOrCreateContact(0, nickname, handle, client);
         if (this.userPrefs.overrideFont) {
            line.applyTo(this.historyPane, this.selfLine.primaryFont.getSize(), this.selfLine.secondaryFont.getSize(), this.styles.bubbleMode);
         } else {
            line.applyTo(this.historyPane, 0, 0, this.styles.bubbleMode);
         }

         this.addLine(line);
      } else if (!line.owner.getNickname().equals(nickname)) {
         line.owner.setNickname(line.owner.getProtocolType(), nickname);
      }

      return line;
   }

   void updateTarget(ContactNode contact) {
      if (contact == null) {
         Iterator iterator = this.entries.iterator();

         while(iterator.hasNext()) {
            BubbleStyle line = (BubbleStyle)iterator.next();
            if (line.owner.getUserId() != 0) {
               ContactNode updated = this.session.findOrCreateContact(line.owner.getUserId(), line.owner.getNickname(), line.owner.getHandle(), this.session.getServerConnection());
               if (updated != null) {
                  line.owner = updated;
               }
            }
         }

         if (this.chatTarget.getUserId() != 0) {
            ContactNode updated = this.session.findOrCreateContact(this.chatTarget.getUserId(), this.chatTarget.getNickname(), this.chatTarget.getHandle(), this.session.getServerConnection());
            if (updated != null) {
               this.chatTarget = updated;
            }
         }

         this.refreshStatusBar(true);
      } else {
         if (this.entries.size() > 0) {
            BubbleStyle line = this.findLine(contact.getUserId(), contact.getHandle());
            if (line != null) {
               if (line.owner != contact) {
                  line.owner = contact;
               }

               this.refreshStatusBar(true);
            }
         } else if (contact.getUserId() == 0) {
            if (contact.getHandle().equals(this.chatTarget.getHandle())) {
               if (this.chatTarget != contact) {
                  this.chatTarget = contact;
               }

               this.refreshStatusBar(true);
            }
         } else if (contact.getUserId() == this.chatTarget.getUserId()) {
            if (this.chatTarget != contact) {
               this.chatTarget = contact;
            }

            this.refreshStatusBar(true);
         }
      }

   }

   public void handleMessageEvent(ImClientBase client, int type, String command, String handle, String name, String text, MutableAttributeSet attributes) {
      switch (type) {
         case 4: {
            BubbleStyle line = this.findOrAddLine(client, handle, name);
            if (this.chatSession.pendingMessages.size() > 0) {
               this.setStatus((String)null, false);
               this.chatSession.sendPending(client, command);
            } else if (this.entries.size() > 0) {
               String notice = name + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Has_Joined_The_Group");
               this.sendLine(line, notice, client, true);
               this.appendNotice(notice, 1, client);
               this.refreshStatusBar(true);
            }
            break;
         }
         case 5:
            this.findLine(0, handle);
            this.leaveLine(0, handle, name, client);
            break;
         case 10: {
            BubbleStyle line = this.findOrAddLine(client, handle, name);
            if (attributes != null) {
               StyleConstants.setFontSize(attributes, StyleConstants.getFontSize(this.styles.messageStyle));
            }

            this.sendLine(line, text, client, true);
            this.appendMessage(line, text, attributes, false, client, false);
            break;
         }
         case 11:
         case 12:
            if (type == 11) {
               this.setStatus(name + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "is_typing_a_message"), true);
               this.lastTypingTime = System.currentTimeMillis();
            } else {
               this.setStatus((String)null, false);
               this.lastTypingTime = 0L;
            }

            if (this.fileTransfer.isActive() && !this.fileTransfer.isSelfPeer()) {
               this.fileTransfer.sendCommand((String)null, name, type == 11 ? 91 : 92, false);
            }
            break;
         case 13:
            this.findOrAddLine(client, handle, name);
            this.refreshStatusBar(true);
            break;
         default:
            break;
      }

   }

   void updateParticipant(ChatMessage message, BubbleStyle line, int userId, String nickname, String handle) {
      line.owner = this.session.findOrCreateContact(userId, nickname, handle, this.session.getServerConnection());
      if (this.userPrefs.overrideFont) {
         line.applyTo(this.historyPane, this.selfLine.primaryFont.getSize(), this.selfLine.secondaryFont.getSize(), this.styles.bubbleMode);
      } else {
         line.applyTo(this.historyPane, 0, 0, this.styles.bubbleMode);
      }

      if (line.owner.getUserId() != this.userIdCode) {
         this.addLine(line);
      }

      if (this.entries.size() > 1 || line.owner.getUserId() == this.userIdCode) {
         String notice = line.owner.getDisplayName() + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Has_Joined_The_Group");
         this.sendLine(line, notice, this.session.getServerConnection(), true);
         this.appendNotice(notice, 1, this.session.getServerConnection());
      }

      this.refreshStatusBar(true);
   }

   void handleFileCancel(ChatMessage message, BubbleStyle line) {
      this.fileTransfer.sendStatus(this.selfLine, message.getMessage().getSrcUserIDCode(), true, false);
      this.fileTransfer.flushOutgoing();
   }

   void handleHistoryReply(ChatMessage message, BubbleStyle line) {
      String body = message.getText();
      // Each entry: id TAB nickname [TAB handle] CR style CR ... CR
      int start = body.indexOf(13) + 1;

      while(true) {
         int idEnd = body.indexOf(9, start);
         if (idEnd == -1) {
            this.refreshStatusBar(true);
            this.fileTransfer.flushOutgoing();
            return;
         }

         int nameEnd = body.indexOf(9, idEnd + 1);
         int lineEnd = body.indexOf(13, start + 1);
         BubbleStyle participant = BubbleStyle.parseStyle(body.substring(lineEnd + 1), false);
         int userId = NumberUtils.parseInt(body.substring(start, idEnd), -1);
         String handle = null;
         String nickname;
         if (nameEnd != -1 && nameEnd <= lineEnd) {
            nickname = body.substring(idEnd + 1, nameEnd);
            handle = body.substring(nameEnd + 1, lineEnd);
         } else {
            nickname = body.substring(idEnd + 1, lineEnd);
         }

         participant.owner = this.session.findOrCreateContact(userId, nickname, handle, this.session.getServerConnection());
         participant.owner.setNickname(participant.owner.getProtocolType(), nickname);
         if (this.userPrefs.overrideFont) {
            participant.applyTo(this.historyPane, this.selfLine.primaryFont.getSize(), this.selfLine.secondaryFont.getSize(), this.styles.bubbleMode);
         } else {
            participant.applyTo(this.historyPane, 0, 0, this.styles.bubbleMode);
         }

         if (participant.owner.getUserId() == this.chatTarget.getUserId()) {
            this.chatTarget.setHandle(participant.owner.getHandle());
         }

         if (participant.owner.getUserId() != this.userIdCode) {
            this.addLine(participant);
         }

         start = body.indexOf(13, body.indexOf(13, lineEnd + 1) + 1) + 1;
      }
   }

   void handleTyping(ChatMessage message, BubbleStyle line) {
      int command = message.getMessage().getCmd();
      String body = message.getText();
      if (message.getMessage().getSrcUserIDCode() != this.userIdCode) {
         String name = body;
         if (body.length() == 0 && line != null) {
            name = line.owner.getDisplayName();
         }

         if (command == 91) {
            this.setStatus(name + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "is_typing_a_message"), true);
            this.lastTypingTime = System.currentTimeMillis();
         } else {
            this.setStatus((String)null, false);
            this.lastTypingTime = 0L;
         }

         this.chatSession.notifyTargets(name, command == 92);
      }

   }

   void appendNotice(String text, int level, ImClientBase client) {
      this.appendMessage((BubbleStyle)null, text, this.historyPane.getStyle("notify"), false, (ImClientBase)null, true);
   }

   void appendMessage(BubbleStyle line, String text, AttributeSet attributes, boolean forceScroll, ImClientBase client, boolean notice) {
      int offset = this.historyDocument.getLength();
      if (!this.host.containsChat(this)) {
         this.hideChat(true, true);
         this.host.showChatMessage(this, AlertType.NEWCHATMESSAGE, this.getChatTarget().getDisplayName(), this.getChatTarget(), text);
      } else if (!this.active) {
         this.host.showChatMessage(this, AlertType.CHATBEEP, "", this.getChatTarget(), null);
      } else {
         this.session.getStatusBar().notifyEvent(AlertType.CHATUPDATE, "", this.getChatTarget(), null, null, null);
      }

      Calendar now = Calendar.getInstance();

      try {
         boolean scroll = false;
         if (forceScroll || ((HistoryPane)this.historyPane).isAtBottom()) {
            scroll = true;
         }

         if (notice && line == null) {
            if (attributes == null) {
               attributes = this.historyPane.getStyle("notify");
            }

            this.historyDocument.setParagraphAttributes(this.historyDocument.getLength(), 0, this.styles.handleParagraphStyle, true);
            this.historyDocument.insertString(this.historyDocument.getLength(), text, attributes);
            this.historyDocument.insertString(this.historyDocument.getLength(), "\n", (AttributeSet)null);
         } else {
            int senderId = this.userIdCode;
            String senderName = this.getCurrentPeer().getDisplayName();
            MutableAttributeSet primaryStyle = this.styles.handleStyle;
            AttributeSet textStyle = this.styles.messageStyle;
            MutableAttributeSet bubbleStyle = this.styles.rightBubbleStyle;
            boolean forwarded = text.startsWith(forwardPrefix);
            if (forwarded) {
               senderId = 0;
               int lineBreak = text.indexOf(10);
               senderName = text.substring(forwardPrefix.length(), lineBreak - 1);
               text = text.substring(lineBreak + 1);
            } else if (line != null) {
               senderId = line.owner.getUserId();
               senderName = line.owner.getDisplayName();
               primaryStyle = line.primaryStyle;
               textStyle = line.secondaryStyle;
               bubbleStyle = line.bubbleStyle;
            }

            if (attributes != null) {
               textStyle = attributes;
            }

            boolean showHeader = (this.userPrefs.chatFlags & 4) > 0 || forwarded || notice || this.firstMessage || this.lastSender != line;
            if (!showHeader && line != null && line.owner.getUserId() != this.userIdCode) {
               showHeader = now.getTimeInMillis() - this.lastActivity.getTimeInMillis() > 60000L;
            } else if (!showHeader) {
               showHeader = now.getTimeInMillis() - this.lastMessage.getTimeInMillis() > 60000L;
            }

            this.styles.insertMessage(showHeader, senderName, text, now.getTime(), false, bubbleStyle, primaryStyle, textStyle, this.historyDocument.getLength());
            if (!forwarded) {
               this.lastSender = line;
            } else {
               this.lastSender = null;
            }

            this.firstMessage = false;
            if (this.pendingHistory.isEmpty()) {
               this.lastServerTime = this.pool.getServerTime();
            }

            Calendar gmtTime = new GregorianCalendar(1970, 1, 1);
            gmtTime.setTime(now.getTime());
            gmtTime.add(12, TimeZoneUtils.getOffsetMinutes("GMT", TimeZone.getDefault().getID(), now));
            String timestamp = gmtTime.get(11) + ":" + gmtTime.get(12) + ":" + gmtTime.get(13);
            // History record: sender, time, kind and text separated by VT, terminated by FF
            if (senderId != 0) {
               this.pendingHistory.add(Integer.toString(senderId, 16) + '\u000b' + timestamp + '\u000b' + "4" + '\u000b' + text + '\f');
            } else {
               this.pendingHistory.add(senderName + '\u000b' + timestamp + '\u000b' + "0" + '\u000b' + text + '\f');
            }
         }

         this.refreshLayout(line, offset);
         if (scroll) {
            ((HistoryPane)this.historyPane).scrollToBottomNow();
         }
      } catch (Throwable error) {
         UVCLogger.logException(error, (String)null, true);
      }

      if (line != null && line.owner.getUserId() != this.userIdCode) {
         this.lastActivity = now;
         this.setStatus((String)null, false);
      } else {
         this.lastMessage = now;
      }

   }

   void sendLine(BubbleStyle line, String text, ImClientBase client, boolean forward) {
      String message;
      if (forward && line != null) {
         message = forwardPrefix + line.owner.getNickname() + ">\n " + text;
      } else {
         message = text;
      }

      if (this.groupChat) {
         if (client != this.getCurrentPeer()) {
            this.getCurrentPeer().sendMessage(this.chatTarget.getHandle(), message, this.styles.messageStyle);
         }
      } else {
         if ((client == null || !(client instanceof ChatContactList)) && this.fileTransfer.isActive()) {
            this.fileTransfer.enqueueMessage(this.chatTarget, message);
         }

         this.chatSession.sendToTargets(message, client);
      }

   }

   String getChatNames() {
      return this.chatNames;
   }

   void refreshStatusBar(boolean updateTitle) {
      StringBuilder builder = new StringBuilder();
      BubbleStyle[] lines = this.getLines();
      boolean someoneAway = false;

      try {
         StringBuilder names = new StringBuilder();
         if (lines.length != 0) {
            int index = 0;

            while(true) {
               BubbleStyle line = lines[index];
               names.append(line.owner.getDisplayName());
               if (!someoneAway) {
                  someoneAway = line.owner.getOnlineStatus() != UserAvailabilityData.OnlineStatus.USERACTIVE;
               }

               ++index;
               if (index == lines.length) {
                  break;
               }

               names.append("; ");
            }
         } else {
            names.append(this.chatTarget.getDisplayName());
            someoneAway = this.chatTarget.getOnlineStatus() != UserAvailabilityData.OnlineStatus.USERACTIVE;
         }

         builder.append(names);
      } catch (Throwable error) {
         UVCLogger.logException(error, (String)null, true);
      }

      this.chatNames = builder.toString();
      if (updateTitle) {
         this.host.renameTab(this, this.chatNames);
      }

      boolean scroll = someoneAway && !this.typingBar.isVisible() && ((HistoryPane)this.historyPane).isAtBottom();
      this.typingBar.setVisible(someoneAway);
      if (scroll) {
         ((HistoryPane)this.historyPane).requestScrollToBottom();
      }

   }

   public BubbleStyle[] getLines() {
      synchronized(this.entries) {
         return (BubbleStyle[])this.entries.toArray(new BubbleStyle[this.entries.size()]);
      }
   }

   void addLine(BubbleStyle line) {
      boolean replaced = false;
      synchronized(this.entries) {
         Iterator iterator = this.entries.iterator();

         while(true) {
            if (!iterator.hasNext()) {
               break;
            }

            BubbleStyle existing = (BubbleStyle)iterator.next();
            if (existing.owner.getUserId() == 0) {
               if (existing.owner.getHandle().equals(line.owner.getHandle())) {
                  iterator.remove();
                  replaced = true;
                  break;
               }
            } else if (existing.owner.getUserId() == line.owner.getUserId()) {
               iterator.remove();
               replaced = true;
               break;
            }
         }
      }

      if (!replaced && this.entries.size() > 0) {
         this.flushHistory();
      }

      synchronized(this.entries) {
         this.entries.add(line);
      }

      this.endBroadcastOrLeave(line.owner.getUserId(), false, false);
   }

   BubbleStyle findLine(int userId, String handle) {
      synchronized(this.entries) {
         Iterator iterator = this.entries.iterator();

         BubbleStyle line;
         do {
            if (!iterator.hasNext()) {
               return null;
            }

            line = (BubbleStyle)iterator.next();
            if (userId == 0) {
               if (handle.equals(line.owner.getHandle())) {
                  return line;
               }
            } else if (line.owner.getUserId() == userId) {
               return line;
            }
         } while(true);
      }
   }

   void leaveLine(int userId, String handle, String name, ImClientBase client) {
      this.flushHistory();
      synchronized(this.entries) {
         Iterator iterator = this.entries.iterator();

         while(iterator.hasNext()) {
            BubbleStyle line = (BubbleStyle)iterator.next();
            if (userId == 0) {
               if (handle.equals(line.owner.getHandle())) {
                  this.entries.remove(line);
                  break;
               }
            } else if (line.owner.getUserId() == userId) {
               this.entries.remove(line);
               break;
            }
         }
      }

      this.refreshStatusBar(true);
      if (this.entries.isEmpty()) {
         this.closeChat(false);
      } else {
         if (userId == 0) {
            if (handle.equals(this.chatTarget.getHandle())) {
               this.chatTarget = ((BubbleStyle)this.entries.get(0)).owner;
            }
         } else {
            ContactNode nativeMember = null;
            synchronized(this.entries) {
               Iterator iterator = this.entries.iterator();

               while(iterator.hasNext()) {
                  BubbleStyle line = (BubbleStyle)iterator.next();
                  if (line.owner.getUserId() != 0) {
                     nativeMember = line.owner;
                     break;
                  }
               }
            }

            if (nativeMember == null) {
               this.closeSession(false);
               this.chatTarget = ((BubbleStyle)this.entries.get(0)).owner;
            } else if (userId == this.chatTarget.getUserId()) {
               this.chatTarget = nativeMember;
            }
         }

         String notice = name + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Has_Left_The_Group");
         this.sendLine((BubbleStyle)null, notice, client, true);
         this.appendNotice(notice, 1, client);
      }

   }

   public void actionPerformed(ActionEvent event) {
      String command = event.getActionCommand();
      if (command == "SendAction") {
         this.sendInput();
      } else if (command == "SaveAction") {
         this.saveChat();
      } else if (command == "SaveAsAction") {
         this.saveChatAs();
      } else if (command == "SendFileAction") {
         this.chooseFilesToSend();
      } else if (command == "CloseAction") {
         this.requestClose();
      } else if (command == "AddAction") {
         this.showAddUserDialog();
      } else if (command == "PreferencesAction") {
         this.host.showAllPreferences();
      } else if (command == "HistoryAction") {
         this.showHistory();
      } else if (command == "UndoAction") {
         this.undo(event);
      } else if (command == "RedoAction") {
         this.onRedo(event);
      } else if (command == "CutAction") {
         this.onCut(event);
      } else if (command == "CopyAction") {
         this.onCopy(event);
      } else if (command == "PasteAction") {
         this.onPaste(event);
      } else if (command == "FindAction") {
         this.onFind(event);
      } else if (command == "BroadcastAction") {
         this.onInvite(event);
      } else if (command == "PrintAction") {
         PrintHelper.print(new PrintHelper(this.historyPane, false));
      } else {
         if (command != "CloseButtonAction") {
            return;
         }

         this.typingBar.setVisible(false);
      }

   }

   private String getRecipientIds() {
      boolean first = true;
      StringBuilder builder = new StringBuilder();
      BubbleStyle[] lines = this.getLines();
      if (lines.length == 0) {
         builder.append(this.chatTarget.getUserId());
      } else {
         for(BubbleStyle line : lines) {
            if (line.owner.getUserId() != 0) {
               if (first) {
                  first = false;
               } else {
                  builder.append(',');
               }

               builder.append(line.owner.getUserId());
            }
         }
      }

      return builder.toString();
   }

   private void onInvite(ActionEvent event) {
      this.openInvite();
   }

   private boolean isInviteAllowed() {
      if (this.session.getBroadcastController() == null) {
         return false;
      } else {
         BroadcastRecipientsPanel panel = (BroadcastRecipientsPanel)this.session.getBroadcastController().getActivePanel();
         return panel != null && panel.isChatLineComponent(this);
      }
   }

   public void openInvite() {
      this.application.startBroadcast(this.getRecipientIds(), this);
   }

   private void endBroadcastOrLeave(int userId, boolean removeRecipient, boolean leave) {
      if (this.session.getBroadcastController() != null) {
         BroadcastRecipientsPanel panel = (BroadcastRecipientsPanel)this.session.getBroadcastController().getActivePanel();
         if (panel != null && panel.isChatLineComponent(this)) {
            if (leave) {
               this.session.getBroadcastController().getActivePanel();
            } else {
               if (removeRecipient) {
                  this.session.removeRecipient(userId);
               }

               this.application.updateBroadcast(this.getRecipientIds());
            }

         }
      }
   }

   void saveChat() {
      if (this.savePath == null) {
         this.saveChatAs();
      } else {
         try {
            FileWriter writer = new FileWriter(this.savePath);
            Throwable primary = null;

            try {
               writer.write(this.historyPane.getText());
            } catch (Throwable error) {
               primary = error;
               throw error;
            } finally {
               if (writer != null) {
                  if (primary != null) {
                     try {
                        writer.close();
                     } catch (Throwable closeError) {
                        primary.addSuppressed(closeError);
                     }
                  } else {
                     writer.close();
                  }
               }

            }
         } catch (Throwable error) {
            UVCLogger.logException(error, "Chatline doSave: ", true);
         }
      }

   }

   void saveChatAs() {
      UVCFileChooser chooser = UVCFileChooser.getInstance(this, false);
      chooser.addActionListener(new FileDialogListener(this, 10));
      chooser.showUVCSaveDialog(this.getRootPane(), true);
   }

   /** Sends files chosen elsewhere as the file dialog of chooseFilesToSend does (FileDialogListener mode 11). */
   public void sendChosenFiles(File[] files) {
      this.pendingFiles = files;
      if (this.sendText("UVCSendFileCommand", false)) {
         this.lastMessage = Calendar.getInstance();
         this.setStatus(LocaleUtils.getString("Resources/Messenger/LocaleInfo",
               "Establishing_file_transfer_connection._Please_wait..."), false);
      }
   }

   public void chooseFilesToSend() {
      UVCFileChooser chooser = UVCFileChooser.getInstance(this, true);
      chooser.setMultiSelectionEnabled(true);
      chooser.addActionListener(new FileDialogListener(this, 11));
      chooser.showUVCOpenDialog(this.getRootPane());
   }

   UndoManager getUndoManager() {
      return this.undoManager;
   }

   void undo(ActionEvent event) {
      try {
         this.undoManager.undo();
      } catch (CannotUndoException error) {
         System.err.println("Unable to undo: " + error);
      }

      this.host.updateUndoRedo();
   }

   private void onRedo(ActionEvent event) {
      try {
         this.undoManager.redo();
      } catch (CannotRedoException error) {
         System.err.println("Unable to redo: " + error);
      }

      this.host.updateUndoRedo();
   }

   private void onFind(ActionEvent event) {
      this.historyPane.requestFocus();
      if (this.findDialog == null) {
         this.findDialog = new FindDialog(this.host, false, this, false);
      }

      this.findDialog.setVisible(true);
   }

   private void handlePopup(MouseEvent event) {
      if (event.isPopupTrigger()) {
         Point point = event.getPoint();
         PopupMenuUtils.showPopup(this.host.getContextMenu(), this.inputPane, point);
      }

   }

   private void onPaste(ActionEvent event) {
      this.inputPane.paste();
   }

   private void onCopy(ActionEvent event) {
      this.inputPane.copy();
   }

   private void onCut(ActionEvent event) {
      this.inputPane.cut();
   }

   void deactivate() {
      this.active = false;
   }

   void focusInput() {
      if (this.firstRun) {
         this.sendButton.setMnemonic(LocaleUtils.getMnemonic("SendMessageAction", ".MNEMONIC"));
         InputMap inputMap = this.inputPane.getInputMap();
         KeyStroke enter = KeyStroke.getKeyStroke(10, 0);
         Object enterAction = inputMap.get(enter);
         if (enterAction != null) {
            inputMap.put(KeyStroke.getKeyStroke(10, 2), enterAction);
         }

         inputMap.put(enter, new Object());
         ActionMap actionMap = this.inputPane.getActionMap();
         AbstractAction nextTab = this.host.getCloseAction();
         inputMap.put(KeyStroke.getKeyStroke(9, 2), nextTab);
         actionMap.put(nextTab, nextTab);
         HashSet traversalKeys = new HashSet(2);
         traversalKeys.add(KeyStroke.getKeyStroke(9, 0));
         this.inputPane.setFocusTraversalKeys(0, traversalKeys);
         if (this.spellChecker == null && (this.userPrefs.spellFlags & 3) == 0) {
            this.spellChecker = this.application.getSpellCheck().getSpellCheckAsYouTypeInstance(true);
            this.spellChecker.setSpellCheckAsYouTypeComponent(this.inputPane);
         }

         this.firstRun = false;
         ((HistoryPane)this.historyPane).requestScrollToBottom();
      }

      if (this.pendingFocus) {
         this.pendingFocus = false;
         if (this.pendingId != 0) {
            this.pool.invokeInBackground(() -> {
               this.markHistoryRead(Arrays.asList(this.pendingId));
            });
         }

         this.session.clearOfflineMessages(this.chatTarget.getUserId());
      }

      this.active = true;
      this.getRootPane().setDefaultButton(this.sendButton);
      this.inputPane.requestFocusInWindow();
   }

   public void removeUpdate(DocumentEvent event) {
      this.onDocumentChanged(event, true);
   }

   public void changedUpdate(DocumentEvent event) {
      this.onDocumentChanged(event, false);
   }

   public void insertUpdate(DocumentEvent event) {
      this.onDocumentChanged(event, false);
   }

   private void onDocumentChanged(DocumentEvent event, boolean removed) {
      if (event.getDocument() == this.inputDocument) {
         if (this.emoticonSettings.isReplacing()) {
            return;
         }

         boolean typingChanged = false;
         if (System.currentTimeMillis() - this.lastInputTime > 5000L && this.inputDocument.getLength() > 0) {
            this.lastInputTime = System.currentTimeMillis();
            typingChanged = true;
         } else if (this.lastInputTime != 0L && this.inputDocument.getLength() == 0) {
            this.lastInputTime = 0L;
            typingChanged = true;
         }

         if (typingChanged) {
            if (this.fileTransfer.isActive() && !this.fileTransfer.isSelfPeer()) {
               this.fileTransfer.sendCommand((String)null, "", this.lastInputTime != 0L ? 91 : 92, false);
            }

            if (this.groupChat) {
               this.getCurrentPeer().sendTyping(this.chatTarget.getHandle(), this.lastInputTime == 0L);
            } else {
               this.chatSession.notifyTargets((String)null, this.lastInputTime == 0L);
            }
         }

         if (this.userPrefs.emoticonMode == 0) {
            this.emoticonSettings.replaceEmoticons(this.inputPane, (AttributeSet)null, event.getOffset(), true, removed, this.userPrefs.autoScale ? this.selfLine.secondaryFont.getSize() : 0, this.inputScroll);
         }
      }

   }

   void showAddUserDialog() {
      (new AddUserDialog(this.host, false, this.session, this, this.application)).showDialog(this.getRootPane(), false);
   }

   boolean hasParticipant(int userId, String handle) {
      ContactNode[] contacts = this.session.getOnlineContacts();
      if (contacts == null) {
         return false;
      } else {
         for(ContactNode contact : contacts) {
            if (userId != 0) {
               if (contact.getUserId() == userId) {
                  return true;
               }
            } else if (contact.getHandle().equals(handle)) {
               return true;
            }
         }

         return false;
      }
   }

   boolean sendText(String text, boolean storeIfOffline) {
      if (this.groupChat) {
         return this.getCurrentPeer().sendMessage(this.chatTarget.getHandle(), text, this.styles.messageStyle);
      } else {
         boolean sent = false;
         boolean peerActive = this.fileTransfer.isActive();
         boolean hasTargets = this.canSend((ImClientBase)null);
         if (peerActive || this.getCurrentPeer() instanceof ChatContactList) {
            if (!peerActive && !this.checkOnline(!storeIfOffline)) {
               if (storeIfOffline && !this.pool.isDisconnected()) {
                  this.storeHistory();
               }

               return false;
            }

            sent = this.fileTransfer.enqueueMessage(this.chatTarget, text);
            if (!hasTargets) {
               return sent;
            }
         }

         if (hasTargets || !(this.getCurrentPeer() instanceof ChatContactList)) {
            if (!hasTargets && !this.checkOnline(true)) {
               return false;
            }

            this.chatSession.send(this.chatTarget, text);
         }

         return sent;
      }
   }

   private boolean checkOnline(boolean warnIfOffline) {
      if (this.getCurrentPeer() instanceof ChatContactList) {
         if (this.pool.isDisconnected()) {
            DialogUtils.showMessage(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "You're_currently_disconnected!"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 2, true);
            return false;
         }
      } else if (!this.getCurrentPeer().isConnected()) {
         DialogUtils.showMessage(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "You're_currently_disconnected!"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 2, true);
         return false;
      }

      if (!this.hasParticipant(this.chatTarget.getUserId(), this.chatTarget.getHandle())) {
         if (warnIfOffline) {
            DialogUtils.showMessage(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "User_isn't_currently_online!"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 2, true);
         }

         return false;
      } else {
         return true;
      }
   }

   synchronized void sendInput() {
      String text = this.inputPane.getText();
      if (text.length() == 0) {
         return;
      }

      if (text.length() > 16000) {
         text = text.substring(0, 16000);
         DialogUtils.showMessage(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ChatTextTooBig"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 2, true);
      }

      this.appendMessage((BubbleStyle)null, text, (AttributeSet)null, true, (ImClientBase)null, false);
      this.sendText(text, true);
      this.lastInputTime = 0L;
      this.inputPane.setText("");
   }

   synchronized boolean addInvitee(ContactNode contact) {
      ImClientBase client = contact.getAccount();
      if (client instanceof ChatContactList) {
         if (!this.fileTransfer.isActive()) {
            this.chatTarget = contact;
         }

         this.lastMessage = Calendar.getInstance();
         return this.fileTransfer.inviteUsers(contact);
      } else {
         if (!this.canSend(client)) {
            if (!this.fileTransfer.isActive()) {
               this.chatTarget = contact;
            } else {
               if (this.pendingInvite != null) {
                  DialogUtils.showMessage(this, contact.getDisplayName() + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "could_not_be_invited_at_this_time."), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 2, true);
                  return false;
               }

               this.pendingInvite = contact;
            }
         }

         return this.chatSession.sendVia(contact);
      }
   }

   void setStatus(String status, boolean temporary) {
      String shown = status;
      if (status == null) {
         shown = this.readyStatus;
      }

      this.statusLabel.setText(shown != null && shown != LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Ready") ? shown : " ");
      if (!temporary && status != null) {
         this.readyStatus = status;
      }

   }

   void showHistory() {
      if (this.userPrefs.isSubscribedUser("GOLD1", true, null, DialogUtils.getWindow(this))) {
         MessageHistoryPanel historyPanel = new MessageHistoryPanel(this.chatTarget.getAccount().getProtocolId(), this.chatTarget.getUserId(), this.chatTarget.getHandle(), this.application);
         ModalDialog dialog = new ModalDialog(this.host, false, historyPanel, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "MessageHistoryDialog.Form.title"), null, DialogType.STANDARD);
         PopupMenuUtils.configureDialog(dialog, true, true);
         dialog.showDialog(this.getRootPane(), false);
      }
   }

   void closeSession(boolean endBroadcast) {
      this.flushHistory();
      if (!endBroadcast) {
         synchronized(this.entries) {
            Iterator iterator = this.entries.iterator();

            while(iterator.hasNext()) {
               BubbleStyle line = (BubbleStyle)iterator.next();
               if (line.owner.getUserId() != 0) {
                  iterator.remove();
               }
            }
         }

         this.refreshStatusBar(true);
      } else {
         this.endBroadcastOrLeave(0, true, true);
      }

      if (this.fileTransfer.isActive() && !this.fileTransfer.isSelfPeer()) {
         this.fileTransfer.sendCommand((String)null, "", 12, false);
      }

      this.fileTransfer.reset();
   }

   private void startAutoCloseTimer() {
      this.autoCloseTimer = new Timer(150000, (event) -> {
         if (!this.host.containsChat(this)) {
            this.closeChat(true);
         }

      });
      this.autoCloseTimer.setRepeats(false);
      this.autoCloseTimer.start();
   }

   private boolean canAutoClose() {
      return !this.isInviteAllowed() && this.fileWindows.getWindows().isEmpty() && !this.fileTransfer.hasActiveTransfers();
   }

   private void startIdleTimer() {
      this.idleTimer = new Timer(5000, (event) -> {
         if (this.fileTransfer.isActive()) {
            long sinceActivity = Calendar.getInstance().getTimeInMillis() - this.lastActivity.getTimeInMillis();
            long sinceMessage = Calendar.getInstance().getTimeInMillis() - this.lastMessage.getTimeInMillis();
            if (!this.canAutoClose() || Math.min(sinceActivity, sinceMessage) <= 600000L) {
               if (this.lastTypingTime != 0L && System.currentTimeMillis() - this.lastTypingTime > 10000L) {
                  this.setStatus((String)null, false);
                  this.lastTypingTime = 0L;
               }
            } else {
               this.closeChat(false);
               UVCLogger.info("Closing chatline after being idle for 10 minutes...");
            }
         }

      });
      this.idleTimer.start();
   }

   private void closeOrHide() {
      if (!this.pool.isFullExitInProgress() && (this.fileTransfer.isSelfPeer() || this.chatSession.hasTargets() || this.entries.size() == 1)) {
         this.startAutoCloseTimer();
         this.active = false;
         this.host.hideChat(this, false);
      } else {
         this.closeChat(true);
      }

   }

   public synchronized void closeChat(boolean dispose) {
      this.closeSession(dispose);
      this.setStatus((String)null, false);
      this.lastTypingTime = 0L;
      this.chatSession.flush();
      if (!this.pool.isFullExitInProgress() && dispose) {
         if (this.session.getBroadcastController() != null) {
            this.session.getBroadcastController().detach(this.host);
         }

         if (this.historyScroll != null && this.historyScroll.isRunning()) {
            this.historyScroll.stop();
         }

         if (this.inputScroll != null && this.inputScroll.isRunning()) {
            this.inputScroll.stop();
         }

         this.idleTimer.stop();
         SwingUtilities.invokeLater(() -> {
            if (this.spellChecker != null) {
               this.spellChecker.dispose(this.inputPane);
               this.spellChecker = null;
            }

         });
         this.host.removeChat(this);
      }

   }

   void requestClose() {
      if (this.session.getBroadcastController() != null) {
         BroadcastRecipientsPanel panel = (BroadcastRecipientsPanel)this.session.getBroadcastController().getActivePanel();
         if (panel != null && panel.isChatLineComponent(this)) {
            DialogUtils.showConfirm(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "There_is_an_active_audio_or_video_broadcast_attached_to_this_chat_line.\nClosing_the_chat_line_will_also_close_your_broadcast._Do_you_still_want_to_continue?"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0, 3, 2, new FileDialogListener(this), true);
            return;
         }
      }

      if (this.lastInputTime != 0L) {
         this.lastInputTime = 0L;
         this.inputPane.setText("");
      }

      this.closeOrHide();
      this.idleTimer.stop();
   }

   public void resetHistory() {
      this.pendingHistory.clear();
      synchronized(this.historyLock) {
         this.historyCursor = 0;
      }
   }

   public void receiveNotice(int messageId, String text) {
      BubbleStyle line = this.findLine(this.chatTarget.getUserId(), (String)null);
      if (line == null) {
         line = new BubbleStyle();
         line.owner = this.chatTarget;
         line.bubbleStyle = this.styles.leftBubbleStyle;
         line.primaryStyle = this.styles.leftFontStyle;
         line.secondaryStyle = this.styles.rightFontStyle;
      }

      this.appendMessage(line, text, (AttributeSet)null, true, (ImClientBase)null, false);
      if (!this.active) {
         this.pendingId = messageId;
         this.pendingFocus = true;
      } else {
         if (messageId != 0) {
            this.pool.invokeInBackground(() -> {
               this.markHistoryRead(Arrays.asList(messageId));
            });
         }

         this.session.clearOfflineMessages(this.chatTarget.getUserId());
         this.pendingFocus = false;
      }

   }

   private void storeHistory() {
      if (!this.pendingHistory.isEmpty()) {
         String combined = "";
         Iterator iterator = this.pendingHistory.iterator();

         while(iterator.hasNext()) {
            String entry = (String)iterator.next();
            combined = combined + entry;
         }

         String history = combined;
         String lastEntry = (String)this.pendingHistory.get(this.pendingHistory.size() - 1);
         int separator = lastEntry.lastIndexOf(11);
         String lastText = separator == -1 ? "" : lastEntry.substring(separator + 1, lastEntry.length() - 1);
         Runnable task = () -> {
            synchronized(this.historyLock) {
               RemoteProcedureInterface procedure = this.pool.getRemoteProcedure("GV_UserChatLineHistory_910", 9, null);
               procedure.setParamValue(0, this.historyCursor == 0 ? (short)0 : (short)1);
               procedure.setParamValue(1, this.historyCursor);
               procedure.setParamValue(2, this.historyId);
               procedure.setParamValue(3, this.lastServerTime.getTime(), false);
               procedure.setParamValue(4, history);
               procedure.setParamValue(5, Integer.toString(this.userIdCode) + ',' + Integer.toString(this.chatTarget.getUserId()));
               procedure.setParamValue(6, (short)0);
               procedure.setParamValue(7, (short)1);
               procedure.setParamValue(8, (short)1);
               if (this.historyCursor == 0) {
                  this.historyCursor = procedure.executeSqlWithPKey();
                  if (this.historyId == 0) {
                     this.historyId = this.historyCursor;
                  }
               } else {
                  procedure.executeSql(2);
               }

               procedure.close();
               ChatContactList.sendMessageVia(new ChannelRequest("", this.userPrefs.myName, this.pool.getUserIDCode(), this.chatTarget.getUserId(), 30, 0, (byte)1, (byte)0, 16896, 16, 0), MessageCipher.encode("V2\r" + this.historyCursor + "\r" + lastText, this.pool.getUserIDCode(), 0, 0), false, this.pool.getConnection());
            }
         };
         if (!this.pool.isFullExitInProgress()) {
            this.application.getThreadPool().invokeInBackground(task);
         } else {
            task.run();
         }

      }
   }

   private void flushHistory() {
      if (!this.pendingHistory.isEmpty() && this.historyCursor == 0) {
         if (!this.chatSession.hasTargets() && !this.fileTransfer.shouldStoreHistory()) {
            this.pendingHistory.clear();
         } else {
            BubbleStyle[] lines = this.getLines();
            String combined = "";
            Iterator iterator = this.pendingHistory.iterator();

            while(iterator.hasNext()) {
               String entry = (String)iterator.next();
               combined = combined + entry;
            }

            this.pendingHistory.clear();
            String history = combined;
            Runnable task = () -> {
               RemoteProcedureInterface procedure = this.pool.getRemoteProcedure("GV_UserChatLineHistory_320", 7, null);
               procedure.setParamValue(0, (short)0);
               procedure.setParamValue(1, 0);
               int historyKey;
               synchronized(this.historyLock) {
                  procedure.setParamValue(2, this.historyId);
                  procedure.setParamValue(3, this.lastServerTime.getTime(), false);
                  procedure.setParamValue(4, history);
                  procedure.setParamValue(5, (short)0);
                  procedure.setParamValue(6, (short)0);
                  historyKey = procedure.executeSqlWithPKey();
                  if (this.historyId == 0) {
                     this.historyId = historyKey;
                  }
               }

               if (historyKey != 0) {
                  procedure.resetRemoteProcedure("GV_Recipients_320", 7, null);
                  procedure.setParamValue(0, (short)0);
                  procedure.setParamValue(1, (short)25);
                  procedure.setParamValue(2, historyKey);
                  String recipients = Integer.toString(this.userIdCode);

                  for(BubbleStyle line : lines) {
                     if (line.owner.getUserId() != 0) {
                        recipients = recipients + ',';
                        recipients = recipients + line.owner.getUserId();
                     }
                  }

                  procedure.setParamValue(3, recipients);
                  procedure.setParamValue(4, ',');
                  procedure.setParamValue(5, (short)0);
                  procedure.setParamValue(6, "");
                  procedure.executeSql(2);

                  for(BubbleStyle line : lines) {
                     if (line.owner.getUserId() == 0) {
                        procedure.setParamValue(3, "");
                        procedure.setParamValue(4, ',');
                        procedure.setParamValue(5, (short)line.owner.getAccount().getProtocolId());
                        procedure.setParamValue(6, line.owner.getHandle());
                        procedure.executeSql(2);
                     }
                  }
               }

               procedure.close();
            };
            if (!this.pool.isFullExitInProgress()) {
               this.application.getThreadPool().invokeInBackground(task);
            } else {
               task.run();
            }

         }
      }
   }

   public void selectRange(int start, int end, boolean backwards) {
      if (backwards) {
         this.historyPane.setCaretPosition(end);
         this.historyPane.moveCaretPosition(start);
      } else {
         this.historyPane.select(start, end);
      }

   }

   public JEditorPane getEditor() {
      return this.historyPane;
   }

   public Document getDocument() {
      return this.historyPane.getDocument();
   }

   public void keyPressed(KeyEvent event) {
   }

   public void keyReleased(KeyEvent event) {
   }

   public void keyTyped(KeyEvent event) {
      if (event.getKeyChar() != '\uffff') {
         this.inputPane.requestFocusInWindow();
         this.inputPane.dispatchEvent(event);
      }

   }

   public void mouseClicked(MouseEvent event) {
   }

   public void mouseEntered(MouseEvent event) {
   }

   public void mouseExited(MouseEvent event) {
   }

   public void mousePressed(MouseEvent event) {
      this.handlePopup(event);
   }

   public void mouseReleased(MouseEvent event) {
      this.handlePopup(event);
   }

   private void buildUi() {
      this.northPanel = new JPanel();
      this.typingBar = new ButtonStripWrapper(false, 0);
      this.iconLabel = new WarningLabel();
      this.historyScrollPane = new BackgroundScrollPane();
      this.historyPane = new HistoryPane(this);
      this.buttonPanel = new JPanel();
      this.toolbar = new GradientPanel(Color.white, new Color(255, 255, 255, 0), 0, 20, false, false);
      this.inviteButton = SwingPluggableExtensions.createButton((Action)null);
      this.sendFileButton = SwingPluggableExtensions.createButton((Action)null);
      this.optionsButton = SwingPluggableExtensions.createButton((Action)null);
      this.historyButton = SwingPluggableExtensions.createButton((Action)null);
      this.southPanel = new SearchPanel();
      this.inputPanel = new SearchPanel(true);
      this.inputScrollPane = new StyledScrollPane();
      this.inputPane = new PrintableEditor();
      this.sendButton = SwingPluggableExtensions.createButton((Action)null);
      this.statusPanel = new GradientPanel(Color.white, new Color(255, 255, 255, 0), 0, 8, false, false);
      this.statusLabel = new WarningLabel();
      this.progressBar = new JProgressBar();
      this.setLayout(new BorderLayout());
      this.northPanel.setLayout(new BorderLayout());
      this.typingBar.setLayout(new BorderLayout());
      this.iconLabel.setIcon(new ImageIcon(this.getClass().getResource("/Icons/Messenger16.png")));
      this.iconLabel.setIconTextGap(6);
      this.typingBar.add(this.iconLabel, "Center");
      this.northPanel.add(this.typingBar, "North");
      this.historyScrollPane.setHorizontalScrollBarPolicy(31);
      this.historyScrollPane.setVerticalScrollBarPolicy(22);
      this.historyScrollPane.setViewportBorder(BorderFactory.createEmptyBorder(1, 4, 1, 1));
      this.historyScrollPane.setPreferredSize(new Dimension(50, 100));
      this.historyPane.setEditable(false);
      this.historyScrollPane.setViewportView(this.historyPane);
      this.northPanel.add(this.historyScrollPane, "Center");
      this.buttonPanel.setLayout(new BorderLayout());
      this.toolbar.setLayout(new FlowLayout(3));
      this.inviteButton.setIcon(new ImageIcon(this.getClass().getResource("/Icons/NewItem.gif")));
      this.toolbar.add(this.inviteButton);
      this.sendFileButton.setIcon(new ImageIcon(this.getClass().getResource("/Icons/SendFile.gif")));
      this.toolbar.add(this.sendFileButton);
      this.optionsButton.setIcon(new ImageIcon(this.getClass().getResource("/Icons/properties.gif")));
      this.toolbar.add(this.optionsButton);
      this.historyButton.setIcon(new ImageIcon(this.getClass().getResource("/Icons/history.gif")));
      this.toolbar.add(this.historyButton);
      this.buttonPanel.add(this.toolbar, "Center");
      this.northPanel.add(this.buttonPanel, "South");
      this.add(this.northPanel, "Center");
      this.southPanel.setLayout(new BorderLayout());
      this.inputPanel.setBackground(new Color(255, 255, 255));
      this.inputPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      this.inputPanel.setPreferredSize(new Dimension(10, 80));
      this.inputPanel.setLayout(new BorderLayout(5, 0));
      this.inputScrollPane.setHorizontalScrollBarPolicy(31);
      this.inputScrollPane.setViewportView(this.inputPane);
      this.inputPanel.add(this.inputScrollPane, "Center");
      this.sendButton.setIcon(new ImageIcon(this.getClass().getResource("/Icons/ChatSendMessage48.png")));
      this.sendButton.setHorizontalTextPosition(0);
      this.sendButton.setRequestFocusEnabled(false);
      this.sendButton.setVerticalTextPosition(3);
      this.inputPanel.add(this.sendButton, "East");
      this.southPanel.add(this.inputPanel, "Center");
      this.statusPanel.setLayout(new BoxLayout(this.statusPanel, 2));
      this.statusLabel.setText(" ");
      this.statusLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 10));
      this.statusPanel.add(this.statusLabel);
      this.progressBar.setIndeterminate(true);
      this.progressBar.setMaximumSize(new Dimension(100, 15));
      this.statusPanel.add(this.progressBar);
      this.southPanel.add(this.statusPanel, "South");
      this.add(this.southPanel, "South");
   }

   static {
      forwardPrefix = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "<Forwarding_Message_For:");
   }
}
