package app.messenger.ui;

import com.uvc.data.ModuleItemData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.gui.EditableTextPane;
import com.uvc.gui.MessageDialog;
import com.uvc.gui.PrintableEditor;
import com.uvc.ui.PlainTextArea;
import com.uvc.html.HtmlText;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.module.ModuleUtils;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.utils.DateUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;
import com.uvc.AppContext;

import calendar.ics.ParsedMessage;
import calendar.ics.RecurrenceRule;
import calendar.data.ImageDescriptor;
import crypto.cipher.MessageCipher;
import resources.BundleLoader;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.GregorianCalendar;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLDocument;

public class RequestMessageHandler implements ActionListener {
    final GlobalPoolInterface globalPool;
    final MailboxController requestActions;
    final AppContext context;
    MessageData request;
    ParsedMessage parsedMessage;
    AppointmentRecord appointment;
    boolean loadedFromFile;
    final PrintableEditor textPane;
    GregorianCalendar customStartDate;
    String extraText;
    String inviteNotes;
    int appointmentId;
    int appointmentType;
    private String openItemData = null;

    public RequestMessageHandler(PrintableEditor pe, AppContext appContext,
            MailboxController fp) {
        this.textPane = pe;
        this.context = appContext;
        this.requestActions = fp;
        this.globalPool = this.context.getGlobalPool();
    }

    static void appendParagraph(StringBuilder sb, String str, boolean bigFont,
            boolean bold) {
        sb.append("<p style=\"margin-top: 0\">");
        if (bold) {
            sb.append("<b>");
        }
        if (bigFont) {
            sb.append("<font size=+1 color=\"#202020\">");
        }
        sb.append(HtmlText.Escaper.escape(str));
        if (bigFont) {
            sb.append("</font>");
        }
        if (bold) {
            sb.append("</b>");
        }
        sb.append("</p>");
    }

    private static void appendTableRow(StringBuilder sb, String left,
            String right, boolean nowrap, boolean escapeRight) {
        sb.append("<tr>");
        if (com.uvc.utils.LocaleUtils.getOrientation().isLeftToRight()) {
            sb.append("<td valign=\"top\" nowrap><b>").append(
                    HtmlText.Escaper.escape(left)).append("</b></td>");
            sb.append(
                    nowrap ? "<td valign=\"top\" style=\"padding-left: 5px\" width=\"100%\" nowrap>"
                            : "<td style=\"padding-left: 5px\" width=\"100%\">");
            sb.append(escapeRight ? HtmlText.Escaper.escape(right) : right)
                    .append("</td>");
        } else {
            sb.append(
                    nowrap ? "<td valign=\"top\" align=\"right\" width=\"100%\" nowrap>"
                            : "<td align=\"right\" width=\"100%\">");
            sb.append(escapeRight ? HtmlText.Escaper.escape(right) : right)
                    .append("</td>");
            sb.append(
                    "<td valign=\"top\" align=\"right\" nowrap><b>").append(
                    HtmlText.Escaper.escape(left)).append("</b></td>");
        }
        sb.append("</tr>");
    }

