package app.chat;

import static org.junit.jupiter.api.Assertions.*;

import client.session.ClientSession;
import com.uvc.data.UserInfoData;
import crypto.cipher.MessageCipher;
import messenger.protocol.ChannelRequest;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.GregorianCalendar;
import java.util.Properties;

import javax.swing.JTextPane;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

/** Rules of the chat parts: history lines, chat message framing, bubble layout and line breaks. */
class ChatRulesTest {

    @Test
    void historyEntriesAreParsedFromTheStoredLines() {
        String secret = MessageCipher.encrypt("secret", 0x2a, 0, 0);
        String raw = "ann\u000b10:20:30\u000b0\u000bhello\f1f\u000b11:00:00\u000b4\u000bhi\fbroken\u000bx\f"
                + "2a\u000b12:00:00\u000b204\u000b" + secret;
        HistoryRow row = new HistoryRow(1, new GregorianCalendar(2026, 0, 15).getTime(), raw, true);
        HistoryEntry[] entries = row.parseEntries(new ClientSession(new Properties()),
                new UserInfoData[] {new UserInfoData(0, 0x1f, "Bob")}, "Someone");

        assertEquals(4, entries.length);
        assertEquals("ann", entries[0].name);
        assertEquals(0, entries[0].userId);
        assertEquals("hello", entries[0].text);
        // the time of day is GMT on the row's day
        assertEquals(LocalDate.of(2026, 1, 15).atTime(LocalTime.of(10, 20, 30)).toInstant(ZoneOffset.UTC),
                entries[0].date.toInstant());
        assertEquals("Bob", entries[1].name);
        assertEquals(0x1f, entries[1].userId);
        assertEquals("Someone", entries[2].name);
        assertEquals("secret", entries[2].text);
        assertNull(entries[3], "the line with too few parts is skipped");
    }

    @Test
    void chatMessageStripsPrefixSplitsHeaderAndDecrypts() {
        ChannelRequest source = new ChannelRequest("", "ann", 7, 8, 10);
        source.flags = 0x400;
        ChatMessage plain = new ChatMessage(source, "");
        plain.parseMessage("UVC10 head\rbody", 3);
        assertEquals("head", plain.header);
        assertEquals("body", plain.getText());

        source.flags = 0x600;
        ChatMessage sealed = new ChatMessage(source, "");
        sealed.parseMessage("UVC10 " + MessageCipher.encrypt("top\rtext", 7, 3, 0), 3);
        assertEquals("top", sealed.header);
        assertEquals("text", sealed.getText());
    }

    @Test
    void bubblesLeaveAQuarterOfTheExtraWidthOnTheFarSide() {
        JTextPane pane = new JTextPane();
        pane.setEditorKit(new BubbleEditorKit());
        pane.setText("hello");
        Style left = pane.addStyle("bubbleLeftParagraphStyle", null);
        pane.getStyledDocument().setParagraphAttributes(0, 1, left, false);
        pane.setSize(500, 200);
        BubbleParagraphView view = findBubble(pane.getUI().getRootView(pane));
        assertNotNull(view);

        view.setSize(500, 50);
        assertEquals(100, view.getRightInset());
        assertEquals(0, view.getLeftInset());
        view.setSize(90, 50);
        assertEquals(0, view.getRightInset());

        Style right = pane.addStyle("bubbleRightParagraphStyle", null);
        pane.getStyledDocument().setParagraphAttributes(0, 1, right, true);
        view = findBubble(pane.getUI().getRootView(pane));
        view.setSize(300, 50);
        assertEquals(50, view.getLeftInset());
        assertEquals(0, view.getRightInset());
    }

    @Test
    void aBrElementForcesALineBreak() throws Exception {
        HTMLEditorKit kit = new HTMLEditorKit();
        HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
        kit.read(new StringReader("<p>ab<br>cd</p>"), doc, 0);
        Element br = find(doc.getDefaultRootElement(), "br");
        assertNotNull(br);
        assertEquals(View.ForcedBreakWeight, new LineBreakView(br).getBreakWeight(View.X_AXIS, 0, 100));
        Element text = doc.getCharacterElement(1);
        assertTrue(new LineBreakView(text).getBreakWeight(View.X_AXIS, 0, 1000) < View.ForcedBreakWeight);
    }

    private static BubbleParagraphView findBubble(View view) {
        if (view instanceof BubbleParagraphView)
            return (BubbleParagraphView) view;
        for (int i = 0; i < view.getViewCount(); i++) {
            BubbleParagraphView found = findBubble(view.getView(i));
            if (found != null)
                return found;
        }
        return null;
    }

    private static Element find(Element e, String name) {
        if (name.equals(e.getName()))
            return e;
        for (int i = 0; i < e.getElementCount(); i++) {
            Element found = find(e.getElement(i), name);
            if (found != null)
                return found;
        }
        return null;
    }
}
