// Names one item of a module (a message, a contact ...): its owner, user, folder, item and link codes.
package com.uvc.data;

public class ModuleItemData {

    public final int ownerCode;
    public final int userCode;
    public final int folderCode;
    public final int itemCode;
    public final int linkCode;
    /** What the item stands for, as the panel it is handed to reads it (e.g. 1: several recipients); 0 by default. */
    public int type;

    public int getType() {
        return type;
    }

    public ModuleItemData(int ownerCode, int userCode, int folderCode, int itemCode, int linkCode) {
        this.ownerCode = ownerCode;
        this.userCode = userCode;
        this.folderCode = folderCode;
        this.itemCode = itemCode;
        this.linkCode = linkCode;
    }
}
