package com.uvc.ui.tree;

/** A tree item that belongs to another item (a child row such as a message under its thread). */
public interface ItemCallback {

    /** The item this one hangs under. */
    ItemCallback getParent();
}
