// The base of the application's own top-level windows (chat windows): a JFrame that follows the look
// and feel and takes the locale's component orientation when it is first set up.
package com.uvc.ui;

import com.uvc.utils.LocaleUtils;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class BaseFrame extends JFrame {

    /** The kind of window a subclass is (set in its constructor; 1 = chat window). */
    protected int frameStyle;

    public BaseFrame() {
        super();
    }

    /** Shows the frame; with background it appears without taking the focus from the window the user works in. */
    public void showInBackground(boolean background) {
        if (background) {
            setAutoRequestFocus(false);
            setVisible(true);
            setAutoRequestFocus(true);
        } else {
            setVisible(true);
        }
    }

    /** Re-applies the current look and feel to the frame's components. */
    public void updateUI() {
        SwingUtilities.updateComponentTreeUI(this);
    }

    /** Sets the frame up when it is first activated: its components take the locale's orientation. */
    protected void initializeFrame() {
        applyComponentOrientation(LocaleUtils.getOrientation());
    }
}
