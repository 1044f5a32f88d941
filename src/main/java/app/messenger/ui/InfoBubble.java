/*
 * Shows a tooltip-style panel: a right-aligned row of action buttons on top and, below it, a
 * gradient bubble holding a wrapped icon label above the main text. The constructor builds the
 * component tree once. populate then refills the buttons, text, colors and fonts from a given
 * tooltip, and it can be called again for each new content. A width cap set through setMaxWidth
 * shapes both the maximum and the preferred size, so a layout can keep the panel narrow.
 */
package app.messenger.ui;

import com.uvc.borders.SideBorder;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.gui.LabelStyle;
import com.uvc.ui.SearchPanel;
import com.uvc.ui.WarningLabel;
import com.uvc.widgets.controls.GradientPanel;
import com.uvc.utils.LookUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.UIManager;

public class InfoBubble extends SearchPanel {

    private JLabel textLabel;
    private JLabel iconLabel;
    private JPanel bubble;
    private JPanel buttonRow;
    private JPanel outer;
    private JToolTip tip;
    /**
     * Width cap in pixels; -1 means no cap, and both size methods then leave the width untouched.
     */
    private int maxWidth = -1;

    public InfoBubble(){

        super(true);

        // Must run first: it creates the labels and panels that the next two lines configure,
        // which are null until then.
        buildLayout();

        iconLabel.setIconTextGap(15);
        bubble.setBorder(new SideBorder(true, false, false, false, null));
    }

    public Dimension getMaximumSize() {
        Dimension size = super.getMaximumSize();
        if(maxWidth != -1) size.width = maxWidth;
        return size;
    }

    // when capped in width, add some height for the wrapped text
    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        // Example: with maxWidth 300 and a natural size of 500x60 the result is 300x80; a natural
        // width of 250 is returned unchanged.
        if(maxWidth != -1 && dim.width > maxWidth) {
            dim.width = maxWidth;
            dim.height += 20;
        }
        return dim;
    }

    public void setMaxWidth(int maxWidth) { this.maxWidth = maxWidth; }
    public void setIcon(Icon icon) { iconLabel.setIcon(icon); }

    public void populate(JToolTip tip, Action[] actions, String text, String extraInfo, Icon warningIcon) {

        updateUI();
        textLabel.updateUI();
        iconLabel.updateUI();

        // Removes the buttons from any earlier call so repeated populate calls don't pile up
        // buttons in the row.
        buttonRow.removeAll();

        for(Action action : actions) {
            // Null entries in the actions array are skipped rather than turned into buttons.
            if(action == null) continue;
            JButton button = SwingPluggableExtensions.createButton(action);

            button.setIconTextGap(2);
            buttonRow.add(button);
        }

        this.tip = tip;

        iconLabel.setIcon(warningIcon);
        iconLabel.setText(extraInfo);
        // tip must be non-null, because its foreground, background and font are read from here on.
        iconLabel.setForeground(tip.getForeground());
        textLabel.setText(text);
        textLabel.setForeground(tip.getForeground());
        textLabel.setFont(tip.getFont());

        // The casts hold because buildLayout creates both buttonRow and bubble as GradientPanel.
        // Other looks get a rounded bubble (arc 10) shading from a darker tooltip background to
        // the tooltip background; system and classic looks get no arc and a white-to-theme-color
        // gradient.
        if(!LookUtils.isSystemLook() && !LookUtils.isClassicLook()) {
            ((GradientPanel)buttonRow).setLargeScreen(com.uvc.ui.PopupMenuUtils.isLargeScreen());
            ((GradientPanel)bubble).setArcSize(10);
            if(tip.getBackground() != null) ((GradientPanel)bubble).setStartColor(tip.getBackground().darker());
            else ((GradientPanel)bubble).setStartColor(Color.white);
            ((GradientPanel)bubble).setEndColor(tip.getBackground());
        }else {

            ((GradientPanel)buttonRow).setLargeScreen(com.uvc.ui.PopupMenuUtils.isLargeScreen());
            ((GradientPanel)bubble).setArcSize(-1);
            ((GradientPanel)bubble).setStartColor(Color.white);
            ((GradientPanel)bubble).setEndColor(com.uvc.ui.PopupMenuUtils.getThemeColors()[1]);
        }
    }

    private void buildLayout() {

        buttonRow = new GradientPanel(Color.white, UIManager.getColor("control"), 0, 30, false, true);
        bubble = new GradientPanel(Color.white, getBackground(), 0, 8, false, true);
        outer = new SearchPanel();
        textLabel = new JLabel();
        iconLabel = new WarningLabel(LabelStyle.WRAPPED);
        setFocusable(false);
        setLayout(new BorderLayout());

        buttonRow.setLayout(new FlowLayout(FlowLayout.RIGHT, 4, 2));

        add(buttonRow, BorderLayout.NORTH);

        bubble.setLayout(new BorderLayout());

        // The outer panel pads the content by 5 pixels and keeps 8 pixels between the icon label
        // at the top and the main text in the center.
        outer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        outer.setLayout(new BorderLayout(0, 8));
        outer.add(textLabel, BorderLayout.CENTER);
        outer.add(iconLabel, BorderLayout.NORTH);
        bubble.add(outer, BorderLayout.CENTER);

        add(bubble, BorderLayout.CENTER);
    }

}
