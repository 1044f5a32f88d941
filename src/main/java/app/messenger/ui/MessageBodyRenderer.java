/*
 * Fills a message view: the sender chip and avatar, the To, Cc and Bcc chip fields, and the body
 * in a Swing editor, plus a small cache of quoted-history entries. showMessage sets viewMode and
 * currentMessage, lets updateEditorFlags decide whether content is restricted, then picks a path
 * by message kind and MIME type. HTML bodies, and RTF bodies in editable editors, pass through
 * renderBody, which adds reply or forward quoting, a history marker or an empty header block. Each
 * history marker queues a MessageHistoryNode in secondaryContent; onHistoryLinkClick, removeEntry
 * and reset use that list under a lock on it. recentlyViewed is static, so every instance shares
 * it.
 */
package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.mail.MessageContent;
import com.uvc.data.MessageRecipientData;
import com.uvc.gui.EditableTextPane;
import com.uvc.gui.PrintableEditor;
import com.uvc.gui.TextCleaner;
import com.uvc.gui.html.HtmlUtils;
import com.uvc.gui.html.ImageView;
import com.uvc.ui.layout.OverlayLayout;
import com.uvc.ui.images.ImageSizer;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.UVCLogger;
import resources.BundleLoader;
import quote.MessageQuoter;
import shared.RecipientField;
import core.attachments.MessageAttachment;

import java.awt.Color;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneLayout;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

public final class MessageBodyRenderer {
   final MailboxController controller;
   final PrintableEditor editor;
   final AppContext session;
   private final MessageHtmlEditorKit editorKit;
   private final JScrollPane scrollPane;
   private final JComponent overlayComponent;
   private final JLabel senderImage;
   private final JButton alwaysLoadButton;
   private final RecipientField senderPanel, topPanel, centerPanel, bottomPanel;
   /**
    * originalText is the read-only body before the history marker and header block are added;
    * rawText is the body string last read from the message.
    */
   private String originalText = null, rawText = null;
   /**
    * Gray Dialog style, set up in the constructor, that showMessage uses for the inserted header
    * text.
    */
   private final MutableAttributeSet simpleStyle =
         StyleContext.getDefaultStyleContext().addStyle(
               "MessengerPanelDefaultStyle", null);
   /**
    * History cache, capped at 10 entries by findOrCreateEntry, which drops the oldest. It is also
    * the lock object for every access to the cache.
    */
   private final ArrayList<MessageHistoryNode> secondaryContent = new ArrayList<>(11);
   /**
    * Set by showMessage and cleared by reset and clearEntries; insertImages passes it to the
    * request handler.
    */
   MessageData currentMessage = null;
   /**
    * updateEditorFlags reads this field, so showMessage stores it before calling that method.
    * Value 1 turns on fullView for read-only editors and always restricts content.
    */
   int viewMode;
   private final Style imageStyle;
   private final boolean secondaryEditor;
   /**
    * DB codes of recently shown messages, shared by all renderers. rememberMessage keeps it at no
    * more than 31 entries, and duplicates may occur.
    */
   private static final LinkedList recentlyViewed = new LinkedList();
   /**
    * Last message passed to rememberMessage, stored even when its DB code is 0 and it is kept out
    * of recentlyViewed.
    */
   private MessageData lastMessage = null;
   /**
    * Message whose sender is on screen. The deferred avatar callback compares against it so that a
    * late result for an older message is dropped.
    */
   private MessageData senderMessage = null;

   MessageBodyRenderer(MailboxController controller, PrintableEditor editor,
                       MessageHtmlEditorKit editorKit, JScrollPane scrollPane,
                       JComponent overlayComponent, JLabel senderImage,
                       JButton alwaysLoadButton,
                       RecipientField senderPanel, RecipientField topPanel,
                       RecipientField centerPanel,
                       RecipientField bottomPanel, boolean secondaryEditor,
                       AppContext session) {
      this.controller = controller;
      this.editor = editor;
      this.editorKit = editorKit;
      this.scrollPane = scrollPane;
      this.overlayComponent = overlayComponent;
      this.senderImage = senderImage;
      this.alwaysLoadButton = alwaysLoadButton;
      this.senderPanel = senderPanel;
      this.topPanel = topPanel;
      this.centerPanel = centerPanel;
      this.bottomPanel = bottomPanel;
      this.session = session;
      this.secondaryEditor = secondaryEditor;
      StyleConstants.setFontFamily(this.simpleStyle, "Dialog");
      StyleConstants.setForeground(this.simpleStyle, Color.gray);
      this.imageStyle = StyleContext.getDefaultStyleContext().addStyle(
            "MessengerPanelIconStyle", null);
   }

