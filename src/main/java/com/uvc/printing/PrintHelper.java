// Prints the content of a text pane (a chat or its history): the pane's document is laid out on a
// copy at the page's width and cut into pages between lines of text. print() asks the user for the
// printer and prints.
package com.uvc.printing;

import com.uvc.gui.PrintableEditor;
import com.uvc.utils.UVCLogger;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JTextPane;
import javax.swing.text.Document;

public class PrintHelper implements Printable {

    private final Printable pages;

    private final JTextPane copy;

    private final Document document;

    /** Prints what pane shows; with shrinkToFit, content wider than the page is scaled down. */
    public PrintHelper(JTextPane pane, boolean shrinkToFit) {
        copy = new JTextPane();
        document = pane.getDocument();
        copy.setEditorKit(pane.getEditorKit());
        copy.setDocument(document);
        copy.setEditable(false);
        this.pages = new PrintableEditor.PagePrintable(copy, shrinkToFit);
    }

    /** Shows the print dialog and prints helper's pages on the printer chosen; false when cancelled or failed. */
    public static boolean print(PrintHelper helper) {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(helper);
        if (helper.copy.getDocument() != helper.document) {
            helper.copy.setDocument(helper.document);
        }
        try {
            if (!job.printDialog()) {
                return false;
            }
            job.print();
            return true;
        } catch (PrinterException e) {
            UVCLogger.log(e, "PrintHelper.print: " + e, false);
            return false;
        } finally {
            helper.copy.setDocument(helper.copy.getEditorKit().createDefaultDocument());
        }
    }

    @Override
    public int print(Graphics graphics, PageFormat format, int pageIndex) throws PrinterException {
        return pages.print(graphics, format, pageIndex);
    }
}