    boolean loadFromFile(MessageData msgData, File mailFile) {
        this.loadedFromFile = true;
        this.request = msgData;
        FileInputStream fis = null;
        AppointmentRecord localAppointmentRecord;
        try {
            fis = new FileInputStream(mailFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"), 1024);
            this.parsedMessage = new ParsedMessage();
            String buf = ParsedMessage.readContent(br);
            if (buf == null) {
                return false;
            }

            this.parsedMessage.parse(buf);
            localAppointmentRecord = AppointmentRecord.fromEvent(this.parsedMessage);
            RecurrenceRule localRecurrenceRule = this.parsedMessage.getRecurrenceRule(null);

            this.appointment = null;
            if ((this.parsedMessage.uid != null) && (this.parsedMessage.uid.length() > 0)) {
                String str = this.parsedMessage.uid;
                if ((this.parsedMessage.recurrenceId != null) && (this.parsedMessage.recurrenceId.length() > 0)) {
                    str = str + "-RID:" + this.parsedMessage.recurrenceId;
                }
                RemoteProcedureInterface remoteProcedure = this.globalPool.getRemoteProcedure(
                        "GV_SelectAppointmentRequest_550", 4, null);
                remoteProcedure.setParamValue(0, (short) 100);
                remoteProcedure.setParamValue(1, str);
                remoteProcedure.setParamValue(2, msgData.getDBCode());
                remoteProcedure.setParamValue(3, msgData.getFolderUserCode());
                remoteProcedure.executeQuery(false);
                if (remoteProcedure.moveNext()) {
                    this.appointment = AppointmentRecord.fromRecordSet(remoteProcedure);
                }
                remoteProcedure.close();
            }
            if (this.appointment != null) {
                this.appointmentId = this.appointment.recordId;
                this.appointmentType = this.appointment.calendarId;
            }
            StringBuilder localStringBuilder = new StringBuilder();
            if ("CANCEL".equalsIgnoreCase(this.parsedMessage.method)) {
                appendParagraph(localStringBuilder,
                        LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Cancel_Appointment_Request"),
                        false, true);
            } else if (this.appointment != null) {
                appendParagraph(localStringBuilder,
                        LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Change/Move_Appointment_Request"),
                        false, true);
            }
            appendParagraph(localStringBuilder, "", false, false);
            localStringBuilder.append(buildDetailsHtml(localAppointmentRecord, localRecurrenceRule, true));
            localStringBuilder.append("<p id=\"tableend\"> </p><p>-------------------------------------</p>");

            HTMLDocument localHTMLDocument = (HTMLDocument) this.textPane.getStyledDocument();
            localHTMLDocument.insertBeforeStart(
                    localHTMLDocument.getParagraphElement(this.textPane.getInsertPosition()),
                    localStringBuilder.toString());

            Element localElement = localHTMLDocument.getElement("tableend");
            int i = localHTMLDocument.getLength();
            if (localElement != null) {
                i = localElement.getStartOffset();
            }
            if ((msgData.statusFlags & 0x30) == 0) {
                insertAppointmentImage(localAppointmentRecord, localHTMLDocument, i);
            }
            insertActionButtons(msgData, localHTMLDocument, i, true);
            this.textPane.setCaretPosition(0);
            return true;
        } catch (Throwable localThrowable) {
            UVCLogger.log(localThrowable, null, true);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException localIOException) {
                }
            }
        }
        return false;
    }

    String buildDetailsHtml(AppointmentRecord appointmentRecord, RecurrenceRule paramRecurrenceRule,
            boolean paramBoolean) {
        StringBuilder localStringBuilder = new StringBuilder();
        String str = appointmentRecord.subject;
        if (appointmentRecord.organizer.length() > 0) {
            str = str + " (" + ImageDescriptor.formatName(appointmentRecord.organizer) + ")";
        }
        appendParagraph(localStringBuilder, str, true, true);
        appendParagraph(localStringBuilder, "", false, false);

        GregorianCalendar gregorianCalendar1 = new GregorianCalendar();
        GregorianCalendar gregorianCalendar2 = new GregorianCalendar();
        gregorianCalendar1.setTime(appointmentRecord.startTime);
        gregorianCalendar2.setTime(appointmentRecord.endTime);
        boolean prop9 = AppointmentRecord.matchesMidnight(gregorianCalendar1, gregorianCalendar2);

        localStringBuilder
                .append("<table width=\"100%\" border=\"0\" cellspacing=\"1\" cellpadding=\"1\">");
        if (appointmentRecord.body.length() > 0) {
            appendTableRow(localStringBuilder, LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                    "Location:"), appointmentRecord.body, false, true);
        }
        if ((!paramBoolean) && ((appointmentRecord.flags >> 8 & 0x7) > 0)) {
            appendTableRow(
                    localStringBuilder,
                    LocaleUtils.getString("Resources/MainPackage/LocaleInfo",
                            "Status:"),
                    BundleLoader.getStringArray("AppointmentStatusText")[(appointmentRecord.flags >> 8 & 0x7)],
                    false, true);
        }
        if ((!paramBoolean) && (this.request.getCmd() == 103) && (this.customStartDate != null)) {
            appendTableRow(localStringBuilder,
                    LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                    "Start_Date:"), DateUtils.formatDate(this.customStartDate.getTime(),
                    null, null, LocaleUtils.getDateTimeFormat(java.text.DateFormat.SHORT), false,
                    false), false, true);
        } else {
            appendTableRow(localStringBuilder,
                    LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                    "Start_Date:"), DateUtils.formatDate(appointmentRecord.startTime,
                    null, null, LocaleUtils.getDateTimeFormat(java.text.DateFormat.SHORT),
                    !prop9, false),
                    false, true);
            appendTableRow(localStringBuilder,
                    LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                    "End_Date:"), DateUtils.formatDate(appointmentRecord.endTime,
                    null, null, LocaleUtils.getDateTimeFormat(java.text.DateFormat.SHORT),
                    !prop9, false),
                    false, true);
        }
        appendTableRow(localStringBuilder,
                LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                "Time_Zone:"), BundleLoader.getStringArray("TimeZoneText")[appointmentRecord.type],
                false, true);
        if (paramRecurrenceRule != null) {
            appendTableRow(localStringBuilder,
                    LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                    "Repeat:"),
                    paramRecurrenceRule.frequency == 0 ? LocaleUtils.getLocalized("No")
                            : paramRecurrenceRule.getDescription(),
                    false, true);
        } else {
            appendTableRow(localStringBuilder,
                    LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                    "Repeat:"),
                    appointmentRecord.category == 0 ? LocaleUtils.getLocalized("No") : LocaleUtils.getLocalized("Yes"),
                    false, true);
        }
        if (appointmentRecord.calendarData != null) {
            appendTableRow(localStringBuilder,
                    LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                    "AppointmentInvitees:"), appointmentRecord.calendarData,
                    false, true);
        }
        if ((appointmentRecord.notes != null) && (appointmentRecord.notes.length() > 0)) {
            if (paramBoolean) {
                String str2 = appointmentRecord.notes;
                // Cut the notes at the separator line and limit the preview length
                int i = str2.indexOf("-::~:~::~:~:~:~:~:~:~:~:~:~:~:~:~:");
                if (i != -1) {
                    str2 = str2.substring(0, i);
                }
                if (str2.length() > 500) {
                    str2 = str2.substring(0, 500) + "...";
                }
                appendTableRow(localStringBuilder,
                        LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Notes:"),
                        str2, false, true);
            } else {
                EditableTextPane localEditText = new EditableTextPane();
                localEditText.setHtmlText(appointmentRecord.notes);
                try {
                    String str1 = localEditText.getDocument().getText(0,
                            localEditText.getDocument().getLength());
                    appendTableRow(
                            localStringBuilder,
                            LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                            "Notes:"), str1, false, true);
                } catch (Throwable localThrowable) {
                }
            }
        }
        if (!paramBoolean) {
            appendTableRow(
                    localStringBuilder,
                    LocaleUtils.getString("Resources/MainPackage/LocaleInfo",
                            "Priority:"),
                    BundleLoader.getStringArray("AppointmentPriorityText")[appointmentRecord.priority],
                    false, true);
            appendTableRow(
                    localStringBuilder,
                    LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                            "AppointmentCategory:"),
                    BundleLoader.getStringArray("AppointmentCategoryText")[appointmentRecord.status],
                    false, true);

            if ((this.inviteNotes != null) && (this.inviteNotes.length() > 0)) {
                appendTableRow(localStringBuilder,
                        LocaleUtils.getString("Resources/Messenger/LocaleInfo", "InviteNotes:"),
                        this.inviteNotes, false, true);
            }
        }
        localStringBuilder.append("</table>");
        return localStringBuilder.toString();
    }

    void insertAppointmentImage(AppointmentRecord appointmentRecord, HTMLDocument hTML, int paramInt)
            throws BadLocationException {
        int i = this.textPane.getParent() != null ? this.textPane.getParent().getWidth() - 40 : 500;
        if ((PopupMenuUtils.isLargeDisplay()) && (i > 900)) {
            i = 900;
        } else if (i > 640) {
            i = 640;
        }
        ImageDescriptor descriptor = appointmentRecord.toEntry(this.globalPool.getUserIDCode());
        descriptor.displayFlags = 512;
        BufferedImage localBufferedImage = this.context.renderImage(descriptor, i,
                PopupMenuUtils.isLargeDisplay() ? 500 : 350);
        if (localBufferedImage != null) {
            Style localStyledDocument = StyleContext.getDefaultStyleContext().addStyle(
                    "RequestMessageHandlerStyle", null);

            JLabel localJLabel = new JLabel();
            localJLabel.setIcon(new ImageIcon(localBufferedImage));
            StyleConstants.setComponent(localStyledDocument, localJLabel);
            hTML.insertString(paramInt, " ", localStyledDocument);

            hTML.insertString(paramInt, "\n", null);
        }
    }

    final void insertActionButtons(MessageData msgData, HTMLDocument hTML, int paramInt,
            boolean paramBoolean) {
        try {
            // 0x10 marks an approved request, 0x20 a declined one
            if ((msgData.statusFlags & 0x10) > 0) {
                hTML.insertString(paramInt, LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                        "This_request_was_approved"), null);
            } else if ((msgData.statusFlags & 0x20) > 0) {
                hTML.insertString(paramInt, LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                        "This_request_was_declined"), null);
            } else if ((msgData.statusFlags == 0)
                    && (msgData.getMessageType() == 0)
                    && (this.requestActions != null)
                    && ((msgData.getFolderUserCode() == this.globalPool.getUserIDCode()) ||
                            (this.context.getMessengerModule().canSendMessageToUser(msgData.getSrcUserIDCode())))) {
                Style localStyledDocument = StyleContext.getDefaultStyleContext().addStyle(
                        "RequestMessageHandlerStyle", null);
                StyleConstants.setComponent(localStyledDocument, createButton(LocaleUtils.getString(
                        "Resources/Messenger/LocaleInfo", "Decline_with_Comments"),
                        "DeclineCommentsAction"));
                hTML.insertString(paramInt, " ", localStyledDocument);
                hTML.insertString(paramInt, " ", null);
                StyleConstants.setComponent(localStyledDocument, createButton(LocaleUtils.getString(
                        "Resources/Messenger/LocaleInfo", "Decline"), "DeclineAction"));
                hTML.insertString(paramInt, " ", localStyledDocument);
                hTML.insertString(paramInt, " ", null);
                AbstractButton localAbstractButton = createButton(LocaleUtils.getString(
                        "Resources/Messenger/LocaleInfo", "Accept"), "AcceptAction");
                if (!paramBoolean) {
                    localAbstractButton.setEnabled(false);
                }
                StyleConstants.setComponent(localStyledDocument, localAbstractButton);

                hTML.insertString(paramInt, "<AcceptButton>", localStyledDocument);
            }
        } catch (Throwable localThrowable) {
        }
    }

    void showRequest(MessageData requestData) {
        this.loadedFromFile = false;
        this.request = requestData;
        if ((requestData.getCmd() == 120)
                || (requestData.getCmd() == 7))
            showMessageText();
        else
            showUpdatingMessage();
    }

    private void showMessageText() {
        StyledDocument hTML = this.textPane.getStyledDocument();
        String str = this.request.getMessageString(0);
        // Versioned messages carry the item reference in their first line
        if ((str.startsWith("V2")) || (str.startsWith("V3"))) {
            int i = str.indexOf('\r');
            if (i != -1) {
                this.openItemData = str.substring(0, i);
                str = str.substring(i + 1);
            }
        }
        try {
            hTML.remove(0, hTML.getLength());
            MutableAttributeSet localObject = new SimpleAttributeSet();
            localObject.addAttribute(StyleConstants.LeftIndent, Float.valueOf(10.0F));
            hTML.setParagraphAttributes(0, 0, localObject, false);
            hTML.insertString(hTML.getLength(), '\n' + str + "\n\n", null);
            if (this.openItemData != null) {
                MutableAttributeSet localMutableAttributeSet = StyleContext.getDefaultStyleContext().addStyle(
                        "RequestMessageHandlerStyle", null);
                StyleConstants.setComponent(localMutableAttributeSet,
                        createButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo",
                                "Open"), "OpenAction"));
                hTML.insertString(hTML.getLength(), "<OpenButton>", localMutableAttributeSet);
            }
        } catch (Throwable localThrowable) {
        }
    }

    private void showUpdatingMessage() {
        StyledDocument styledDoc = this.textPane.getStyledDocument();
        this.textPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            styledDoc.remove(0, styledDoc.getLength());

            MutableAttributeSet localMutableAttributeSet = new SimpleAttributeSet();
            localMutableAttributeSet.addAttribute(StyleConstants.LeftIndent, Float.valueOf(10.0F));
            styledDoc.setParagraphAttributes(0, 0, localMutableAttributeSet, false);

            styledDoc.insertString(0,
                    '\n' + LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                            "Updating_data._Please_wait..."), null);
        } catch (Throwable localThrowable) {
        }
        this.context.getThreadPool().invokeInBackground(new RequestListUpdate(this, styledDoc));
    }

    AbstractButton createButton(String text, String command) {
        JButton button = new JButton();
        button.setForeground(Color.blue);
        button.setText(text);
        button.setActionCommand(command);
        button.addActionListener(this);
        return button;
    }

    // Stores the request state on the server: 32 when declined, 16 when approved
    static void approveOrDeclineRequest(GlobalPoolInterface paramGlobalPool, MessageData paramMessageData,
            boolean isDeclined) {
        String str = "";
        if (paramMessageData.getCmd() != 100) {
            String[] arrayOfString = StringUtils.split(paramMessageData.getMessageString(0), '\n');
            for (int i = 3; i < arrayOfString.length; i++) {
                if (arrayOfString[i].startsWith("InvitationCodes:")) {
                    str = arrayOfString[i].substring(16);
                }
            }
        }
        RemoteProcedureInterface remoteProcedure = paramGlobalPool.getRemoteProcedure(
                "GV_ApproveDeclineMessageRequest_380", 5, null);
        if (paramMessageData.getCmd() == 100) {
            remoteProcedure.setParamValue(0, (short) 0);
        } else {
            remoteProcedure.setParamValue(0, (short) 1);
        }
        remoteProcedure.setParamValue(1, str);
        remoteProcedure.setParamValue(2, paramMessageData.getDBCode());
        remoteProcedure.setParamValue(3, (short) (isDeclined ? 32 : 16));
        remoteProcedure.setParamValue(4, paramMessageData.getFolderUserCode());
        remoteProcedure.executeSql(2);
        remoteProcedure.close();
    }

    public void sendReplyMessage(int paramInt, String paramString1, String paramString2) {
        StringBuilder localStringBuilder = new StringBuilder("V1\r");
        localStringBuilder.append(this.request.getDBCode()).append('\r');
        localStringBuilder.append(this.request.getFolderUserCode()).append('\r');
        localStringBuilder.append(this.request.getDBCode()).append('\r');
        localStringBuilder.append(paramInt).append('\r');
        localStringBuilder.append(this.requestActions.getSelectedFolder().getData().getFolderCode()).append('\r');
        localStringBuilder.append(0).append('\r');
        localStringBuilder.append('\r');
        if ((paramString1 != null) && (paramString1.length() > 0)) {
            localStringBuilder.append("<ADDITIONALNOTES>").append(paramString1).append("</ADDITIONALNOTES>");
        }
        localStringBuilder.append("<ICSFILESTART>").append(paramString2);
        paramString2 = MessageCipher.encrypt(localStringBuilder.toString(),
                this.context.getGlobalPool().getUserIDCode(), 0, 4);
        this.context.getMessengerModule().sendMessageCmd(0x4B87E, 0x148,
                MessengerModuleInterface.MessageFlags.ENCRYPTEDREALTIMESERVER,
                MessengerModuleInterface.MessageStatus.DEFAULT, "",
                paramString2, null, 0, true);
    }

    void submitResponse(boolean paramBoolean, String paramString1) {
        this.textPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        this.context.getThreadPool().invokeInBackground(
                new RequestResponseTask(this, paramBoolean, paramString1));
    }

    private void onDelete(ActionEvent paramActionEvent) {
        new MessageCommandHandler(this.requestActions, this.requestActions.getSelectedFolder(),
                new MessageData[] { this.request }).onCommand(10, MessageCommandHandler.CONFIRMED);
    }

    private void onDecline(ActionEvent paramActionEvent) {
        submitResponse(true, null);
    }

    private void onDeclineWithComments(ActionEvent paramActionEvent) {
        JScrollPane localJScrollPane = new JScrollPane();
        JTextArea localJTextArea = new PlainTextArea();
        localJTextArea.setLineWrap(true);
        localJScrollPane.setViewportView(localJTextArea);
        localJScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        localJScrollPane.setPreferredSize(new Dimension(300, 80));
        Object[] arrayOfObject = new Object[] { LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Decline_Comments:") + '\n', localJScrollPane };

        MessageDialog.showOptions(MessageDialog.getFrameForComponent(this.textPane), arrayOfObject,
                LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"),
                2, 3, 0,
                new TextAreaListener(this, localJTextArea)::onStateChange, true);
    }

    private void onAccept(ActionEvent paramActionEvent) {
        submitResponse(false, null);
    }

    @Override
    public void actionPerformed(ActionEvent paramActionEvent) {
        String str1 = paramActionEvent.getActionCommand();
        if (str1 == "AcceptAction") {
            onAccept(paramActionEvent);
        } else if (str1 == "DeclineAction") {
            onDecline(paramActionEvent);
        } else if (str1 == "DeclineCommentsAction") {
            onDeclineWithComments(paramActionEvent);
        } else if (str1 == "DeleteAction") {
            onDelete(paramActionEvent);
        } else if (str1 == "OpenAction") {
            String[] arrayOfString = StringUtils.split(this.openItemData, '\t');
            byte i = ModuleUtils.getItemTypeFromTableRef(NumberUtils.parseInt(
                    arrayOfString[2], 0), 0);

            ModuleItemHandlerInterface[] arrayOfModuleItemHandlerInterface = this.context.getModuleItemHandlers(i);

            // Offer the item to each handler until one opens it
            int j = arrayOfModuleItemHandlerInterface.length;
            for (int k = 0; (k < j)
                    && (!arrayOfModuleItemHandlerInterface[k].openItem(
                    new ModuleItemData(NumberUtils.parseInt(arrayOfString[3], 0),
                    this.globalPool.getUserIDCode(),
                    NumberUtils.parseInt(arrayOfString[4], 0),
                    NumberUtils.parseInt(arrayOfString[5], 0),
                    0), false, null)); k++) {
                ;
            }
        }
    }
}