   /**
    * Empties the history cache under its lock and forgets the current message. The editor's
    * content is left as it is.
    */
   void reset() {
      synchronized(this.secondaryContent) {
         this.secondaryContent.clear();
      }
      this.currentMessage = null;
   }

   String getOriginalText() {
      return (this.originalText);
   }

   /**
    * Rebuilds the sender chip when a message is given, then the three recipient fields. Recipient
    * types 0, 5 and 10 go to To, 1, 6 and 11 to Cc, and 2, 7 and 12 to Bcc; any other type is
    * skipped. Exceptions are logged, and the field visibility at the end is still applied.
    */
   void showRecipients(MessageData message, MessageRecipientData[] recipients,
                       boolean isSenderProfile, boolean addListener) {
      EmailChip personItem;
      MessageContent properties;
      MessageRecipientData pers;

      try {
         if(message != null) {
            // Recorded before the avatar lookup starts, so the callback can tell whether this
            // message is still the one displayed.
            this.senderMessage = message;
            properties = this.controller.findAccountForMessage(message, false);
            // The avatar stays hidden until the deferred load reports an image other than the
            // default.
            this.senderImage.setVisible(false);
            // An outgoing message with a known account shows the account's display name as a
            // type-5 recipient with zero codes. A message with no sender info gets an empty name.
            if(!message.isIncomingMessage() && (properties != null)) {
               pers = new MessageRecipientData(
                     5, 0, 0,
                     properties.getDisplayName());
            } else if(message.isFromUserInfoSet()) {
               pers = message.getFrom()[0];
            } else {
               pers = new MessageRecipientData(
                     5, 0, 0, "");
            }
            this.senderPanel.setText("");
            personItem = new EmailChip(this.controller, this.session,
                                                 isSenderProfile);
            personItem.setFont(this.senderPanel.getTextPane().getFont());
            personItem.setAction(new RecipientAction(
                  pers, addListener, this.session));
            this.senderPanel.addChip(personItem,
                  pers.toString(true));
            this.senderPanel.getTextPane().setCaretPosition(0);
            // Only incoming messages with sender info get the always-load button and the avatar
            // lookup; every other case hides the button.
            if(message.isIncomingMessage() &&
                  message.isFromUserInfoSet()) {
               updateAlwaysShowButton(pers);
               final MessageData creator = message;
               final Recipient pane = Recipient.of(pers);
               final SenderImageCache item = this.controller.getAccessService().getRecipientList(false);
               // The callback may run after showRecipients has been called again, so it returns
               // early unless creator is still the current senderMessage.
               item.loadDeferred(
                     pane, 200L, false, () -> {
                        if(creator != this.senderMessage) {
                           return;
                        }
                        this.senderImage.setVisible(
                              !item.isDefaultAvatar(pane.view));
                        this.senderImage.setIcon(pane.view);
                     });
            } else {
               this.alwaysLoadButton.setVisible(false);
            }
         }
         // The three fields are hidden and emptied even when message is null, so no stale
         // recipients stay from the previous message.
         Document toDoc = this.topPanel.getTextPane().getDocument();
         Document ccDoc = this.centerPanel.getTextPane().getDocument();
         Document bccDoc = this.bottomPanel.getTextPane().getDocument();
         this.topPanel.setFieldVisible(false);
         this.centerPanel.setFieldVisible(false);
         this.bottomPanel.setFieldVisible(false);
         toDoc.remove(0, toDoc.getLength());
         ccDoc.remove(0, ccDoc.getLength());
         bccDoc.remove(0, bccDoc.getLength());
         if(recipients != null) {
            for(MessageRecipientData eachPer : recipients) {
               // Skip stray recipients of type 0 that have no user code
               if((eachPer.getRecipientType() != 0) ||
                     (eachPer.getUserCode() > 0)) {
                  personItem = new EmailChip(this.controller, this.session, isSenderProfile);
                  personItem.setFont(this.topPanel.getTextPane().getFont());
                  personItem.setAction(new RecipientAction(
                        eachPer, addListener, this.session));
                  // Separator text goes in only when the document already holds chips, so the
                  // first chip in each field has no leading separator.
                  if((eachPer.getRecipientType() == 0)
                        || (eachPer.getRecipientType() ==
                        5) ||
                        (eachPer.getRecipientType() ==
                              10)) {
                     if(toDoc.getLength() > 0) {
                        toDoc.insertString(toDoc.getLength(),
                                           EmailChip.getSeparator(), null);
                     }
                     this.topPanel.addChip(personItem,
                           eachPer.toString(true));
                  } else if((eachPer.getRecipientType() == 1)
                        || (eachPer.getRecipientType() ==
                        6) ||
                        (eachPer.getRecipientType() ==
                              11)) {
                     if(ccDoc.getLength() > 0) {
                        ccDoc.insertString(ccDoc.getLength(),
                                           EmailChip.getSeparator(), null);
                     }
                     this.centerPanel.addChip(personItem,
                           eachPer.toString(true));
                  } else if(((eachPer.getRecipientType() ==
                              2) || (eachPer.getRecipientType() ==
                        7) ||
                        (eachPer.getRecipientType() ==
                              12))) {
                     // Blind copies are only shown to the sender
                     if((isSenderProfile) ||
                           (message == null) ||
                                 (message.getSrcUserIDCode() ==
                                       this.session.getGlobalPool().getUserIDCode())) {
                        if(bccDoc.getLength() > 0) {
                           bccDoc.insertString(bccDoc.getLength(),
                                               EmailChip.getSeparator(), null);
                        }
                        this.bottomPanel.addChip(personItem,
                              eachPer.toString(true));
                     }
                  }
               }
            }
         }
         // If recipients were given but To and Cc are both still empty, for example because every
         // recipient was a hidden Bcc, To shows the localized undisclosed-recipients text. Carets
         // go to 0 so each field shows its start.
         if(!isSenderProfile) {
            if(recipients != null) {
               if(toDoc.getLength() == 0 && ccDoc.getLength() == 0) {
                  toDoc.insertString(toDoc.getLength(),
                                     LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                                                   "<Undisclosed_Recipients>"), null);
               }
            }
            this.topPanel.getTextPane().setCaretPosition(0);
            if(ccDoc.getLength() > 0) {
               this.centerPanel.getTextPane().setCaretPosition(0);
            }
            if(bccDoc.getLength() > 0) {
               this.bottomPanel.getTextPane().setCaretPosition(0);
            }
         }
      } catch (Throwable exp) {
         UVCLogger.logException(exp, null, true);
      }
      // To is always shown after rebuilding. Cc and Bcc appear only when they hold chips, or
      // always in a sender-profile view.
      this.topPanel.setFieldVisible(true);
      if((this.centerPanel.getChipCount() > 0) || (isSenderProfile)) {
         this.centerPanel.setFieldVisible(true);
      }
      if((this.bottomPanel.getChipCount() > 0) || (isSenderProfile)) {
         this.bottomPanel.setFieldVisible(true);
      }
   }

   /**
    * UVC recipients hide the button. Any other sender shows it, labelled with the localized prefix
    * and the address; with a null address the button keeps its earlier text.
    */
   private void updateAlwaysShowButton(MessageRecipientData pers) {
      if(pers.isUVCRecipient()) {
         this.alwaysLoadButton.setVisible(false);
      } else {
         this.alwaysLoadButton.setVisible(true); 
         String emailText = pers.getEmailAddress();
         if(!pers.isUVCRecipient() && (emailText != null)) {
            // Addresses over 30 characters keep their first and last 15, so a 40-character address
            // becomes 33 characters with "..." in the middle.
            if(emailText.length() > 30) {
               emailText = emailText.substring(0, 15) + "..." +
                  emailText.substring(emailText.length() - 15);
            }
            this.alwaysLoadButton.setText(
                  LocaleUtils.getString("Resources/Messenger/LocaleInfo", "AlwaysShowContentFrom") +
                        " " + emailText);
         }
      }
   }

   /**
    * Is the given item outside a message history block?
    *
    * @param item The item to be considered
    * @return true = outside a previous message's contents
    */
   boolean isOutsideHistoryBlock(Element item) {
      // Walks from item up through its parents. A match on the element itself or on any ancestor
      // returns false, and a null item returns true.
      while(item != null) {
         if(item.getAttributes().containsAttribute(HTML.Attribute.CLASS,
               "messagehistoryblock")) {
            return (false);
         }
         item = item.getParentElement();
      }
      return (true);
   }

   /**
    * Shows or hides the overlay component over the editor
    * @param visible true = show overlay, false = hide it
    */
   void setOverlayVisible(boolean visible) {
      OverlayLayout overlayLayout;
      
      // OverlayLayout is installed only on the first show. Hiding just hides the component;
      // renderBody puts a ScrollPaneLayout back in one case.
      if(visible && !(this.scrollPane.getLayout() instanceof OverlayLayout)) {
         overlayLayout = new OverlayLayout();
         this.scrollPane.setLayout(overlayLayout);
         overlayLayout.addLayoutComponent(
               "overlay", this.overlayComponent);
      }
      this.overlayComponent.setVisible(visible);
   }

   /**
    * Common task shared by showMessage for MIME and RTF messages
    * Render the given body into an editor
    */
   private void renderBody(MessageContent properties,
                           MessageData message, String tempText,
                           int viewMode, boolean insertHeaders,
                           boolean addReplyHeaders, boolean addForwardHeaders)
         throws Throwable {
      String overhauledText;

      // Full view applies only to read-only editors in view mode 1.
      this.editorKit.fullView =
            !this.editor.isEditable() ? (viewMode == 1) : false;
      this.editor.setEditorKit(this.editorKit);
      this.editor.setSourceText(tempText);
      // Editable editors and view mode 1 get reply or forward quoting, and reply wins when both
      // flags are set. A read-only editor instead keeps the unmarked body in originalText and gets
      // the history marker and, when asked for, the header block.
      if(this.editor.isEditable() || (viewMode == 1)) {
         if(addReplyHeaders) {
            tempText = MessageQuoter.quoteReply(message, properties,
                                                          tempText, false);
         } else if(addForwardHeaders) {
            tempText = MessageQuoter.quoteForward(message, properties,
                                               tempText, false);
         }
      } else {
         this.originalText = tempText;
         tempText = addHistoryMarker(message, tempText, false);
         if(insertHeaders) {
            tempText = addQuoteBlock(tempText, false);
         }
      }
      if(this.editor.isEditable()) {
         tempText = TextCleaner.clean(tempText);
      }
      this.editor.setText(tempText);
      if(this.editor.isEditable()) {
         this.editor.initEditing();
      }
      // View mode 1 reads back the plain text of the document just rendered, clears the document
      // and shows that text converted to HTML. In a read-only editor the marker and header block
      // are added again, and originalText is replaced by the converted text.
      if(viewMode == 1) {
         tempText = this.editor.getDocument().getText(
               0, this.editor.getDocument().getLength());
         this.editor.getDocument().remove(0, this.editor.getDocument().getLength());
         this.editor.setEditorKit(this.editorKit);
         overhauledText = PrintableEditor.textToHtml(tempText,
                                                                   this.editor.getTextAttributes(), true);
         if(!this.editor.isEditable()) {
            this.originalText = overhauledText;
            overhauledText = addHistoryMarker(
                  message, overhauledText, false);
            if(insertHeaders) {
               overhauledText = addQuoteBlock(overhauledText, false);
            }
         }
         this.editor.setText(overhauledText);
      } else if((this.editorKit.overlayUsed) && (this.session.isSandboxRestricted())) {
         this.scrollPane.setLayout(new ScrollPaneLayout());
      }
      // Tracking is turned on only after the final setText, on the document that is now shown.
      if(this.editor.isEditable() &&
            (this.editor instanceof EditableTextPane)) {
         ((EditableTextPane)this.editor).attachDocument(
               this.editor.getDocument());
         ((EditableTextPane)this.editor).setTracking(true);
      }
   }

   /**
    * Clears the editor and the current message
    */
   void clearEntries() {
      // Switches to RTF and empties the editor. The history cache is left untouched; reset clears
      // that.
      this.originalText = null;
      this.currentMessage = null;
      this.editor.setContentType("text/rtf");
      this.editor.setText("");
   }

   /**
    * Stores a message in the hit list
    * @param message The message to be stored
    */
   void rememberMessage(MessageData message) {
      // lastMessage is always updated. A DB code of 0 stops here and never enters recentlyViewed.
      this.lastMessage = message;
      if(message.getDBCode() == 0) {
         return;
      }
      // Trimming happens only above 30 entries and before the add, so the list grows to 31 and
      // then stays at 31.
      if(recentlyViewed.size() > 30) {
         recentlyViewed.remove(0);
      }
      recentlyViewed.add(message.getDBCode());
   }

   /**
    * Determines whether content should be restricted in the editor kit, based on user settings,
    * earlier views of the message and the sender being a contact
    * @param properties The settings to be considered
    * @param message The message in play
    */
   void updateEditorFlags(MessageContent properties,
                          MessageData message) {
      boolean isTimeStamped;

      // isTimeStamped is true when the message is the last remembered one, its DB code is in
      // recentlyViewed, or the controller reports a non-UVC sender's address as pending.
      isTimeStamped = (this.lastMessage == message) ||
            (recentlyViewed.contains(message.getDBCode()));
      if(!isTimeStamped && message.isFromUserInfoSet() &&
            !(message.getFrom()[0].isUVCRecipient())) {
         isTimeStamped = this.controller.isRecipientPending(
               message.getFrom()[0].getEmailAddress());
      }
      // When nothing has marked the message and no settings were passed, an email message falls
      // back to the account found by findAccount(null).
      if(!isTimeStamped && (properties == null)) {
         if(message.isEmailMessage()) {
            properties = this.controller.findAccount(null);
         }
      }
      // Content is restricted by default unless the message was marked above. View mode 1 always
      // restricts. Otherwise, for an unmarked message with settings outside a sandbox, bit 0 of
      // blockRemoteImages decides: 2 gives 2 & 1 = 0 and no restriction, while 3 restricts. With
      // no settings or in a sandbox the default stays.
      this.editorKit.restrictContent = !isTimeStamped;
      if(this.viewMode == 1) {
         this.editorKit.restrictContent = true;
      } else if((!isTimeStamped) && (properties != null) &&
            (!this.session.isSandboxRestricted())) {
         this.editorKit.restrictContent =
               ((properties.blockRemoteImages & 1) > 0);
      }
   }

   /**
    * Configures the editor kit and injects a message into the editor pane.
    * @param properties User's settings         
    * @param message The message in play  
    * @param viewMode The view mode of the document
    * @param insertHeaders Quoted headers flag
    * @param addReplyHeaders Reply headers flag
    * @param addForwardHeaders Forward headers flag
    */
   void showMessage(MessageContent properties,
                    MessageData message, int viewMode,
                    boolean insertHeaders, boolean addReplyHeaders,
                    boolean addForwardHeaders) {
      String tempText;
      RequestMessageHandler requestPanel;
      String sender;
      Date createdDate;

      // These three must come before updateEditorFlags, which reads viewMode.
      this.originalText = null;
      this.viewMode = viewMode;
      this.currentMessage = message;
      updateEditorFlags(properties, message);
      try {
         if((message.getSrcUserIDCode() == 67) &&
               (message.getCmd() == 125)) {
            // Welcome message: a bundled page, or an empty body when editing
            this.editor.setEditorKit(this.editorKit);
            // Restriction is lifted here, after updateEditorFlags has run. A read-only editor
            // loads the bundled page with the locale suffix; an editable one renders an empty HTML
            // body.
            this.editorKit.restrictContent = false;
            if(this.editor.isEditable() == false) {
               this.editor.setPage(getClass().getResource(
                     "/HTMLPages/Welcome/WelcomeMessage" + BundleLoader.getLocaleSuffix() + ".htm"));
            } else {
               renderBody(
                     properties, message,
                     PrintableEditor.textToHtml("", this.editor.getTextAttributes(), true),
                     viewMode, insertHeaders, addReplyHeaders, addForwardHeaders);
               // renderBody has already applied any quoting, so clearing both flags keeps the
               // "Original Message" line below from being added as well.
               addReplyHeaders = false;
               addForwardHeaders = false;
            }
         } else if(message.isRequestMessage() == false &&
               (message.getCmd() != 120) &&
               (message.getCmd() != 7)) {
            // HTML is normalized and rendered in view mode 0, or in any mode when format 1 is not
            // allowed for the message.
            if((message.getMimeString() != null) &&
                  (message.getMimeString().startsWith("text/html")) &&
                  ((viewMode == 0) ||
                        (message.isFormatAllowed(
                              1) == false))) {
               this.rawText = message.getMessageString(0);
               renderBody(
                     properties, message,
                     HtmlUtils.normalize(this.rawText, false),
                     viewMode, insertHeaders, addReplyHeaders, addForwardHeaders);
               addReplyHeaders = false;
               addForwardHeaders = false;
            } else if((message.getMimeString() != null) && message.getMimeString().startsWith("text/rtf") ||
                  (((message.getMessageString(0)) != null) &&
                        ((message.getMessageString(0)).contains("\\rtf")))) {
               if(this.editor.isEditable()) {
                  this.rawText = message.getMessageString(0);
                  renderBody(
                        properties, message,
                           PrintableEditor.rtfToHtml(this.rawText, this.editorKit),
                        viewMode, insertHeaders, addReplyHeaders, addForwardHeaders);
                  addReplyHeaders = false;
                  addForwardHeaders = false;
               } else {
                  this.editor.setContentType("text/rtf");
                  this.rawText = message.getMessageString(0);
                  this.editor.setText(this.rawText);
               }
            } else if ((viewMode == 0) &&
                  (message.getMessageBlob() != null)) {
               this.editor.setContentType("text/rtf");
               ByteArrayInputStream inp = new ByteArrayInputStream(
                     message.getMessageBlob());
               this.editor.getEditorKit().read(
                     inp, this.editor.getDocument(), 0);
               if(this.editor.isEditable() &&
                     (this.editor instanceof EditableTextPane)) {
                  ((EditableTextPane)this.editor).setTracking(true);
               }
            } else {
               // Plain-text path, used for any other body. The string for the current view mode is
               // used, or the localized "not available" text when there is none, and it is
               // converted to HTML.
               this.editorKit.fullView =
                     (this.editor.isEditable() == false) ?
                           (viewMode == 1) : false;
               this.rawText = message.getMessageString(viewMode);
               if(this.rawText == null) {
                  this.rawText = LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                                                             "DataNotAvailable");
               }
               this.editor.setEditorKit(this.editorKit);
               tempText = PrintableEditor.textToHtml(this.rawText,
                                                                 this.editor.getTextAttributes(), true);
               this.editor.setSourceText(tempText);
               // Unlike renderBody, quoting here applies only to editable editors; a read-only
               // editor always takes the marker path, even in view mode 1.
               if(!this.editor.isEditable()) {
                  this.originalText = tempText;
                  tempText = addHistoryMarker(
                        message, tempText, false);
                  if(insertHeaders) {
                     tempText = addQuoteBlock(tempText, false);
                  }
               } else if(addReplyHeaders) {
                  addReplyHeaders = false;
                  addForwardHeaders = false;
                  tempText = MessageQuoter.quoteReply(
                        message, properties,
                        tempText, viewMode == 1);
               } else if(addForwardHeaders) {
                  addReplyHeaders = false;
                  addForwardHeaders = false;
                  tempText = MessageQuoter.quoteForward(
                        message, properties,
                                              tempText, viewMode == 1);
               }
               this.editor.setText(tempText);
               if(this.editor.isEditable() &&
                     (this.editor instanceof EditableTextPane)) {
                  ((EditableTextPane)this.editor).attachDocument(
                        this.editor.getDocument());
                  ((EditableTextPane)this.editor).setTracking(true);
               }
            }
         } else {  // Special message types, meeting, etc.
            // Meeting and other request messages start from an empty HTML body, and
            // RequestMessageHandler fills it in.
            this.editor.setEditorKit(this.editorKit);
            this.editorKit.fullView = false;
            tempText = PrintableEditor.textToHtml("",
                                                              this.editor.getTextAttributes(), true);
            this.editor.setSourceText(tempText);
            this.editor.setText(tempText);
            requestPanel = new RequestMessageHandler(this.editor,
                                                        this.session, this.controller);
            requestPanel.showRequest(message);
         }
         // Header text goes in at the editor's insert position in the gray style; a null header
         // adds nothing.
         if(insertHeaders) {
            tempText = message.getHeaderWithoutBody(true);
            if(tempText != null) {
               int docLen = this.editor.getInsertPosition();
               this.editor.getDocument().insertString(
                     docLen, tempText,
                     this.simpleStyle);
            }
         }
         // Runs only when no branch used the flags. The sender falls back to the message handle
         // when there is no sender info.
         if(addReplyHeaders || addForwardHeaders) {
            if(!message.isFromUserInfoSet()) {
               sender = message.getHandle();
            } else {
               sender = message.getFrom()[0].toString();
            }
            createdDate = message.getDate();
            this.editor.getDocument().insertString(
                  this.editor.getInsertPosition(),
                  "\n\n" +
                        LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                                                     "--------Original_Message--------") +
                        " " +
                        LocaleUtils.getString("Resources/Messenger/LocaleInfo", "From:") +
                        " " + sender + " - " + createdDate.toString() + "\n\n",
                  this.editor.getTextAttributes().copyAttributes());
         }
      } catch(Throwable e) {
         // After logging, getPreferredSize is called as a probe. Only if that also throws is the
         // editor's text saved, the kit set again, and the saved text put back after a "<Failed to
         // parse>" line; a failure there is logged as well.
         UVCLogger.logException(
               e, "Exception in EDT - Message Code: " +
               message.getDBCode(), true);
         try {
            this.editor.getPreferredSize();
         } catch(Throwable p) {
            try {
               sender = this.editor.getText();
               this.editor.setEditorKit(this.editorKit);
               StyledDocument styledDoc = this.editor.getStyledDocument();
               styledDoc.insertString(
                     0, "<Failed to parse>\n", null);
               styledDoc.insertString(
                     styledDoc.getLength(), sender, null);
            } catch(Throwable g) {
               UVCLogger.logException(
                     g, "Exception in EDT - Message Code: " +
                     message.getDBCode(), true);
            }
         }
      }
   }

   /**
    * Appends the image attachments of a message to the end of the document
    * @param attachments An array of attachments that could be images
    */
   void insertImages(MessageAttachment[] attachments) {
      // attachments must not be null. Each attachment's array index becomes its image key, so an
      // image at index 3 is registered as "3" and referenced as "uvcimage:3".
      File localFile;
      Dimension dims;
      RequestMessageHandler requestPanel;
      Document doc;

      for(int scanFiles = 0; scanFiles < attachments.length; scanFiles++) {
         if(attachments[scanFiles].getLocalPath() == null) {
            continue;
         }
         // An attachment that is unsaved, local and stale is logged and skipped.
         if((attachments[scanFiles].isSaved() == false) &&
               (attachments[scanFiles].isLocal() == true) &&
               (attachments[scanFiles].isStale() == true)) {
            UVCLogger.log("Local file link has a different version stamp than server: " +
                  attachments[scanFiles].isLocal());
            continue;
         }
         localFile = new File(attachments[scanFiles].getLocalPath());
         // Attachments with flag bit 0x200 go to RequestMessageHandler together with
         // currentMessage and are not shown as images.
         if((attachments[scanFiles].getFlags() &
               0x200) > 0) {
            requestPanel = new RequestMessageHandler(this.editor,
                                                                this.session, this.controller);
            requestPanel.loadFromFile(this.currentMessage, localFile);
         } else {
            try {
               doc = this.editor.getDocument();
               dims = ImageSizer.getImageSize(localFile.toURI().toURL());
               // Images are added only when the editor still uses this kit and the image size
               // could be read. Each one is a newline followed by a space carrying IMG attributes,
               // which the kit resolves through registerImage.
               if((this.editor.getEditorKit() == this.editorKit) &&
                     (dims != null)) {
                  ((HTMLDocument)doc).insertString(
                        doc.getLength(), "\n", null);
                  this.editorKit.registerImage(Integer.toString(scanFiles),
                                            new ImageView(localFile, dims,
                                                               this.scrollPane));
                  SimpleAttributeSet viewAttributes = new SimpleAttributeSet();
                  viewAttributes.addAttribute(
                        StyleConstants.NameAttribute, HTML.Tag.IMG);
                  viewAttributes.addAttribute(HTML.Attribute.SRC,
                        "uvcimage:" +
                              Integer.toString(scanFiles));
                  ((HTMLDocument)doc).insertString(doc.getLength(), " ",
                                                   viewAttributes);
               }
            } catch (Throwable e) {
               // Ignore failures, try next image
            }
         }
      }
   }

   /**
    * Inserts a BLOCKQUOTE for the message headers at the BODY tag
    * @param text The message text so far
    * @param isSelect Unused
    * @return The new message text, or the original unchanged
    */
   private String addQuoteBlock(String text, boolean isSelect) {
      int endIndex;

      // Text with no BODY tag is wrapped as HTML and searched again. If the tag is still missing,
      // the text comes back unchanged.
      endIndex = HtmlUtils.findTag(
            text, 0, false, true, new HTML.Tag[]{HTML.Tag.BODY});
      if(endIndex == -1) {
         text = PrintableEditor.wrapHtml(text);
         endIndex = HtmlUtils.findTag(
               text, 0, false, true, new HTML.Tag[]{HTML.Tag.BODY});
      }
      if(endIndex != -1) {
         text =
               text.substring(0, endIndex) +
                     "\r\n<BLOCKQUOTE class=\"" +
                     "messageheadersblock" + "\">\r\n" +
                     "<p style=\"margin-top: 0\">\r\n</p>\r\n</BLOCKQUOTE>\r\n" +
                     text.substring(endIndex);
      }
      return (text);
   }

   /**
    * Inserts the history marker tag at the BODY tag, when the message has a history,
    * and queues the history for loading
    * @param message The message being shown
    * @param text The message text so far
    * @param isSelect Unused
    * @return The new message text, or the original unchanged
    */
   private String addHistoryMarker(MessageData message, String text,
                                   boolean isSelect) {
      int endIndex;
      MessageHistoryNode hits;

      endIndex = HtmlUtils.findTag(text, 0, false, true,
                                                  new HTML.Tag[]{HTML.Tag.BODY});
      if(endIndex == -1) {
         text = PrintableEditor.wrapHtml(text);
         endIndex = HtmlUtils.findTag(text, 0, false, true,
                                                     new HTML.Tag[]{HTML.Tag.BODY});
      }
      // A marker is added only for a message with a nonzero extraCode, a non-empty inReplyTo, or
      // flag bit 0x08 or 0x20. For example, flags 0x20 give 0x20 & 0x28 = 0x20, so a marker is
      // added. The matching cache entry is scheduled once, unless it is already queued.
      if((endIndex != -1) &&
            ((message.extraCode != 0) || ((message.inReplyTo != null) &&
                  (message.inReplyTo.length() > 0)) || ((message.getMessageFlags() &
                  0x28) > 0))) {
         text = text.substring(0, endIndex) +
               "\r\n<p id=\"" + "messagehistoryid" +
               "\" style=\"margin-top: 0\">\r\n</p>\r\n" +
               text.substring(endIndex);
         hits = findOrCreateEntry(message, null);
         if(hits.queued == false) {
            hits.schedule();
         }
      }
      return (text);
   }

   /**
    * Shows the hidden history for the selected link
    * @param item The matching marker HTML tag
    */
   void onHistoryLinkClick(Element item) {
      MessageHistoryNode record;
      String messageCode;
      int messageID;

      // The link element's ID holds a message DB code. A missing or unparsable ID parses to 0, and
      // the click is ignored.
      messageCode =
            (String)item.getAttributes().getAttribute(HTML.Attribute.ID);
      messageID = NumberUtils.parseInt(messageCode, 0);
      if(messageID == 0) {
         return;
      }
      record = null;
      synchronized(this.secondaryContent) {
         // Breaking out right after findOrCreateEntry matters, because that call may add to or
         // remove from the list being iterated here. The nested lock is the same monitor, so
         // taking it again is allowed.
         for(MessageHistoryNode eachLink : this.secondaryContent) {
            if(eachLink.historyMessages != null) {
               for(MessageData tempMessage : eachLink.historyMessages) {
                  if(tempMessage.getDBCode() == messageID) {
                     record = findOrCreateEntry(tempMessage, eachLink);
                     break;
                  }
               }
            }
            if(record != null) {
               break;
            }
         }
      }
      if(record == null) {
         return;
      }
      // The overlay is shown before the background task starts, and the task receives the
      // renderer, the entry and the clicked element.
      setOverlayVisible(true);
      this.session.getThreadPool().invokeInBackground(
            new MessageBodyTask(this, record, item));
   }

   /**
    * Retrieves the cached history entry for a message, adding it if missing
    * @param historyEntry The message whose history is wanted
    * @param parent Parent cache item, may be null
    * @return The cached entry
    */
   private MessageHistoryNode findOrCreateEntry(
         MessageData historyEntry, MessageHistoryNode parent) {
      // Matching relies on MessageHistoryNode's equals through indexOf. An existing entry takes
      // the new parent, which may be null. At 10 entries the oldest is removed first, so the cache
      // never holds more than 10.
      synchronized(this.secondaryContent) {
         MessageHistoryNode lookup = new MessageHistoryNode(this,
               historyEntry, parent);
         int cacheSlot = this.secondaryContent.indexOf(lookup);
         if(cacheSlot != -1) {
            lookup = this.secondaryContent.get(cacheSlot);
            lookup.parent = parent;
            return (lookup);
         }
         if(this.secondaryContent.size() >= 10) {
            this.secondaryContent.remove(0);
         }
         this.secondaryContent.add(lookup);
         return (lookup);
      }
   }

   /**
    * Removes from the cache all entries for the given message
    * @param historyEntry The message whose entries are to be removed
    */
   void removeEntry(MessageData historyEntry) {
      MessageHistoryNode historyData;

      // The iterator's remove deletes every entry with the same DB code while the loop is running.
      synchronized(this.secondaryContent) {
         Iterator i = this.secondaryContent.iterator();
         while(i.hasNext()) {
            historyData = (MessageHistoryNode)i.next();
            if(historyData.message.getDBCode() == historyEntry.getDBCode()) {
               i.remove();
            }
         }
      }
   }
}
