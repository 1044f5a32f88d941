// A meeting request read from iCalendar text becomes an appointment: fields, priority, status, end rules.
package app.messenger.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import calendar.ics.ParsedMessage;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class AppointmentRecordTest {

    private static ParsedMessage parse(String... lines) {
        ParsedMessage m = new ParsedMessage();
        m.parse(String.join("\r\n", lines));
        return m;
    }

    @Test
    void utcEventKeepsItsFieldsAndEndsAfterItsDuration() {
        ParsedMessage m = parse("BEGIN:VCALENDAR", "METHOD:REQUEST", "BEGIN:VEVENT", "UID:abc",
                "BEGIN:VALARM", "TRIGGER:-PT15M", "END:VALARM", "SUMMARY:Plan\\, review", "LOCATION:Room", " 4", "PRIORITY:1", "STATUS:TENTATIVE",
                "DTSTART:20261218T100000Z", "DURATION:PT1H30M", "END:VEVENT", "END:VCALENDAR");
        AppointmentRecord a = AppointmentRecord.fromEvent(m);
        assertEquals("REQUEST", m.method);
        assertEquals("Plan, review", a.subject);
        assertEquals("Room4", a.body);
        assertEquals(2, a.priority);
        assertEquals(1, a.status);
        assertEquals("abc".hashCode(), a.recordId);
        Calendar start = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        start.setTime(a.startTime);
        assertEquals(10, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(90 * 60000L, a.endTime.getTime() - a.startTime.getTime());
    }

    @Test
    void allDayEventEndsOnItsOwnDay() {
        AppointmentRecord a = AppointmentRecord.fromEvent(parse("BEGIN:VEVENT", "DTSTART:20261218",
                "TRANSP:TRANSPARENT", "END:VEVENT"));
        Calendar end = Calendar.getInstance();
        end.setTime(a.endTime);
        assertEquals(18, end.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, a.status);
        assertEquals(1, a.priority);
    }
}
