package com.uvc.widgets;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** A text field's document that takes at most maxLength characters (optionally upper-casing them). */
public class LengthLimitedDocument extends PlainDocument {

    private final int maxLength;
    private final boolean upperCase;

    public LengthLimitedDocument(int maxLength, boolean upperCase) {
        this.maxLength = maxLength;
        this.upperCase = upperCase;
    }

    @Override
    public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
        if (text == null) {
            return;
        }
        int room = maxLength - getLength();
        if (room <= 0) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        String accepted = text.length() > room ? text.substring(0, room) : text;
        if (accepted.length() < text.length()) {
            Toolkit.getDefaultToolkit().beep();
        }
        super.insertString(offset, upperCase ? accepted.toUpperCase() : accepted, attributes);
    }
}
