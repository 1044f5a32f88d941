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

    /**
     * At least the height of its text: a header row laid out narrower than it asks for (GridBagLayout then
     * takes minimum sizes) keeps the recipients readable.
     */
    @Override
    public java.awt.Dimension getMinimumSize() {
        java.awt.Dimension size = super.getMinimumSize();
        return isMinimumSizeSet() ? size : new java.awt.Dimension(size.width, Math.max(size.height, getPreferredSize().height));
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

    /** Appends the recipient's text, shown as the chip; a refused insertion leaves the field as it was. */
    public void addChip(Component chip, String text) {
        try {
            insertChip(chip, text);
        } catch (BadLocationException e) {
            // the end of the document is always a valid place; nothing was inserted
        }
    }

    /** The number of chips the field shows. */
    public int getChipCount() {
        int count = 0;
        javax.swing.text.Element root = textPane.getStyledDocument().getDefaultRootElement();
        java.util.ArrayDeque<javax.swing.text.Element> pending = new java.util.ArrayDeque<>();
        pending.push(root);
        while (!pending.isEmpty()) {
            javax.swing.text.Element element = pending.pop();
            if (element.isLeaf()) {
                if (StyleConstants.getComponent(element.getAttributes()) != null) {
                    count++;
                }
            } else {
                for (int i = 0; i < element.getElementCount(); i++) {
                    pending.push(element.getElement(i));
                }
            }
        }
        return count;
    }

    /** Shows or hides the field (hidden while its recipients are replaced). */
    public void setFieldVisible(boolean visible) {
        setVisible(visible);
    }

    private Object[] completionUsers = new Object[0];
    private char[] completionSeparators = new char[0];
    private boolean completing;

    /**
     * The entries typing completes from (users, address records or address texts, by their text);
     * an entry ends at ';' or one of the separators.
     */
    public void setCompletionUsers(Object[] users, char[] separators) {
        completionUsers = users == null ? new Object[0] : users.clone();
        completionSeparators = separators == null ? new char[0] : separators.clone();
        if (textPane.getClientProperty("RecipientField.completion") == null) {
            textPane.putClientProperty("RecipientField.completion", Boolean.TRUE);
            textPane.addKeyListener(new java.awt.event.KeyAdapter() {
                @Override
                public void keyTyped(java.awt.event.KeyEvent e) {
                    char c = e.getKeyChar();
                    if (!Character.isISOControl(c) && textPane.isEditable()) {
                        javax.swing.SwingUtilities.invokeLater(RecipientField.this::complete);
                    }
                }
            });
        }
    }

    /** The entries typing completes from; an entry ends at ';'. */
    public void setCompletionUsers(Object[] users) {
        setCompletionUsers(users, new char[0]);
    }

    /** Completes the entry before the caret with the first known entry it starts, the rest selected. */
    private void complete() {
        if (completing) {
            return;
        }
        int caret = textPane.getCaretPosition();
        if (textPane.getSelectionStart() != textPane.getSelectionEnd()) {
            return;
        }
        try {
            Document document = textPane.getDocument();
            String before = document.getText(0, caret);
            int start = before.lastIndexOf(';') + 1;
            for (char separator : completionSeparators) {
                start = Math.max(start, before.lastIndexOf(separator) + 1);
            }
            String prefix = before.substring(start).replaceFirst("^\\s+", "");
            if (prefix.isEmpty() || (caret < document.getLength() && document.getText(caret, 1).charAt(0) != ';')) {
                return;
            }
            for (Object user : completionUsers) {
                String text = user == null ? null : user.toString();
                if (text != null && text.length() > prefix.length() && text.regionMatches(true, 0, prefix, 0, prefix.length())) {
                    completing = true;
                    try {
                        document.insertString(caret, text.substring(prefix.length()), null);
                        textPane.setCaretPosition(caret + text.length() - prefix.length());
                        textPane.moveCaretPosition(caret);
                    } finally {
                        completing = false;
                    }
                    return;
                }
            }
        } catch (BadLocationException e) {
            // the caret moved while the completion waited; nothing to complete
        }
    }

    /** Appends the recipient's text, shown as the chip. */
    public void insertChip(Component chip, String text) throws BadLocationException {
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setComponent(attributes, chip);
        Document document = textPane.getDocument();
        document.insertString(document.getLength(), text, attributes);
    }
}
