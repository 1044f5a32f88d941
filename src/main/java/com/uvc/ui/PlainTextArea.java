// A text area for plain text: monospaced font, lines wrap at word boundaries.
package com.uvc.ui;

import java.awt.Font;

import javax.swing.JTextArea;

public class PlainTextArea extends JTextArea {

    public PlainTextArea() {
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, getFont().getSize()));
        setLineWrap(true);
        setWrapStyleWord(true);
    }
}
