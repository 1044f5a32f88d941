package app.messenger.ui;

import com.uvc.core.ApplicationInterface;
import com.uvc.module.SaveRunnable;

class ModuleOpenTask extends SaveRunnable
{
    final LinkOpenTask parent;

    /**
     * Creates <code>ModuleOpenTask</code> object.
     * @param lot the linked item to open.
     */

    ModuleOpenTask(LinkOpenTask lot)
    {
        this.parent = lot;
    }

    /**
     * Opens the item with a window type that depends on the module.
     * INHERITDOC.
     */

    public void run()
    {
        int windowType = 64;

        if(this.parent.moduleType == ApplicationInterface.ModuleType.NOTE) {
            windowType = 16;
        }
        else if(this.parent.moduleType == ApplicationInterface.ModuleType.CALENDAR) {
            windowType = 32;
        }

        this.parent.browser.changeFlags(new MessageData[] {this.parent.item}, true, true,
           windowType, false, false);
    }
}

// End of ModuleOpenTask.java
