// A window of the program that shows one module detail panel (a compose or message window).
package com.uvc.services;

import com.uvc.data.ModuleActionComponentData;
import com.uvc.module.AbstractDetailPanel;

import java.awt.Component;

public interface WindowInterface {

    /** The detail panel the window shows. */
    AbstractDetailPanel getDetailPanel();

    /** Closes the window; force (a cancel, as the window's close box) lets the panel ask the user first. */
    void doClose(boolean force);

    /** Places the window (restoring its last location) and shows or hides it. */
    void setupWindowLocation(boolean visible, int mode);

    /** Shows these actions in the window's toolbar. */
    void setToolbarItems(ModuleActionComponentData[] items);

    /** Shows these actions in the window's menu bar. */
    void setMenuItems(ModuleActionComponentData[] items);

    /** Lays this component over the window's content (a busy overlay). */
    void setGlassPane(Component glassPane);

    /** Brings the window to the front and gives it the focus. */
    void activate();

    /** Sets the window's title. */
    void setTitle(String title);
}
