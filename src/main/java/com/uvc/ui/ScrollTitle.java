// A title bar shown above the view of a scroll pane (as its column header).
package com.uvc.ui;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class ScrollTitle extends JLabel {

    /** bold: the title in a bold font; icon may be null. */
    public ScrollTitle(boolean bold, Icon icon, String text) {
        super(text, icon, LEADING);
        setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        if (bold) {
            setFont(getFont().deriveFont(Font.BOLD));
        }
    }

    public void installOn(JScrollPane scroll) {
        scroll.setColumnHeaderView(this);
    }
}
