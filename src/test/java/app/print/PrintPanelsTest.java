package app.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.uvc.AppContext;
import com.uvc.data.ContactInfoData;
import com.uvc.gui.PrintableEditor;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.Map;
import java.util.Properties;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

class PrintPanelsTest {

    private static int pageCount(Printable printable, PageFormat format) throws Exception {
        Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        int pages = 0;
        while (printable.print(g, format, pages) == Printable.PAGE_EXISTS)
            pages++;
        return pages;
    }

    @Test
    void eachContactsLetterStartsOnANewPage() throws Exception {
        PrintableEditor editor = new PrintableEditor();
        editor.setContentType("text/html");
        editor.setText("<html><body><p>Dear [FirstName],</p><p>[Company]</p><p>Regards</p></body></html>");
        ContactInfoData ann = new ContactInfoData(1, 10, Map.of("FirstName", "Ann"));
        ContactInfoData bob = new ContactInfoData(2, 10, Map.of("FirstName", "Bob", "Company", "Long text. ".repeat(1500)));
        ContactInfoData cid = new ContactInfoData(3, 10, Map.of("FirstName", "Cid"));
        AppContext context = new AppContext(null, null);
        assertEquals("Hi Bob, ", context.formatForContact(bob, "Hi [FirstName], [Title]"));

        ContactPrintPanel panel = new ContactPrintPanel(context, new Properties(), editor, new ContactInfoData[] {ann, bob, cid}, true);
        panel.initialize(new JDialog(), null);
        ImagePrinterJob job = new ImagePrinterJob();
        PageFormat format = ((java.awt.print.Pageable) panel.prepare(job, -1)).getPageFormat(0);
        panel.doOk(true);

        int bobPages = pageCount(editor.createPrintable(new app.messenger.ui.MessageEditorKit(),
                context.formatForContact(bob, editor.getText()), true), format);
        assertTrue(bobPages > 1);
        assertEquals(1 + bobPages + 1, job.pages.size());
    }

    @Test
    void flowPanelPutsOneBodyPagePerPageUntilThePrintableEnds() {
        Printable body = (g, format, index) -> {
            if (index >= 3)
                return Printable.NO_SUCH_PAGE;
            g.drawString("body page " + (index + 1), 10, 20);
            return Printable.PAGE_EXISTS;
        };
        MessageFlowPrintPanel panel = new MessageFlowPrintPanel(new AppContext(null, null), new Properties(), body,
                "Lunch", "ann@example.org", "Mon", "Tue", "bob@example.org", true);
        panel.initialize(new JDialog(), null);
        ImagePrinterJob job = new ImagePrinterJob();
        panel.prepare(job, -1);
        panel.doOk(true);
        assertEquals(3, job.pages.size());
    }
}
