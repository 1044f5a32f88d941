package com.uvc.printing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.uvc.gui.PrintableEditor;

import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.SwingConstants;

import org.junit.jupiter.api.Test;

class PageableDocumentTest {

    /** A body of the given number of pages that notes the height it is given for each page. */
    private static Printable body(int pages, Map<Integer, Double> heights) {
        return (g, format, index) -> {
            heights.put(index, format.getImageableHeight());
            return index < pages ? Printable.PAGE_EXISTS : Printable.NO_SUCH_PAGE;
        };
    }

    @Test
    void headerBlockTakesRoomOnTheFirstPageOnly() throws Exception {
        Map<Integer, Double> heights = new TreeMap<>();
        StyledTextPane header = new StyledTextPane();
        header.setText("Subject:\tLunch\nFrom:\tann@example.org\n");
        PageableDocument doc = new PageableDocument(body(3, heights), header, new MessageFormat("{1}"),
                SwingConstants.RIGHT, new MessageFormat("Page - {0}"), SwingConstants.CENTER, new PageFormat(), -1);

        assertEquals(3, doc.getNumberOfPages());
        assertTrue(heights.get(0) < heights.get(1));
        assertEquals(heights.get(1), heights.get(2));
        BufferedImage image = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
        assertEquals(Printable.NO_SUCH_PAGE, doc.print(image.createGraphics(), new PageFormat(), 3));
    }

    @Test
    void pageLimitAndEmptyBody() {
        Map<Integer, Double> heights = new TreeMap<>();
        assertEquals(2, new PageableDocument(body(5, heights), null, null, 0, null, 0, new PageFormat(), 2).getNumberOfPages());
        assertEquals(1, new PageableDocument(body(0, heights), new StyledTextPane(), null, 0, null, 0, new PageFormat(), -1).getNumberOfPages());
    }

    @Test
    void pageBreaksFallBetweenLines() {
        List<double[]> lines = new ArrayList<>();
        for (int i = 0; i < 10; i++)
            lines.add(new double[] {i * 15, i * 15 + 15});
        assertEquals(45, PrintableEditor.pageBreak(lines, 0, 50));
        assertEquals(60, PrintableEditor.pageBreak(lines, 0, 60));
        lines.add(new double[] {150, 400});
        assertEquals(300, PrintableEditor.pageBreak(lines, 150, 300));
    }

    @Test
    void editorPagesFollowTheHeightEachPageIsPrintedWith() throws Exception {
        PrintableEditor editor = new PrintableEditor();
        String text = "<html><body>" + "<p>A line of the letter.</p>".repeat(120) + "</body></html>";
        int tall = new PageableDocument(editor.createPrintable(new app.messenger.ui.MessageEditorKit(), text, true),
                null, null, 0, null, 0, new PageFormat(), -1).getNumberOfPages();
        StyledTextPane header = new StyledTextPane();
        header.setText("x\n".repeat(30));
        int withHeader = new PageableDocument(editor.createPrintable(new app.messenger.ui.MessageEditorKit(), text, true),
                header, null, 0, null, 0, new PageFormat(), -1).getNumberOfPages();
        assertTrue(tall > 1);
        assertTrue(withHeader >= tall);
    }
}
