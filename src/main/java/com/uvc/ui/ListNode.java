// An item of an editable list or tree: the key it sorts by, and the value an in-place edit sets.
package com.uvc.ui;

public interface ListNode {

    Object getSortKey();

    void setDisplayValue(Object value);
}
