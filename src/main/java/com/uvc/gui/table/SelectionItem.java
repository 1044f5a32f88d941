package com.uvc.gui.table;

/** An item a user picked in a list: it stands for the value it carries. */
public interface SelectionItem {

    Object getValue();
}
