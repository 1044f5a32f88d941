// A row of a tree table: the object it shows and the row it hangs under (null for a top row).
package com.uvc.gui.model;

import com.uvc.ui.tree.ItemCallback;

public interface CellModel {

    Object getPayload();

    ItemCallback getCallback();
}
