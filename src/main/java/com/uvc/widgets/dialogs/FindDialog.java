// The Find dialog of a text view: finds the typed text in the container's document from the caret
// on (downwards or upwards, with or without matching case) and selects it.
package com.uvc.widgets.dialogs;

import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class FindDialog extends JDialog {

    private final ChatLineContainer container;
    private final JTextField textField = new JTextField(20);
    private final JCheckBox caseBox;
    private final JCheckBox upBox;

    /** matchCase: the case box starts checked. */
    public FindDialog(Frame owner, boolean modal, ChatLineContainer container, boolean matchCase) {
        super(owner, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Find"), modal);
        this.container = container;
        caseBox = new JCheckBox(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Match_case"), matchCase);
        upBox = new JCheckBox(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Search_up"));
        JButton findButton = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Find_Next"));
        JButton closeButton = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Close"));
        findButton.addActionListener(e -> findNext());
        textField.addActionListener(e -> findNext());
        closeButton.addActionListener(e -> setVisible(false));

        JPanel fields = new JPanel(new BorderLayout(6, 6));
        fields.add(new JLabel(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Find_what:")), BorderLayout.WEST);
        fields.add(textField, BorderLayout.CENTER);
        JPanel options = new JPanel(new GridLayout(2, 1));
        options.add(caseBox);
        options.add(upBox);
        fields.add(options, BorderLayout.SOUTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(findButton);
        buttons.add(closeButton);
        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(fields, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(findButton);
        pack();
        setLocationRelativeTo(owner);
    }

    /** Finds the next match from the caret in the chosen direction; beeps when there is none. */
    public boolean findNext() {
        String what = textField.getText();
        if (what.isEmpty()) {
            return false;
        }
        Document doc = container.getDocument();
        String text;
        try {
            text = doc.getText(0, doc.getLength());
        } catch (BadLocationException e) {
            return false;
        }
        if (!caseBox.isSelected()) {
            text = text.toLowerCase();
            what = what.toLowerCase();
        }
        int found;
        if (upBox.isSelected()) {
            int from = Math.min(container.getEditor().getSelectionStart(), text.length()) - 1;
            found = from < 0 ? -1 : text.lastIndexOf(what, from);
        } else {
            found = text.indexOf(what, container.getEditor().getSelectionEnd());
        }
        if (found < 0) {
            Toolkit.getDefaultToolkit().beep();
            return false;
        }
        container.selectRange(found, found + what.length(), upBox.isSelected());
        return true;
    }
}
