// The panel of a hosted module, with the places and sizes its title and icon are shown in.
package com.uvc.module;

public interface PluggableModulePanelInterface {

    /** Where (layout) or how large a module's title and icon are shown. */
    enum TitleAndIconType {
        DUALVIEW, SPCIALVIEW, TABVIEW, MINIVIEW, MEDIUM, LARGE
    }
}
