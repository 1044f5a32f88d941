// The calendar module as the other modules use it: drawing an appointment, whether the user may put
// one into the calendar, and storing one (e.g. an accepted meeting request).
package com.uvc.services;

import calendar.data.ImageDescriptor;
import calendar.ics.RecurrenceRule;
import com.uvc.data.ContactInfoData;

import java.awt.Component;
import java.awt.image.BufferedImage;

public interface CalendarModuleInterface {

    /** The appointment drawn as the calendar shows it, at most width x height pixels; null when it cannot be drawn. */
    BufferedImage renderImage(ImageDescriptor entry, int width, int height);

    /** Whether the user may put the appointment into the calendar; parent is where to ask or warn, data the caller's. */
    boolean checkPermission(Component parent, ImageDescriptor entry, Object data);

    /**
     * Stores the appointment (mode 0: a new one, or the one of its record code) with the repeat rule (may be null),
     * linked to the contacts (may be null); extra is the caller's. True when it was stored.
     */
    boolean saveContacts(int mode, ContactInfoData[] contacts, ImageDescriptor entry, Object extra, RecurrenceRule rule,
            boolean notify);
}
