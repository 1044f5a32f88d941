// A split pane that keeps its divider position in the user's preferences under a key of its own.
package com.uvc.ui;

import com.uvc.utils.PreferenceProperties;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

public class PersistentSplitPane extends JSplitPane {

    private int defaultDividerLocation = -1;
    private PreferenceProperties preferences;
    private String key;
    private boolean fromFarEdge;

    public PersistentSplitPane(int orientation) {
        super(orientation);
    }

    /** The divider position used when the preferences hold none. */
    public void setDefaultDividerLocation(int location) {
        this.defaultDividerLocation = location;
    }

    public int getDefaultDividerLocation() {
        return defaultDividerLocation;
    }

    /**
     * Restores the divider from the preferences; when fromFarEdge is set the stored value is the
     * distance from the right (or bottom) edge, so the far side keeps its size when the pane grows.
     */
    public void loadDividerLocation(PreferenceProperties preferences, String key, boolean fromFarEdge) {
        this.preferences = preferences;
        this.key = key;
        this.fromFarEdge = fromFarEdge;
        int stored = preferences == null ? -1 : preferences.getIntProperty(null, key, -1);
        int location = stored >= 0 ? stored : defaultDividerLocation;
        if (location < 0) {
            return;
        }
        if (!fromFarEdge) {
            setDividerLocation(location);
            if (getExtent() == 0) {
                // not laid out yet: set again once it is, for a pane that sizes its parts by the divider
                SwingUtilities.invokeLater(() -> setDividerLocation(location));
            }
        } else if (getExtent() > 0) {
            setDividerLocation(Math.max(0, getExtent() - location));
        } else {
            SwingUtilities.invokeLater(() -> setDividerLocation(Math.max(0, getExtent() - location)));
        }
    }

    /** Writes the divider position back under the key given to loadDividerLocation. */
    public void saveDividerLocation() {
        if (preferences == null || key == null) {
            return;
        }
        int location = getDividerLocation();
        preferences.setIntProperty(null, key, fromFarEdge ? getExtent() - location : location);
    }

    private int getExtent() {
        return getOrientation() == HORIZONTAL_SPLIT ? getWidth() : getHeight();
    }
}
