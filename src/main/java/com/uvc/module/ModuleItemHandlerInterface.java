// A module that can open an item (a message, contact, appointment, ...) it owns when another
// module asks for it, e.g. from a link.
package com.uvc.module;

import com.uvc.data.ModuleItemData;

public interface ModuleItemHandlerInterface {

    /** Opens the item if this module owns it; true when it did. done, if given, runs afterwards. */
    boolean openItem(ModuleItemData item, boolean reserved, SaveRunnable done);
}
