// A title bar (optional icon, optionally bold) set as the column header of a scroll pane.
package com.uvc.ui;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

public class TitleHeader extends JLabel {

    public TitleHeader(boolean bold, Icon icon, String title) {
        super(title, icon, LEADING);
        setOpaque(true);
        setBackground(UIManager.getColor("TableHeader.background"));
        setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
        if (bold) {
            setFont(getFont().deriveFont(Font.BOLD));
        }
    }

    /** Shows this title above the view of the scroll pane. */
    public void attachTo(JScrollPane scrollPane) {
        scrollPane.setColumnHeaderView(this);
    }
}
