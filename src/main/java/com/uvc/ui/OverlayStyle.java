// The kinds of overlay ComponentFactory makes to lie over a window's content.
package com.uvc.ui;

public enum OverlayStyle {
    /** A busy overlay: a progress bar that runs while the window waits. */
    PROGRESS,
    /** A plain veil that only blocks the input. */
    BLOCKING
}
