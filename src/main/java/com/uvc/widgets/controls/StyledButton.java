// A button drawn in one of the looks of ButtonStyle: standard, flat (no border until the mouse is
// over it), link (underlined text), plain (icon only), close (a small x that turns red under the
// mouse) or switch. The int is the gap in pixels around the content.
package com.uvc.widgets.controls;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;

public class StyledButton extends JButton {

    private final ButtonStyle style;

    public StyledButton(ButtonStyle style, int margin) {
        this.style = style;
        setBorder(BorderFactory.createEmptyBorder(margin, margin, margin, margin));
        switch (style) {
            case STANDARD:
            case SWITCH:
                setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                        BorderFactory.createEmptyBorder(margin + 2, margin + 6, margin + 2, margin + 6)));
                break;
            case LINK:
                setContentAreaFilled(false);
                setForeground(new Color(0, 70, 200));
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                break;
            default:
                setContentAreaFilled(false);
                setFocusPainted(false);
                setRolloverEnabled(true);
                break;
        }
        if (style == ButtonStyle.CLOSE || style == ButtonStyle.FLAT) {
            addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    if (style == ButtonStyle.CLOSE) {
                        setForeground(new Color(200, 0, 0));
                    } else {
                        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                                BorderFactory.createEmptyBorder(margin, margin, margin, margin)));
                    }
                }

                public void mouseExited(MouseEvent e) {
                    if (style == ButtonStyle.CLOSE) {
                        setForeground(Color.darkGray);
                    } else {
                        setBorder(BorderFactory.createEmptyBorder(margin + 2, margin + 2, margin + 2, margin + 2));
                    }
                }
            });
            if (style == ButtonStyle.CLOSE) {
                setForeground(Color.darkGray);
            } else {
                setBorder(BorderFactory.createEmptyBorder(margin + 2, margin + 2, margin + 2, margin + 2));
            }
        }
    }

    public ButtonStyle getButtonStyle() {
        return style;
    }

    public void setText(String text) {
        super.setText(style == ButtonStyle.LINK && text != null ? "<html><u>" + text + "</u></html>" : text);
    }
}
