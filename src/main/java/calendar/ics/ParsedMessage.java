// An iCalendar (RFC 5545) meeting request read from a mail: the METHOD, the fields of its first
// VEVENT, and the unfolded content lines (kept so that a reply can be written from them).
package calendar.ics;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ParsedMessage {

    public String method;
    public String uid;
    public String recurrenceId;
    /** SUMMARY */
    public String subject;
    /** LOCATION (shown as the appointment's place) */
    public String body;
    /** DESCRIPTION */
    public String notes;
    /** TZID of DTSTART, or null */
    public String timeZone;
    public String startString;
    public String endString;
    /** The unfolded content lines, in order. */
    public ArrayList lines = new ArrayList();

    private String duration;
    private int icsPriority;
    private String eventStatus;
    private String transparency;
    private String busyStatus;

    /** The whole text of the reader, lines joined by "\n"; null when it has no line. */
    public static String readContent(BufferedReader in) throws IOException {
        StringBuilder text = null;
        String line;
        while ((line = in.readLine()) != null) {
            if (text == null) {
                text = new StringBuilder();
            } else {
                text.append('\n');
            }
            text.append(line);
        }
        return text == null ? null : text.toString();
    }

    /** Reads the calendar text: the lines, the METHOD and the properties of the first VEVENT. */
    public void parse(String text) {
        lines.clear();
        for (String raw : text.split("\r?\n")) {
            if ((raw.startsWith(" ") || raw.startsWith("\t")) && !lines.isEmpty()) {
                lines.set(lines.size() - 1, lines.get(lines.size() - 1) + raw.substring(1));
            } else if (raw.length() > 0) {
                lines.add(raw);
            }
        }
        int depth = 0;
        boolean inEvent = false;
        boolean eventRead = false;
        int eventDepth = 0;
        for (Object o : lines) {
            String line = (String) o;
            int colon = valueStart(line);
            if (colon < 0) {
                continue;
            }
            String[] params = line.substring(0, colon).split(";");
            String name = params[0].toUpperCase(Locale.ROOT);
            String value = line.substring(colon + 1);
            if (name.equals("BEGIN")) {
                depth++;
                if (!inEvent && !eventRead && value.equalsIgnoreCase("VEVENT")) {
                    inEvent = true;
                    eventDepth = depth;
                }
                continue;
            }
            if (name.equals("END")) {
                depth--;
                if (inEvent && depth < eventDepth) {
                    inEvent = false;
                    eventRead = true;
                }
                continue;
            }
            if (name.equals("METHOD") && depth == 1) {
                method = value;
            } else if (inEvent && depth == eventDepth) {
                readEventProperty(name, params, value);
            }
        }
    }

    private void readEventProperty(String name, String[] params, String value) {
        switch (name) {
            case "UID": uid = value; break;
            case "RECURRENCE-ID": recurrenceId = value; break;
            case "SUMMARY": subject = unescape(value); break;
            case "LOCATION": body = unescape(value); break;
            case "DESCRIPTION": notes = unescape(value); break;
            case "DTSTART":
                startString = value;
                timeZone = param(params, "TZID");
                break;
            case "DTEND": endString = value; break;
            case "DURATION": duration = value; break;
            case "PRIORITY": icsPriority = parseInt(value); break;
            case "STATUS": eventStatus = value.toUpperCase(Locale.ROOT); break;
            case "TRANSP": transparency = value.toUpperCase(Locale.ROOT); break;
            case "X-MICROSOFT-CDO-BUSYSTATUS": busyStatus = value.toUpperCase(Locale.ROOT); break;
            default: break;
        }
    }

    /**
     * The repeat rule (RRULE) of the first VEVENT read into rule (a new rule when rule is null);
     * rule itself (null when none was given) when the event has no RRULE.
     */
    public RecurrenceRule getRecurrenceRule(RecurrenceRule rule) {
        boolean inEvent = false;
        for (Object o : lines) {
            String line = (String) o;
            String upper = line.toUpperCase(Locale.ROOT);
            if (upper.startsWith("BEGIN:VEVENT")) {
                inEvent = true;
            } else if (upper.startsWith("END:VEVENT")) {
                break;
            } else if (inEvent && (upper.startsWith("RRULE:") || upper.startsWith("RRULE;"))) {
                RecurrenceRule read = RecurrenceRule.parse(line.substring(valueStart(line) + 1));
                if (rule == null) {
                    return read;
                }
                rule.frequency = read.frequency;
                rule.interval = read.interval;
                rule.count = read.count;
                rule.until = read.until;
                rule.weekDays = read.weekDays;
                rule.monthDay = read.monthDay;
                return rule;
            }
        }
        return rule;
    }

    /** The repeat rule to store with the appointment: the event's RRULE (see getRecurrenceRule). */
    public RecurrenceRule buildRecurrence(RecurrenceRule rule) {
        return getRecurrenceRule(rule);
    }

    /**
     * The calendar as text again, lines ended by CRLF: with applyMethod the METHOD line carries the
     * current method (e.g. "REPLY"); with fold, lines longer than 75 characters are folded (RFC 5545 3.1).
     */
    public String toText(boolean applyMethod, boolean fold) {
        StringBuilder out = new StringBuilder();
        for (Object o : lines) {
            String line = (String) o;
            if (applyMethod && method != null && line.toUpperCase(Locale.ROOT).startsWith("METHOD:")) {
                line = "METHOD:" + method;
            }
            while (fold && line.length() > 75) {
                out.append(line, 0, 75).append("\r\n ");
                line = line.substring(75);
            }
            out.append(line).append("\r\n");
        }
        return out.toString();
    }

    /** Sets end (holding the start) to the event's end: start plus DURATION, or a day for a date-only start. */
    public void fillEndTime(Calendar end) {
        if (duration != null) {
            addDuration(end, duration);
        } else if (startString != null && startString.indexOf('T') < 0) {
            end.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /** 0 low, 1 normal, 2 high (PRIORITY 1-4 high, 6-9 low, else normal). */
    public int getPriority() {
        if (icsPriority >= 1 && icsPriority <= 4) {
            return 2;
        }
        return icsPriority >= 6 ? 0 : 1;
    }

    /** 0 free, 1 tentative, 2 busy, 3 out of office. */
    public int getStatus() {
        if (busyStatus != null) {
            switch (busyStatus) {
                case "FREE": return 0;
                case "TENTATIVE": return 1;
                case "OOF": return 3;
                default: return 2;
            }
        }
        if ("TRANSPARENT".equals(transparency)) {
            return 0;
        }
        return "TENTATIVE".equals(eventStatus) ? 1 : 2;
    }

    /** Where the value starts: the first ':' outside a quoted parameter value, or -1. */
    private static int valueStart(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ':' && !quoted) {
                return i;
            }
        }
        return -1;
    }

    private static String param(String[] params, String key) {
        for (int i = 1; i < params.length; i++) {
            int eq = params[i].indexOf('=');
            if (eq > 0 && params[i].substring(0, eq).equalsIgnoreCase(key)) {
                String value = params[i].substring(eq + 1);
                return value.startsWith("\"") && value.endsWith("\"") && value.length() > 1
                        ? value.substring(1, value.length() - 1) : value;
            }
        }
        return null;
    }

    private static String unescape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                out.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Adds an RFC 5545 duration such as "PT1H30M", "P1D" or "-P2W" to the calendar. */
    private static void addDuration(Calendar cal, String value) {
        int sign = value.startsWith("-") ? -1 : 1;
        int number = 0;
        for (char c : value.toUpperCase(Locale.ROOT).toCharArray()) {
            if (Character.isDigit(c)) {
                number = number * 10 + (c - '0');
                continue;
            }
            switch (c) {
                case 'W': cal.add(Calendar.DAY_OF_MONTH, sign * 7 * number); break;
                case 'D': cal.add(Calendar.DAY_OF_MONTH, sign * number); break;
                case 'H': cal.add(Calendar.HOUR_OF_DAY, sign * number); break;
                case 'M': cal.add(Calendar.MINUTE, sign * number); break;
                case 'S': cal.add(Calendar.SECOND, sign * number); break;
                default: break;
            }
            number = 0;
        }
    }
}
