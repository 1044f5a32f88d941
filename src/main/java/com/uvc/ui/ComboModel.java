// The model of a combo box filled from an array or a list of items.
package com.uvc.ui;

import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class ComboModel extends DefaultComboBoxModel {

    /** With selectFirst, the first item is selected; otherwise none is. */
    public ComboModel(Object[] items, boolean selectFirst) {
        super(items);
        if (!selectFirst)
            setSelectedItem(null);
    }

    public ComboModel(List items) {
        super(items.toArray());
    }
}
