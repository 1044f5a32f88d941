// The banner at the top of a wizard: an optional bold title, a description that the pages may change,
// and an optional icon on the right.
package com.uvc.ui.wizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class WizardHeader extends JPanel {

    private final JLabel descriptionLabel = new JLabel();

    /** title and icon may be null; the description is shown wrapped unless it is HTML already. */
    public WizardHeader(String title, String description, Icon icon) {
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
        setDescription(description);
        add(descriptionLabel, BorderLayout.CENTER);
        if (icon != null) {
            add(new JLabel(icon), BorderLayout.EAST);
        }
    }

    /** Replaces the description (e.g. when the wizard moves to another page). */
    public void setDescription(String description) {
        String text = description == null ? "" : description;
        descriptionLabel.setText(text.regionMatches(true, 0, "<html>", 0, 6) ? text : "<html>" + text + "</html>");
    }
}
