// The quick search field: Enter passes the command "QuickFindAction`" to the listener; an optional
// menu of search options opens from the field's left end; while empty and unfocused the field shows
// a grey prompt text.
package com.uvc.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTextField;

public class SearchField extends JTextField {

    /** The command of a search started from the field. */
    public static final String QUICK_FIND = "QuickFindAction`";

    /** Width of the left end that opens the options menu. */
    static final int MENU_WIDTH = 16;

    private String promptText;
    private JPopupMenu optionsMenu;
    private ActionListener searchListener;

    public SearchField() {
    }

    public static SearchField create(ActionListener listener, JPopupMenu optionsMenu) {
        SearchField field = new SearchField();
        field.setColumns(14);
        field.setActionCommand(QUICK_FIND);
        field.searchListener = listener;
        if (listener != null) {
            field.addActionListener(listener);
        }
        field.optionsMenu = optionsMenu;
        if (optionsMenu != null) {
            Insets m = field.getMargin();
            field.setMargin(new Insets(m.top, m.left + MENU_WIDTH, m.bottom, m.right));
            field.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (e.getX() < MENU_WIDTH) {
                        field.optionsMenu.show(field, 0, field.getHeight());
                    }
                }
            });
        }
        return field;
    }

    /** A new field for the new look, with this one's listener, menu, text and prompt. */
    public SearchField refreshLookAndFeel(ActionListener listener) {
        if (optionsMenu != null) {
            optionsMenu.updateUI();
        }
        SearchField field = create(listener, optionsMenu);
        field.setText(getText());
        field.setPromptText(promptText);
        return field;
    }

    public void setPromptText(String promptText) {
        this.promptText = promptText;
        repaint();
    }

    /** Tells the user the field cannot take a new query yet (a search is still running): a beep. */
    public void indicateBusy() {
        java.awt.Toolkit.getDefaultToolkit().beep();
    }

    public void clear() {
        setText("");
    }

    /** Puts text in the field and starts the search for it. */
    public void setQuery(String text) {
        setText(text);
        requestFocusInWindow();
        if (searchListener != null) {
            searchListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, QUICK_FIND));
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (promptText != null && getText().isEmpty() && !hasFocus()) {
            Insets insets = getInsets();
            g.setColor(Color.GRAY);
            g.setFont(getFont());
            g.drawString(promptText, insets.left, insets.top + g.getFontMetrics().getAscent());
        }
    }
}
