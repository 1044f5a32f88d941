// The emoticon theme of the chat: the emoticons (their text, name and picture), and the
// replacement of emoticon text in a text pane by its picture. The text itself stays in the
// document (the run of characters only shows as the picture), so what is sent or saved is the text.
package client.theme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class EmoticonTheme {

    /** One emoticon: the text typed for it, its name and its picture. */
    public static final class Emoticon {
        public final String text;
        public final String name;
        final int face;

        Emoticon(String text, String name, int face) {
            this.text = text;
            this.name = name;
            this.face = face;
        }

        /** The picture at size pixels (0: the theme's size). */
        public Icon getIcon(int size) {
            return new FaceIcon(face, size > 0 ? size : DEFAULT_SIZE);
        }

        public String toString() {
            return text;
        }
    }

    static final int DEFAULT_SIZE = 19;
    private static final int SMILE = 0, SAD = 1, WINK = 2, GRIN = 3, TONGUE = 4, SURPRISED = 5, NEUTRAL = 6, CRY = 7;

    private final Emoticon[] emoticons = {
        new Emoticon(":-)", "Smile", SMILE), new Emoticon(":)", "Smile", SMILE),
        new Emoticon(":-(", "Sad", SAD), new Emoticon(":(", "Sad", SAD),
        new Emoticon(";-)", "Wink", WINK), new Emoticon(";)", "Wink", WINK),
        new Emoticon(":-D", "Grin", GRIN), new Emoticon(":D", "Grin", GRIN),
        new Emoticon(":-P", "Tongue", TONGUE), new Emoticon(":P", "Tongue", TONGUE),
        new Emoticon(":-O", "Surprised", SURPRISED), new Emoticon(":O", "Surprised", SURPRISED),
        new Emoticon(":-|", "Neutral", NEUTRAL), new Emoticon(":|", "Neutral", NEUTRAL),
        new Emoticon(":'(", "Crying", CRY),
    };
    private int animationDelay = 0;
    private volatile boolean replacing = false;

    /** The emoticons of the theme, in menu order. */
    public Emoticon[] getEmoticons() {
        return emoticons.clone();
    }

    /** The text of the emoticon at index (of getEmoticons), "" for none. */
    public String getEmoticon(int index) {
        return index >= 0 && index < emoticons.length ? emoticons[index].text : "";
    }

    /** Milliseconds between frames of animated pictures; 0 when the theme's pictures are still. */
    public int getAnimationDelay() {
        return animationDelay;
    }

    public void setAnimationDelay(int animationDelay) {
        this.animationDelay = animationDelay;
    }

    /** True while the theme changes a document's attributes itself (its own edits are no user input). */
    public boolean isReplacing() {
        return replacing;
    }

    /**
     * Shows each emoticon text from offset on (and the few characters before it) in pane as its
     * picture, fontSize pixels high (0: the theme's size). attributes (or the text's own) are
     * kept on the run. In an input pane (input), a run that no longer reads as an emoticon after
     * an edit shows as text again. The change runs after the current document event. timer
     * repaints animated pictures.
     */
    public void replaceEmoticons(JTextPane pane, AttributeSet attributes, int offset, boolean input, boolean removed,
                                 int fontSize, Timer timer) {
        SwingUtilities.invokeLater(() -> {
            replacing = true;
            try {
                replaceNow(pane, attributes, offset, input, fontSize);
            } catch (BadLocationException ignored) {
                // the document changed meanwhile: the next change replaces again
            } finally {
                replacing = false;
            }
            if (timer != null && animationDelay > 0 && !timer.isRunning()) {
                timer.start();
            }
        });
    }

    private void replaceNow(JTextPane pane, AttributeSet attributes, int offset, boolean input, int fontSize)
            throws BadLocationException {
        StyledDocument doc = pane.getStyledDocument();
        int start = Math.max(0, Math.min(offset, doc.getLength()) - 3);
        int length = doc.getLength() - start;
        if (length <= 0) {
            return;
        }
        if (input) {
            // runs shown as a picture whose text is no emoticon any more show as text again
            int pos = start;
            while (pos < doc.getLength()) {
                Element run = doc.getCharacterElement(pos);
                int runEnd = Math.min(run.getEndOffset(), doc.getLength());
                if (StyleConstants.getIcon(run.getAttributes()) != null) {
                    String text = doc.getText(run.getStartOffset(), runEnd - run.getStartOffset());
                    if (find(text, 0) == null || find(text, 0).text.length() != text.length()) {
                        SimpleAttributeSet plain = new SimpleAttributeSet(run.getAttributes());
                        plain.removeAttribute(StyleConstants.IconAttribute);
                        plain.removeAttribute(javax.swing.text.AbstractDocument.ElementNameAttribute);
                        doc.setCharacterAttributes(run.getStartOffset(), runEnd - run.getStartOffset(), plain, true);
                    }
                }
                pos = Math.max(runEnd, pos + 1);
            }
        }
        String text = doc.getText(start, length);
        int i = 0;
        while (i < text.length()) {
            Emoticon e = find(text, i);
            if (e == null) {
                i++;
                continue;
            }
            int pos = start + i;
            Element run = doc.getCharacterElement(pos);
            if (StyleConstants.getIcon(run.getAttributes()) == null) {
                SimpleAttributeSet shown = new SimpleAttributeSet(attributes != null ? attributes : run.getAttributes());
                StyleConstants.setIcon(shown, e.getIcon(fontSize > 0 ? fontSize + 4 : 0));
                doc.setCharacterAttributes(pos, e.text.length(), shown, true);
            }
            i += e.text.length();
        }
    }

    /** The longest emoticon whose text starts at index of text, or null. */
    private Emoticon find(String text, int index) {
        Emoticon best = null;
        for (Emoticon e : emoticons) {
            if (text.startsWith(e.text, index) && (best == null || e.text.length() > best.text.length())) {
                best = e;
            }
        }
        return best;
    }

    /** A face drawn at a size: a yellow disc with eyes and a mouth that tells the mood. */
    private static final class FaceIcon implements Icon {
        private final int face;
        private final int size;

        FaceIcon(int face, int size) {
            this.face = face;
            this.size = size;
        }

        public int getIconWidth() {
            return size;
        }

        public int getIconHeight() {
            return size;
        }

        public void paintIcon(Component c, Graphics graphics, int x, int y) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.translate(x, y);
                int s = size - 1;
                g.setColor(new Color(255, 214, 0));
                g.fillOval(0, 0, s, s);
                g.setColor(new Color(120, 80, 0));
                g.setStroke(new BasicStroke(Math.max(1f, size / 14f)));
                g.drawOval(0, 0, s, s);
                int eye = Math.max(2, size / 7);
                int eyeY = s * 3 / 10;
                if (face == WINK) {
                    g.fillOval(s * 3 / 10 - eye / 2, eyeY, eye, eye);
                    g.drawLine(s * 6 / 10, eyeY + eye / 2, s * 6 / 10 + eye, eyeY + eye / 2);
                } else {
                    g.fillOval(s * 3 / 10 - eye / 2, eyeY, eye, eye);
                    g.fillOval(s * 7 / 10 - eye / 2, eyeY, eye, eye);
                }
                int mx = s / 4, mw = s / 2, my = s * 5 / 10, mh = s * 3 / 10;
                switch (face) {
                    case SAD:
                    case CRY:
                        g.drawArc(mx, my + mh / 2, mw, mh, 0, 180);
                        if (face == CRY) {
                            g.setColor(new Color(60, 140, 255));
                            g.fillOval(s * 2 / 10, eyeY + eye + 1, eye, eye + 1);
                        }
                        break;
                    case GRIN:
                        g.fillArc(mx, my - mh / 3, mw, mh, 180, 180);
                        break;
                    case TONGUE:
                        g.drawLine(mx, my + mh / 3, mx + mw, my + mh / 3);
                        g.setColor(new Color(230, 60, 80));
                        g.fillOval(s / 2 - eye, my + mh / 3, eye * 2, eye * 2);
                        break;
                    case SURPRISED:
                        g.drawOval(s / 2 - eye, my, eye * 2, eye * 2);
                        break;
                    case NEUTRAL:
                        g.drawLine(mx, my + mh / 2, mx + mw, my + mh / 2);
                        break;
                    default:
                        g.drawArc(mx, my - mh / 2, mw, mh, 180, 180);
                }
            } finally {
                g.dispose();
            }
        }
    }
}
