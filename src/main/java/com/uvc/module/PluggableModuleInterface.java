// A module the application hosts (mail, messenger, ...), with the screen layouts it is shown in
// and the kinds of preference panel it offers.
package com.uvc.module;

import com.uvc.core.RefreshScreenInterface;

/** Told to refresh its screen like any refreshable view (refreshScreen). */
public interface PluggableModuleInterface extends RefreshScreenInterface {

    /** How the application lays out its modules on screen. */
    enum LayoutType {
        DUALVIEW, SPCIALVIEW, TABVIEW
    }

    /** The kinds of preference panel a module offers. */
    enum PreferencePanelType {
        NORMAL
    }
}
