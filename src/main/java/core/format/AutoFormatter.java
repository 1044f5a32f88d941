// Automatic formatting of a message body: web addresses (http, https, ftp, www.) and e-mail addresses
// in the text become links. While typing only the paragraph at the change is looked at, after a pause.
package core.format;

import com.uvc.ui.graphics.AutoSaveTimer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTML;

public class AutoFormatter {

    private static final Pattern LINK = Pattern.compile(
            "\\b((?:https?|ftp)://[^\\s<>\"]+[^\\s<>\".,;:!?)]|www\\.[^\\s<>\"]+[^\\s<>\".,;:!?)]"
                    + "|[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+)");

    private volatile boolean busy;

    /** True while the formatter changes a document (its own changes are not to be formatted again). */
    public boolean isBusy() {
        return busy;
    }

    /**
     * Turns the addresses in the editor's text into links, from bodyStart on. typing: only the paragraph
     * at offset is formatted, after the timer's pause (a deletion needs no new links and is skipped).
     * flags is reserved (0).
     */
    public void format(JTextComponent editor, int bodyStart, int offset, boolean typing, boolean isDelete, int flags,
            AutoSaveTimer timer) {
        if (!(editor.getDocument() instanceof StyledDocument)) {
            return;
        }
        if (typing) {
            if (isDelete || timer == null) {
                return;
            }
            timer.schedule(() -> formatParagraph(editor, bodyStart, offset));
        } else {
            StyledDocument document = (StyledDocument) editor.getDocument();
            formatRange(document, Math.max(0, bodyStart), document.getLength());
        }
    }

    private void formatParagraph(JTextComponent editor, int bodyStart, int offset) {
        StyledDocument document = (StyledDocument) editor.getDocument();
        int position = Math.min(Math.max(offset, 0), document.getLength());
        Element paragraph = document.getParagraphElement(position);
        int start = Math.max(paragraph.getStartOffset(), Math.max(0, bodyStart));
        int end = Math.min(paragraph.getEndOffset(), document.getLength());
        if (end > start) {
            formatRange(document, start, end);
        }
    }

    private void formatRange(StyledDocument document, int start, int end) {
        String text;
        try {
            text = document.getText(start, end - start);
        } catch (BadLocationException e) {
            return;
        }
        busy = true;
        try {
            Matcher matcher = LINK.matcher(text);
            while (matcher.find()) {
                int linkStart = start + matcher.start();
                if (isLink(document, linkStart)) {
                    continue;
                }
                String address = matcher.group(1);
                String href = address.indexOf('@') > 0 && address.indexOf("://") < 0 && !address.startsWith("www.")
                        ? "mailto:" + address
                        : address.startsWith("www.") ? "http://" + address : address;
                SimpleAttributeSet anchor = new SimpleAttributeSet();
                anchor.addAttribute(HTML.Attribute.HREF, href);
                SimpleAttributeSet attributes = new SimpleAttributeSet();
                attributes.addAttribute(HTML.Tag.A, anchor);
                document.setCharacterAttributes(linkStart, address.length(), attributes, false);
            }
        } finally {
            busy = false;
        }
    }

    private static boolean isLink(StyledDocument document, int offset) {
        AttributeSet attributes = document.getCharacterElement(offset).getAttributes();
        return attributes.getAttribute(HTML.Tag.A) != null;
    }
}
