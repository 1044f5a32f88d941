package com.uvc.ui;

import javax.swing.DefaultComboBoxModel;

/** A combo box model over an array of items. */
public class ArrayComboBoxModel extends DefaultComboBoxModel {

    /** items: an Object[] of the entries; selectFirst: start with the first entry chosen. */
    public ArrayComboBoxModel(Object items, boolean selectFirst) {
        super((Object[]) items);
        if (!selectFirst) {
            setSelectedItem(null);
        }
    }
}
