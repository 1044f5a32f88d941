// A header strip with a localized caption, put above a list as its scroll pane's column header.
package com.uvc.ui;

import com.uvc.borders.SideBorder;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class LocalizedHeader extends JPanel {

    private final JLabel label = new JLabel();

    /**
     * A header without caption yet (a plain panel, doubleBuffered as for a JPanel); the caption
     * label is put in on the first setLocalizedText.
     */
    protected LocalizedHeader(boolean doubleBuffered) {
        super(doubleBuffered);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        label.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
    }

    /** A header whose caption is the text of key in bundle; opaque paints its background. */
    public LocalizedHeader(boolean opaque, String bundle, String key) {
        this(true);
        setOpaque(opaque);
        setLocalizedText(bundle, key);
    }

    public void setLocalizedText(String bundle, String key) {
        if (label.getParent() != this) {
            setLayout(new BorderLayout());
            add(label, BorderLayout.CENTER);
        }
        label.setText(LocaleUtils.getString(bundle, key));
    }

    public String getText() {
        return label.getText();
    }

    /** Shows this header above the scroll pane's view, with a line under it. */
    public void attachTo(JScrollPane scrollPane) {
        setBorder(new SideBorder(false, false, true, false, null));
        scrollPane.setColumnHeaderView(this);
    }
}
