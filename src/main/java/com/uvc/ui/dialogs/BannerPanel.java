// The banner at the top of a dialog: an optional bold title, an explaining text and an optional icon on the right.
package com.uvc.ui.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class BannerPanel extends JPanel {

    /** title and icon may be null; text is shown wrapped (as HTML). */
    public BannerPanel(String title, String text, Icon icon) {
        super(new BorderLayout(10, 4));
        setBackground(Color.white);
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("Separator.foreground")),
                BorderFactory.createEmptyBorder(10, 12, 10, 12)));
        if (title != null) {
            JLabel titleLabel = new JLabel(title);
            titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
            add(titleLabel, BorderLayout.NORTH);
        }
        add(new JLabel("<html>" + (text == null ? "" : text) + "</html>"), BorderLayout.CENTER);
        if (icon != null) {
            add(new JLabel(icon), BorderLayout.EAST);
        }
    }

    private javax.swing.JProgressBar busyBar;

    /** Busy: a running bar at the banner's foot tells that the dialog is at work. */
    public void setBusy(boolean busy) {
        if (busy && busyBar == null) {
            busyBar = new javax.swing.JProgressBar();
            busyBar.setIndeterminate(true);
            busyBar.setPreferredSize(new java.awt.Dimension(10, 4));
            busyBar.setBorderPainted(false);
            add(busyBar, BorderLayout.SOUTH);
        } else if (!busy && busyBar != null) {
            remove(busyBar);
            busyBar = null;
        }
        revalidate();
        repaint();
    }

    /** Compact: smaller margins and no icon room, for small dialogs. */
    public void setCompact(boolean compact) {
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("Separator.foreground")),
                compact ? BorderFactory.createEmptyBorder(5, 8, 5, 8) : BorderFactory.createEmptyBorder(10, 12, 10, 12)));
    }
}
