// A list whose rows are picked one at a time.
package com.uvc.ui;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

public class SelectionList extends JList {

    public SelectionList() {
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
}
