/*
 * Pairs a ContactNode and an index with its owning controller. The creation time is taken from the
 * default-zone calendar when the entry is constructed.
 */
package app.contacts;

import java.util.Calendar;
import java.util.Date;

class TimestampedEntry {
    Date timestamp;
    ContactNode value;
    int index;
    final ContactTreeController owner;

    TimestampedEntry(ContactTreeController controller, int i, ContactNode obj) {
        owner = controller;
        value = obj;
        index = i;
        timestamp = Calendar.getInstance().getTime();
    }
}
