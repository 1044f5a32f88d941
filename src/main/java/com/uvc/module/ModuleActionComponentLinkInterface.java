// Items that one module puts into another module's menus (e.g. "send as chat" in the mail menu).
package com.uvc.module;

import com.uvc.data.ModuleActionComponentData;

public interface ModuleActionComponentLinkInterface {

    /** Kind of container the linked items go into. */
    enum ItemType {
        MENU, POPUPMENU
    }

    /** The items for the container, or null when the module links none there. */
    ModuleActionComponentData[] getModuleUILinkItems(ItemType type, Object container);

    /** Enables or hides the linked items of the container for the current selection. */
    void updateModuleUILinkItems(ItemType type, Object container, int userIDCode, Object selection);
}
