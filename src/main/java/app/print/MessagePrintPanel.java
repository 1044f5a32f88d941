/*
 * Prints a message with a header that lists subject, sender, recipients, received date and file
 * attachments above the message body. prepareDocument gathers these fields from the message and
 * writes them into a styled text pane as bold, tab-terminated labels followed by plain values. It
 * then wraps that pane together with the body Printable in a PageableDocument. doOk starts
 * printing only when the dialog is closing; otherwise it just reports success.
 */
package app.print;

import com.uvc.AppContext;
import com.uvc.data.MessageRecipientData;
import com.uvc.printing.PageableDocument;
import com.uvc.printing.StyledTextPane;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;

import app.messenger.ui.MessageData;
import printing.PrintPanel;
import core.attachments.MessageAttachment;

import java.awt.BorderLayout;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Properties;

import javax.swing.JTabbedPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class MessagePrintPanel extends PrintPanel {

	private PrinterJob printerJob;
	private final AppContext application;
	private final Printable printable;
	private final MessageData message;
	private JTabbedPane tabbedPane;

	public MessagePrintPanel(AppContext application, Properties defLocaleProps, Printable printable, MessageData message, boolean defaultPanel) {
		this.application = application;
		this.printable = printable;
		this.message = message;
		localeProps = defLocaleProps;
		bDefaultPanel = defaultPanel;
	}

	/**
	 *
	 * Initialize the dialog's non-component-specific items
	 *
	 */
	private void initializeTabs() {
		tabbedPane = new JTabbedPane();

		setLayout(new BorderLayout());
		add(tabbedPane, BorderLayout.CENTER);
	}

	@Override
	protected void initializeComponents() {
		initializeTabs();

		initPageSetup("MessagePrintPanel", false, "", "Letter", false, 0.25, 0.5, 0.3, 0.3);
		tabbedPane.addTab(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Page_Setup"), pageSetupPanel);

		this.applyComponentOrientation(parentDialog.getComponentOrientation());

		this.validate();
	}

	/**
	 * userData must be a PrinterJob, or the cast fails.
	 */
	public Object prepareDocument(Object userData, PageFormat pageFormat, int maxNumPages) {
		this.printerJob = (PrinterJob) userData;

		String subject = message.getSubject();
		String from = MessageRecipientData.getRecipientStr(message.getFrom(), true);
		// Dates use the locale's full date style with a medium time style.
		String sentDate = LocaleUtils.getDateTimeFormat(DateFormat.FULL, DateFormat.MEDIUM).format(message.getSentDate());
		String receivedDate = LocaleUtils.getDateTimeFormat(DateFormat.FULL, DateFormat.MEDIUM).format(message.getReceivedDate());
		String to = MessageRecipientData.getRecipientStr(message.getRecipients(), true);
		String attachs = "";
		// Builds "name (size), name (size)" from the file attachments; a null array leaves attachs
		// empty, so no Attachments line is written.
		MessageAttachment[] attachments = message.getFileAttachments();
		if (attachments != null) {
			StringBuilder attachString = new StringBuilder();
			for (int i = 0; i < attachments.length; i++) {
				if (i > 0)
					attachString.append(", ");

				attachString.append(attachments[i].getFileName()).append(" (").append(StringUtils.formatFileSize(attachments[i].getSize(), true)).append(')');
			}

			attachs = attachString.toString();
		}

		StyledTextPane area = new StyledTextPane();
		StyledDocument doc = area.getStyledDocument();
		StyleContext context = new StyleContext();
		// 10-point base style; the bold style inherits from it, so both share the same font size.
		Style def = context.addStyle("normalAttr", null);
		StyleConstants.setFontSize(def, 10);
		Style defBold = context.addStyle("nameAttr", def);
		StyleConstants.setBold(defBold, true);

		try {
			doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Subject:") + '\t', defBold);
			doc.insertString(doc.getLength(), subject + '\n', def);
			doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "From:") + '\t', defBold);
			doc.insertString(doc.getLength(), from + '\n', def);
			// A null recipient string skips the To line entirely.
			if (to != null) {
				doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "To:") + '\t', defBold);
				// Recipient and attachment text longer than 255 characters is cut to its first 255
				// characters plus " ...".
				if (to.length() > 255)
					to = to.substring(0, 255) + " ...";

				doc.insertString(doc.getLength(), to + '\n', def);
			}
			doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Received:") + '\t', defBold);
			doc.insertString(doc.getLength(), receivedDate + '\n', def);

			if (attachs.length() > 0) {
				doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Attachments:") + '\t', defBold);
				if (attachs.length() > 255)
					attachs = attachs.substring(0, 255) + " ...";

				doc.insertString(doc.getLength(), attachs + '\n', def);
			}
		} catch (Throwable e) {
			UVCLogger.log(e, null, true);
		}

		// The header pane and the body Printable go into one PageableDocument with the page
		// format; the footer pattern numbers pages as "Page - {0}".
		return new PageableDocument(printable, area,
				new MessageFormat("{1}"), 4, new MessageFormat("Page - {0}"), 0, pageFormat, -1);
	}

	public boolean doOk(boolean closeDialog) {
		// While the dialog stays open nothing is printed, but true is still returned.
		if (!closeDialog)
			return true;

		startPrinting();

		return true;
	}

	public String getTitle() {
		return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Messenger\\Message");
	}
}
