// The window locator of one kind of window whose last bounds are kept in the preferences under a
// key ("x,y,width,height"); with cascade each further open window is set 20 pixels lower right.
package com.uvc.ui.support;

import com.uvc.ui.window.WindowLocator;
import com.uvc.utils.PreferenceProperties;

import java.awt.ComponentOrientation;
import java.awt.Rectangle;
import java.awt.Window;
import javax.swing.SwingUtilities;

public class FramePosition extends WindowLocator {

    private static final int CASCADE_STEP = 20;

    private final String key;
    private final boolean cascade;
    private PreferenceProperties preferences;

    public FramePosition(String key, boolean cascade) {
        this.key = key;
        this.cascade = cascade;
    }

    /** Reads the remembered bounds from the preferences, which also receive them when a window closes. */
    public void load(PreferenceProperties preferences) {
        this.preferences = preferences;
        String value = preferences == null ? null : preferences.getProperty(null, key);
        if (value == null) {
            return;
        }
        String[] parts = value.split(",");
        if (parts.length != 4) {
            return;
        }
        try {
            lastBounds = new Rectangle(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
        } catch (NumberFormatException e) {
            lastBounds = null;
        }
    }

    @Override
    protected Rectangle placeFor(Window window, int index) {
        Rectangle bounds = super.placeFor(window, index);
        if (bounds != null && cascade) {
            bounds.translate(CASCADE_STEP * windows.size(), CASCADE_STEP * windows.size());
        }
        return bounds;
    }

    @Override
    public void windowClosed(Window window, int index) {
        super.windowClosed(window, index);
        if (preferences != null) {
            preferences.setProperty(null, key, lastBounds.x + "," + lastBounds.y + ","
                    + lastBounds.width + "," + lastBounds.height);
        }
    }

    /**
     * Shows the window at its remembered place (registering it, cascaded after the open ones); with
     * activate it is also brought to the front, otherwise it opens behind without taking the focus.
     */
    public void showWindow(Window window, int index, boolean activate) {
        restoreLocation(window, index, false);
        window.setFocusableWindowState(activate);
        window.setVisible(true);
        window.setFocusableWindowState(true);
        if (activate) {
            window.toFront();
        }
    }

    /** Lays the open windows out again after a change of the look. */
    public void refreshUI() {
        for (Window window : windows) {
            SwingUtilities.updateComponentTreeUI(window);
        }
    }

    /** Same as refreshUI. */
    public void reset() {
        refreshUI();
    }

    public void applyOrientation(ComponentOrientation orientation) {
        for (Window window : windows) {
            window.applyComponentOrientation(orientation);
        }
    }
}
