// A module the application hosts (mail, messenger, ...), with the screen layouts it is shown in
// and the kinds of preference panel it offers.
package com.uvc.module;

import com.uvc.core.RefreshScreenInterface;

/** Told to refresh its screen like any refreshable view (refreshScreen). */
public interface PluggableModuleInterface extends RefreshScreenInterface {

    /** Told when the application goes offline (connected false) or is connected again; modules that keep a connection override it. */
    default void prepareForOfflineOnline(boolean connected) {
    }

    /** How the application lays out its modules on screen. */
    enum LayoutType {
        DUALVIEW, SPCIALVIEW, TABVIEW
    }

    /** The kinds of preference panel a module offers. */
    enum PreferencePanelType {
        NORMAL
    }
}
