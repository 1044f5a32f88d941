// Places the windows of one kind: keeps the open ones and the bounds the last closed one had, so a
// new window opens where the user left the previous one.
package com.uvc.ui.window;

import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

public class WindowLocator {

    protected final List<Window> windows = new ArrayList<>();
    protected Rectangle lastBounds;

    /**
     * Registers the window and gives it the remembered bounds (only their position with keepSize);
     * without remembered bounds it is centred on the screen.
     */
    public void restoreLocation(Window window, int index, boolean keepSize) {
        Rectangle bounds = placeFor(window, index);
        if (bounds == null) {
            window.setLocationRelativeTo(null);
        } else if (keepSize) {
            window.setLocation(bounds.x, bounds.y);
        } else {
            window.setBounds(bounds);
        }
        if (!windows.contains(window)) {
            windows.add(window);
        }
    }

    /** The bounds for a newly shown window; null when none are known. */
    protected Rectangle placeFor(Window window, int index) {
        return lastBounds == null ? null : new Rectangle(lastBounds);
    }

    /** Remembers the closed window's bounds and forgets the window. */
    public void windowClosed(Window window, int index) {
        lastBounds = window.getBounds();
        windows.remove(window);
    }

    /** The open windows, oldest first. */
    public List getWindows() {
        return windows;
    }
}
