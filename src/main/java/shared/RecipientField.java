// A scrollable field of recipients: a text pane holding addresses separated by ';', where an
// address may be shown as a chip (a component over the address text).
package shared;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class RecipientField extends JScrollPane {

    private final JTextPane textPane = new JTextPane();

    /**
     * displayOnly: the field shows recipients in a message view (no border, the background shows through);
     * editable: the user may type in it.
     */
    public RecipientField(boolean displayOnly, boolean editable) {
        setViewportView(textPane);
        setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        textPane.setEditable(editable);
        if (displayOnly) {
            setBorder(null);
            setOpaque(false);
            getViewport().setOpaque(false);
            textPane.setOpaque(false);
        }
    }

    public JTextPane getTextPane() {
        return textPane;
    }

    /** The component the recipients are typed and dropped in. */
    public JTextComponent getTextComponent() {
        return textPane;
    }

    public void setText(String text) {
        textPane.setText(text);
    }

    public void setEditable(boolean editable) {
        textPane.setEditable(editable);
    }

    /** The number of recipients: the non-blank entries between ';'. */
    public int getRecipientCount() {
        int count = 0;
        for (String entry : textPane.getText().split(";")) {
            if (!entry.trim().isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /** Appends the recipient's text, shown as the chip. */
    public void insertChip(Component chip, String text) throws BadLocationException {
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setComponent(attributes, chip);
        Document document = textPane.getDocument();
        document.insertString(document.getLength(), text, attributes);
    }
}
