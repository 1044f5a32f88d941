/*
 * Prints the same editor text once per contact, each copy formatted for that contact by the
 * application context, as one continuous print job. prepareDocument captures the text and builds a
 * Printable for the first contact. The panel then acts as its own Pageable and Printable, so every
 * page request reaches print(). That method maps the job's global page index to a contact and to a
 * page within that contact's copy. It switches Printables as needed and records each copy's page
 * count the first time that copy runs out of pages.
 */
package app.print;

import com.uvc.data.ContactInfoData;
import com.uvc.gui.PrintableEditor;
import com.uvc.AppContext;
import com.uvc.utils.LocaleUtils;

import printing.PrintPanel;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Properties;

import javax.swing.JTabbedPane;

public class ContactPrintPanel extends PrintPanel implements Pageable, Printable {

	private PageFormat pageFormat;
	private PrinterJob printerJob;
	/**
	 * Printable for the contact at currentIndex; it is rebuilt whenever print() moves to another
	 * contact.
	 */
	private Printable currentPrintable;
	private String currentText;
	private int currentIndex = 0;
	private final AppContext appContext;
	private final PrintableEditor printer;
	private final ContactInfoData[] contacts;
	private JTabbedPane tabbedPane;
	/**
	 * Page count of each contact's copy, indexed like contacts; 0 means the count is not known yet
	 * because that copy has not run out of pages.
	 */
	private final int[] consumedHeights;

	public ContactPrintPanel(AppContext appContext, Properties defLocaleProps, PrintableEditor printer, ContactInfoData[] contacts, boolean defaultPanel) {
		this.appContext = appContext;
		 this.printer = printer;
		this.contacts = contacts;
		this.localeProps = defLocaleProps;
		bDefaultPanel = defaultPanel;
		consumedHeights = new int[contacts.length];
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
	 * userData must be a PrinterJob, and contacts must be non-empty because contacts[currentIndex]
	 * is formatted right away.
	 */
	public Object prepareDocument(Object userData, PageFormat pageFormat, int maxNumPages) {
		this.printerJob = (PrinterJob) userData;
		this.pageFormat = pageFormat;

		currentText = printer.getText();
		currentPrintable = printer.createPrintable(new app.messenger.ui.MessageEditorKit(), appContext.formatForContact(contacts[currentIndex], currentText), true);

		return this;
	}

	public boolean doOk(boolean closeDialog) {
		if (!closeDialog)
			return true;

		startPrinting();

		return true;
	}

	public String getTitle() {
		return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Messenger\\Message");
	}

	/**
	 * Implements the print() method of the Printable interface. It prints
	 * the specified pageIndex using the given graphics context.
	 */
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
		// Walks the known page counts to find the contact that owns pageIndex. With counts {2, 0}
		// and pageIndex 3, contact 0 covers pages 0–1, so startPageIndex becomes 2 and contact 1
		// is chosen with local page 1.
		int startPageIndex = 0;
		for (int i = 0; i < consumedHeights.length; i++) {
			if (consumedHeights[i] == 0 || startPageIndex + consumedHeights[i] > pageIndex) {
				// The job may ask for an earlier page again, so the Printable is rebuilt whenever
				// the owning contact differs from the current one.
				if (i != currentIndex) {
					currentIndex = i;
					currentPrintable = printer.createPrintable(new app.messenger.ui.MessageEditorKit(), appContext.formatForContact(contacts[currentIndex], currentText), true);
				}

				break;
			}

			startPageIndex += consumedHeights[i];
		}

		int result = currentPrintable.print(g, pageFormat, pageIndex - startPageIndex);

		// The copy has ended, and its length equals the local index that failed, e.g. 2 for a copy
		// with pages 0 and 1. The next contact's first page then fills this global page.
		if (result == NO_SUCH_PAGE) {
			consumedHeights[currentIndex] = pageIndex - startPageIndex;

			if (currentIndex + 1 < contacts.length) {
				currentPrintable = printer.createPrintable(new app.messenger.ui.MessageEditorKit(), appContext.formatForContact(contacts[++currentIndex], currentText), true);

				return currentPrintable.print(g, pageFormat, 0);
			}
		}

		// After the last contact, NO_SUCH_PAGE passes through and ends the job.
		return result;
	}

	@Override
	public int getNumberOfPages() {
		// The page count stays open, so the job keeps calling print() until it returns
		// NO_SUCH_PAGE.
		return UNKNOWN_NUMBER_OF_PAGES;
	}

	@Override
	public PageFormat getPageFormat(int pageIndex) {
		return pageFormat;
	}

	@Override
	public Printable getPrintable(int pageIndex) {
		return this;
	}
}
