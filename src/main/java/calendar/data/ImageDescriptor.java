// A calendar entry (appointment) as the calendar module stores and draws it: its codes, texts,
// times and numbered text properties (1 notes, 4 the request's UID).
package calendar.data;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ImageDescriptor {

    public int recordId;
    public int userCode;
    public int calendarId;
    public String subject;
    public String location;
    public short flags;
    public short priority;
    public short status;
    public short category;
    public Date startTime;
    public Date endTime;
    /** Time-zone code (see TimeZoneUtils.getTimeZoneCode). */
    public short timeZone;
    public int seriesId;
    public String organizer;
    /** How the entry is drawn (512: as a meeting request). */
    public int displayFlags;
    /** Constructor values that no caller here sets to anything but 0 or null, kept as given. */
    final int value7, value11, value16;
    final Object value17, value19;

    private final Map<Integer, String> properties = new HashMap<>();

    public ImageDescriptor(int recordId, int userCode, int calendarId, String subject, String location,
                           short flags, int value7, short priority, short status, short category, int value11,
                           Date startTime, Date endTime, short timeZone, int seriesId, int value16, Object value17,
                           String organizer, Object value19) {
        this.recordId = recordId;
        this.userCode = userCode;
        this.calendarId = calendarId;
        this.subject = subject;
        this.location = location;
        this.flags = flags;
        this.value7 = value7;
        this.priority = priority;
        this.status = status;
        this.category = category;
        this.value11 = value11;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeZone = timeZone;
        this.seriesId = seriesId;
        this.value16 = value16;
        this.value17 = value17;
        this.organizer = organizer;
        this.value19 = value19;
    }

    /**
     * The organizer as a name to show: an iCalendar "mailto:" prefix is dropped, and of "Name <address>"
     * (or "CN=Name:mailto:address") the name is kept; an address alone is kept as it is.
     */
    public static String formatName(String organizer) {
        if (organizer == null) {
            return "";
        }
        String text = organizer.trim();
        int cn = text.toUpperCase(java.util.Locale.ROOT).indexOf("CN=");
        if (cn != -1) {
            int end = text.indexOf(':', cn);
            String name = (end == -1 ? text.substring(cn + 3) : text.substring(cn + 3, end)).trim();
            if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1);
            }
            if (name.length() > 0) {
                return name;
            }
        }
        if (text.regionMatches(true, 0, "mailto:", 0, 7)) {
            text = text.substring(7).trim();
        }
        int lt = text.indexOf('<');
        if (lt > 0) {
            String name = text.substring(0, lt).trim();
            if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1);
            }
            if (name.length() > 0) {
                return name;
            }
        }
        return text;
    }

    /** Sets the numbered text property (1 notes, 4 UID); null removes it. */
    public void setProperty(int key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }
}
