package com.uvc.gui;

import java.util.List;

import javax.swing.DefaultComboBoxModel;

/** A combo box model over an array or a list of items. */
public class ListComboBoxModel extends DefaultComboBoxModel {

    /** items: an Object[] of the entries; selectFirst: start with the first entry chosen. */
    public ListComboBoxModel(Object items, boolean selectFirst) {
        super((Object[]) items);
        if (!selectFirst) {
            setSelectedItem(null);
        }
    }

    public ListComboBoxModel(List items) {
        super(items.toArray());
    }
}
