package com.uvc.ui.icons;

/**
 * Where a BorderedIcon draws its overlay icon.
 */
public enum IconAnchor {
    /** bottom right corner */
    CORNER
}
