// A label that stands for an action: it shows the action's name, icon and description, runs the
// action when clicked, and is underlined in its label color while the mouse is over it.
package com.uvc.ui.labels;

import com.uvc.gui.LabelStyle;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.border.Border;

public class ActionLabel extends JLabel implements MouseListener {

    /** The color of the text and of the underline shown under the mouse. */
    protected Color labelColor;
    private final int height;
    private Action action;
    private boolean rollover;
    private Border plainBorder;
    private boolean underlined;

    /** A label of the style (BOLD: bold text; SECONDARY, CAPTION, STATUS: smaller text), at least height pixels high. */
    public ActionLabel(LabelStyle style, int height) {
        if (style == LabelStyle.BOLD) {
            setFont(getFont().deriveFont(Font.BOLD));
        } else if (style == LabelStyle.SECONDARY || style == LabelStyle.CAPTION || style == LabelStyle.STATUS) {
            setFont(getFont().deriveFont(getFont().getSize2D() - 1f));
        }
        this.height = height;
        this.labelColor = getForeground();
        addMouseListener(this);
    }

    /** Shows the action (name, small icon, description as tooltip) and runs it on a click. */
    public void setAction(Action action) {
        this.action = action;
        setText(action == null ? null : (String) action.getValue(Action.NAME));
        setIcon(action == null ? null : (Icon) action.getValue(Action.SMALL_ICON));
        setToolTipText(action == null ? null : (String) action.getValue(Action.SHORT_DESCRIPTION));
        setEnabled(action == null || action.isEnabled());
    }

    public Action getAction() {
        return action;
    }

    /** Underlines the label in its label color while the mouse is over it; else gives back its border. */
    protected void updateBorder() {
        if (rollover) {
            if (!underlined) {
                plainBorder = getBorder();
                underlined = true;
            }
            Border underline = BorderFactory.createMatteBorder(0, 0, 1, 0, labelColor != null ? labelColor : getForeground());
            setBorder(plainBorder == null ? underline : BorderFactory.createCompoundBorder(plainBorder, underline));
        } else if (underlined) {
            setBorder(plainBorder);
            plainBorder = null;
            underlined = false;
        }
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        return new Dimension(size.width, Math.max(size.height, height));
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (isEnabled() && action != null && e.getButton() == MouseEvent.BUTTON1 && !e.isPopupTrigger()) {
            Object command = action.getValue(Action.ACTION_COMMAND_KEY);
            action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                    command != null ? command.toString() : getText()));
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        rollover = true;
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        updateBorder();
    }

    @Override
    public void mouseExited(MouseEvent e) {
        rollover = false;
        setCursor(null);
        updateBorder();
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }
}
