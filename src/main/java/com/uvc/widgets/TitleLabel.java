package com.uvc.widgets;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/** A section title: bold text followed by a line to the panel's edge. */
public class TitleLabel extends JPanel {

    private final JLabel label = new JLabel();

    public TitleLabel() {
        super(new BorderLayout(6, 0));
        setOpaque(false);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        add(label, BorderLayout.WEST);
        JPanel line = new JPanel(new GridBagLayout());
        line.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        line.add(new JSeparator(), c);
        add(line, BorderLayout.CENTER);
    }

    public void setTitle(String title) {
        label.setText(title);
    }
}
