// A side-by-side split pane with a thin divider.
package com.uvc.ui;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;

public class SplitPanel extends PersistentSplitPane {

    /** wideDivider: a 6-pixel divider instead of a 3-pixel one. */
    public SplitPanel(boolean wideDivider, boolean oneTouchExpandable) {
        this(wideDivider ? 6 : 3, oneTouchExpandable);
    }

    public SplitPanel(int dividerSize, boolean oneTouchExpandable) {
        super(JSplitPane.HORIZONTAL_SPLIT);
        setDividerSize(dividerSize);
        setOneTouchExpandable(oneTouchExpandable);
        setBorder(BorderFactory.createEmptyBorder());
    }

    /** With the divider position used when the preferences hold none. */
    public SplitPanel(int dividerSize, boolean oneTouchExpandable, int defaultDividerLocation) {
        this(dividerSize, oneTouchExpandable);
        setDefaultDividerLocation(defaultDividerLocation);
    }

    /** Lays the panes out again after the detail (second) pane was shown, hidden or moved. */
    public void updateLayout() {
        revalidate();
        repaint();
    }

    /** Whether the detail (second) pane shows. */
    public boolean isDetailPaneVisible() {
        return getRightComponent() != null && getRightComponent().isVisible();
    }

    public boolean isDetailShown() {
        return isDetailPaneVisible();
    }

    /** Shows or hides the detail (second) pane; with persist set the divider position is saved first. */
    public void setDetailPaneVisible(boolean visible, boolean persist) {
        if (getRightComponent() == null || visible == isDetailPaneVisible()) {
            return;
        }
        if (persist && !visible) {
            saveDividerLocation();
        }
        getRightComponent().setVisible(visible);
        updateLayout();
    }

    /** Puts the detail pane below the first (0) or to its right (1). */
    public void setDetailPaneLocation(int location) {
        setOrientation(location == 1 ? HORIZONTAL_SPLIT : VERTICAL_SPLIT);
        updateLayout();
    }

    /** Restores the divider from the preferences and whether the detail pane shows. */
    public void restoreDividerLocation(com.uvc.utils.PreferenceProperties preferences, String key,
            boolean fromFarEdge, boolean detailShown) {
        loadDividerLocation(preferences, key, fromFarEdge);
        setDetailPaneVisible(detailShown, false);
    }
}
