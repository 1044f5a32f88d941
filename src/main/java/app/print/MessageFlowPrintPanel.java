/*
 * Prints a message through a flow document: a header block with subject, sender, recipients and
 * received date on the first page, followed by the message Printable cut into page-sized slices.
 * initializeComponents builds the page-setup tab. prepareDocument sets up the flow document with a
 * bold label style and today's date in medium format. When the dialog closes, doOk fills that
 * document page by page and starts printing. The recipients field is shortened in place, so any
 * later doOk sees the truncated text.
 */
package app.print;

import com.klg.jclass.page.JCFlow;
import com.uvc.AppContext;
import com.uvc.utils.LocaleUtils;

import printing.PrintPanel;
import ui.page.preview.EmbeddedPreview;
import ui.page.preview.PrintableComponentPage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.awt.print.Printable;
import java.util.Calendar;
import java.util.Properties;

import javax.swing.JTabbedPane;

public class MessageFlowPrintPanel extends PrintPanel {

	private Printable printable;
	private final AppContext application;
	private final String subject;
	private final String from;
	private final String sentDate;
	private final String receivedDate;
	private String recipients;
	private JTabbedPane tabbedPane;

	public MessageFlowPrintPanel(AppContext application, Properties defLocaleProps, Printable printable, String subject, String from, String sentDate, String receivedDate, String to, boolean defaultPanel) {
		this.application = application;
		this.printable = printable;
		this.subject = subject;
		this.from = from;
		this.sentDate = sentDate;
		this.receivedDate = receivedDate;
		recipients = to;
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

	public Object prepareDocument(Object userData, java.awt.print.PageFormat pageFormat, int maxNumPages) {
		// The style is cloned so that changing its alignment does not alter the shared BOLD style.
		com.klg.jclass.page.JCTextStyle labelStyle = (com.klg.jclass.page.JCTextStyle) com.klg.jclass.page.JCTextStyle.BOLD.clone();
		labelStyle.setAlignment(3);

		return prepareFlowDocument(userData, false, LocaleUtils.getDateFormat(java.text.DateFormat.MEDIUM).format(Calendar.getInstance().getTime()), null, labelStyle, null, null, pageFormat, maxNumPages);
	}

	public boolean doOk(boolean closeDialog) {
		if (!closeDialog)
			return true;

		// The header and the page slices are appended to the panel's document through this flow.
		JCFlow flow = new JCFlow(document);

		Rectangle2D.Double pageBounds = pageSetupPanel.getPrintableBounds(pageSetupPanel.getSelectedFormat(true), true);
		// The height loses 0.7 before the conversion to points. For example, a 10 × 7.5 inch area
		// becomes 9.3 × 7.5, which is 669.6 × 540 points, then 664.6 × 530 after the margin; the
		// Dimension below truncates this to 664 × 530.
		pageBounds.height -= 0.7f;
		// Convert the printable area from inches to points
		pageBounds.height *= 72;
		pageBounds.width *= 72;

		// Leave a small margin
		pageBounds.height -= 5;
		pageBounds.width -= 10;

		// At most 50 slices are laid out; the loop stops earlier once a slice lies past the end of
		// the Printable.
		for (int i = 0; i < 50; i++) {
			// These are the default placement and size for every slice after the first.
			com.klg.jclass.page.JCUnit.Point position = new com.klg.jclass.page.JCUnit.Point(com.klg.jclass.page.JCUnit.POINTS, 5.0, 5.0);
			Dimension size = new Dimension((int) pageBounds.width, (int) pageBounds.height);

			if (i == 0) {
				com.klg.jclass.page.JCTextStyle boldStyle = (com.klg.jclass.page.JCTextStyle) com.klg.jclass.page.JCTextStyle.BOLD.clone();
				com.klg.jclass.page.JCTextStyle normalStyle = (com.klg.jclass.page.JCTextStyle) com.klg.jclass.page.JCTextStyle.NORMAL.clone();

				// On the first page the slice starts 100 points down and is shortened by the same
				// amount, leaving room for the header lines written above it.
				position = new com.klg.jclass.page.JCUnit.Point(com.klg.jclass.page.JCUnit.POINTS, 5.0, 100.0);
				size.height -= 100;

				flow.setCurrentTextStyle(boldStyle);
				flow.print(" " + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Subject:"));
				flow.setCurrentTextStyle(normalStyle);
				flow.print(" " + subject);
				flow.newLine();
				flow.setCurrentTextStyle(boldStyle);
				flow.print(" " + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "From:"));
				flow.setCurrentTextStyle(normalStyle);
				flow.print(" " + from);
				flow.newLine();
				if (recipients != null) {
					flow.setCurrentTextStyle(boldStyle);
					flow.print(" " + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "To:"));
					flow.setCurrentTextStyle(normalStyle);
					// A recipient list longer than 255 characters is cut to its first 255 plus "
					// ...", and the field keeps the shortened value.
					if (recipients.length() > 255)
						recipients = recipients.substring(0, 255) + " ...";

					flow.print(" " + recipients);
					flow.newLine();
				}
				flow.setCurrentTextStyle(boldStyle);
				flow.print(" " + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Received:"));
				flow.setCurrentTextStyle(normalStyle);
				flow.print(" " + receivedDate);
				flow.newLine();
			}

			// Slice i of the message Printable, at the computed page size.
			PrintableComponentPage page = new PrintableComponentPage(
					printable, size, i);

			// The header has already been written at this point, so a message with no slices still
			// prints it.
			if (page.isPastEnd())
				break;

			// Every slice after the first begins on a new page.
			if (i > 0)
				flow.newPage();

			// An embedded preview takes the slice as an embedded component; otherwise the slice is
			// pasted into the current frame at the chosen position.
			if (previewPane instanceof EmbeddedPreview)
				flow.embedComponent(page);
			else
				flow.getCurrentFrame().pasteComponent(page, position);
		}

		startPrinting();

		return true;
	}

	public String getTitle() {
		return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Messenger\\Message");
	}
}
