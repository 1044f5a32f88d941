package com.uvc.gui;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/** Puts a title bar (optionally with an icon, optionally bold) above a scroll pane's view. */
public class HeaderDecorator {

    private final boolean bold;
    private final Icon icon;
    private final String title;

    public HeaderDecorator(boolean bold, Icon icon, String title) {
        this.bold = bold;
        this.icon = icon;
        this.title = title;
    }

    public void apply(JScrollPane scrollPane) {
        JLabel header = new JLabel(title, icon, JLabel.LEADING);
        header.setOpaque(true);
        header.setBackground(UIManager.getColor("TableHeader.background"));
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("Separator.foreground")),
                BorderFactory.createEmptyBorder(3, 6, 3, 6)));
        if (bold) {
            header.setFont(header.getFont().deriveFont(Font.BOLD));
        }
        scrollPane.setColumnHeaderView(header);
    }
}
