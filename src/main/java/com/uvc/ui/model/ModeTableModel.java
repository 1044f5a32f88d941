// A table model that shows its rows in one of several modes (the list's view mode).
package com.uvc.ui.model;

public interface ModeTableModel {

    /** The mode the rows are shown in. */
    int getMode();
}
