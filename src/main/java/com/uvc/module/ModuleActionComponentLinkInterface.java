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

    /** Lets go of the items the module put into the container (when it closes). */
    void releaseModuleUILinkItems(ItemType type, Object container);

    /** Runs the command of one of the module's linked items for the selection; the task, if given, follows it. */
    void moduleUILinkActionPerformed(java.awt.event.ActionEvent event, int userIDCode, Object selection, Object followUpTask);
}
