// The repeat rule of an appointment, read from an iCalendar RRULE value (RFC 5545 3.3.10):
// how often (frequency), every how many periods (interval), on which week days, and until when.
package calendar.ics;

import com.uvc.utils.LocaleUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class RecurrenceRule {

    public static final int NONE = 0;
    public static final int DAILY = 1;
    public static final int WEEKLY = 2;
    public static final int MONTHLY = 3;
    public static final int YEARLY = 4;

    private static final String[] DAY_CODES = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    /** NONE, DAILY, WEEKLY, MONTHLY or YEARLY. */
    public int frequency;
    /** Every how many periods (at least 1). */
    public int interval = 1;
    /** Number of occurrences, 0 when the rule runs by date or forever. */
    public int count;
    /** Last date the rule runs on, or null. */
    public Date until;
    /** Week days (bit 0 Sunday .. bit 6 Saturday) of a BYDAY list, 0 when none is given. */
    public int weekDays;
    /** BYMONTHDAY, 0 when none is given. */
    public int monthDay;

    /** Reads an RRULE value such as "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;UNTIL=20250101T000000Z". */
    public static RecurrenceRule parse(String value) {
        RecurrenceRule rule = new RecurrenceRule();
        for (String part : value.split(";")) {
            int eq = part.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String name = part.substring(0, eq).trim().toUpperCase(Locale.ROOT);
            String v = part.substring(eq + 1).trim().toUpperCase(Locale.ROOT);
            switch (name) {
                case "FREQ":
                    rule.frequency = frequencyOf(v);
                    break;
                case "INTERVAL":
                    rule.interval = Math.max(1, parseInt(v));
                    break;
                case "COUNT":
                    rule.count = parseInt(v);
                    break;
                case "UNTIL":
                    rule.until = com.uvc.utils.StringUtils.parseDate(v, v.endsWith("Z") ? "GMT" : null);
                    break;
                case "BYDAY":
                    for (String day : v.split(",")) {
                        String code = day.length() >= 2 ? day.substring(day.length() - 2) : day;
                        for (int i = 0; i < DAY_CODES.length; i++) {
                            if (DAY_CODES[i].equals(code)) {
                                rule.weekDays |= 1 << i;
                            }
                        }
                    }
                    break;
                case "BYMONTHDAY":
                    rule.monthDay = parseInt(v.split(",")[0]);
                    break;
                default:
                    break;
            }
        }
        return rule;
    }

    private static int frequencyOf(String v) {
        switch (v) {
            case "DAILY": return DAILY;
            case "WEEKLY": return WEEKLY;
            case "MONTHLY": return MONTHLY;
            case "YEARLY": return YEARLY;
            default: return NONE;
        }
    }

    private static int parseInt(String v) {
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A short text for the user, e.g. "Every 2 weeks (Mon, Wed) until 1/1/25". */
    public String getDescription() {
        if (frequency == NONE) {
            return LocaleUtils.getLocalized("No");
        }
        String[] units = {"", "Day", "Week", "Month", "Year"};
        String[] plural = {"", "Days", "Weeks", "Months", "Years"};
        StringBuilder sb = new StringBuilder(LocaleUtils.getLocalized("Every")).append(' ');
        if (interval > 1) {
            sb.append(interval).append(' ').append(LocaleUtils.getLocalized(plural[frequency]));
        } else {
            sb.append(LocaleUtils.getLocalized(units[frequency]));
        }
        if (weekDays != 0) {
            String[] names = new java.text.DateFormatSymbols().getShortWeekdays();
            sb.append(" (");
            boolean first = true;
            for (int i = 0; i < 7; i++) {
                if ((weekDays & (1 << i)) != 0) {
                    sb.append(first ? "" : ", ").append(names[i + 1]);
                    first = false;
                }
            }
            sb.append(')');
        }
        if (until != null) {
            sb.append(' ').append(LocaleUtils.getLocalized("until")).append(' ')
                    .append(LocaleUtils.getDateFormat(DateFormat.SHORT).format(until));
        } else if (count > 0) {
            sb.append(", ").append(count).append(' ').append(LocaleUtils.getLocalized("times"));
        }
        return sb.toString();
    }
}
