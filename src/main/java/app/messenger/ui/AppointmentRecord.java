/*
 * Holds one appointment's fields and converts between three forms: a database row, a parsed
 * calendar event, and the ImageDescriptor entry used for permission checks and saving.
 * fromRecordSet reads fixed column positions and returns null on failure, so callers must
 * null-check. fromEvent normalises the event's times before building a record: it picks a time
 * zone, fills in a missing end, and pulls back an end that falls on midnight. The record is then
 * usually handed to toEntry.
 */
package app.messenger.ui;

import com.uvc.database.ResultSetInterface;
import com.uvc.utils.StringUtils;
import com.uvc.utils.TimeZoneUtils;
import com.uvc.utils.UVCLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

import calendar.data.ImageDescriptor;
import calendar.ics.ParsedMessage;

class AppointmentRecord
{
  int recordId;
  String subject;
  String body;
  Date startTime;
  Date endTime;
  short priority;
  short flags;
  short status;
  short type;
  String notes;
  short category;
  String organizer;
  String calendarData;
  int seriesId;
  boolean permitted = true;
  int calendarId;
  
  AppointmentRecord(int recordId, String subject, String body, String organizer, Date startTime, Date endTime, short priority, short flags, short status, short type, String notes, short category)
  {
    this.recordId = recordId;
    this.subject = subject;
    this.body = body;
    this.organizer = organizer;
    this.startTime = startTime;
    this.endTime = endTime;
    this.priority = priority;
    this.flags = flags;
    this.status = status;
    this.type = type;
    this.notes = notes;
    this.category = category;
  }
  
  /**
   * Calendar fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND, so this is true only when
   * both times are at 00:00 and share the same second value.
   */
  static boolean matchesMidnight(Calendar start, Calendar end)
  {
    return (start.get(11) == end.get(11)) && (start.get(11) == 0) && (start.get(12) == end.get(12)) && 
    

      (start.get(12) == 0) && (start.get(13) == end.get(13));
  }
  
  /**
   * Builds the descriptor from this record's own fields. Notes become property 1 only when
   * non-empty, so both null and "" leave it unset.
   */
  ImageDescriptor toEntry(int userIDCode)
  {
    ImageDescriptor entry = new ImageDescriptor(0, userIDCode, 0, 
    
      subject, body, flags, 0, priority, status, category, 0, startTime, endTime, type, 0, 0, null, organizer, null);
    if ((notes != null) && (notes.length() > 0)) {
      entry.setProperty(1, notes);
    }
    return entry;
  }
  
  /**
   * Columns 0 to 11 map to the constructor fields, while organizer and series id come from columns
   * 17 and 18. Any read failure is logged and turned into a null result instead of an exception.
   */
  static AppointmentRecord fromRecordSet(ResultSetInterface rp)
  {
    try
    {
      int recordId = rp.getLong(0);
      int calendarId = rp.getLong(1);
      String subject = rp.getStringNoNull(2);
      String body = rp.getStringNoNull(3);
      
      Date startTime = rp.getDate(4);
      Date endTime = rp.getDate(5);
      short priority = rp.getShort(6);
      short flags = rp.getShort(7);
      short status = rp.getShort(8);
      short type = rp.getShort(9);
      String notes = rp.getString(10);
      short category = rp.getShort(11);
      String organizer = rp.getStringNoNull(17);
      int seriesId = rp.getLong(18);
      AppointmentRecord appointment = new AppointmentRecord(recordId, subject, body, organizer, startTime, endTime, priority, flags, status, type, notes, category);
      
      appointment.calendarId = calendarId;
      appointment.seriesId = seriesId;
      return appointment;
    }
    catch (Throwable rpx)
    {
      UVCLogger.logError(rpx, "GV_SelectAppointmentRequest_550: " + rpx, false);
    }
    return null;
  }
  
  /**
   * This fills null subject, body and notes on the passed message with "", so the caller's
   * ParsedMessage is changed.
   */
  static AppointmentRecord fromEvent(ParsedMessage message)
  {
    Calendar startTime = new GregorianCalendar(1970, 1, 1);
    Calendar endTime = new GregorianCalendar(1970, 1, 1);
    if (message.subject == null) {
      message.subject = "";
    }
    if (message.body == null) {
      message.body = "";
    }
    if (message.notes == null) {
      message.notes = "";
    }
    String tzName = null;
    int timeZoneId;
    // A zoneless UTC start is parsed as GMT, but its type code comes from the JVM default zone.
    // Otherwise tzName stays null and the code comes from the event's own zone.
    if ((message.timeZone == null) && (StringUtils.isUtcDateString(message.startString))) {
      tzName = "GMT";timeZoneId = TimeZoneUtils.getTimeZoneCode(TimeZone.getDefault().getID());
    } else {
      timeZoneId = TimeZoneUtils.getTimeZoneCode(message.timeZone);
    }
    if (message.startString != null) {
      startTime.setTime(StringUtils.parseDate(message.startString, tzName));
    }
    // With no end string, the end starts as a copy of the start and ParsedMessage then adjusts it.
    if (message.endString == null)
    {
      endTime.setTime(startTime.getTime());
      message.fillEndTime(endTime);
    }
    else
    {
      endTime.setTime(StringUtils.parseDate(message.endString, tzName));
    }
    // an end at midnight belongs to the previous day
    if ((matchesMidnight(startTime, endTime)) && (!startTime.equals(endTime))) {
      // Field 5 is DATE. For example, a start at 00:00 on day 10 with an end at 00:00 on day 12
      // gets an end at 00:00 on day 11.
      endTime.add(5, -1);
    }
    // A missing uid gives a random id from 0 to 31999. Otherwise the id is the uid's hash, so the
    // same uid always maps to the same id.
    int recordId = message.uid == null ? new Random().nextInt(32000) : message.uid.hashCode();
    
    // Priority keeps only its low two bits (5 becomes 1), and the time zone code is stored in the
    // type field.
    return new AppointmentRecord(recordId, message.subject, message.body, "", startTime
      .getTime(), endTime
      .getTime(), (short)(message.getPriority() & 0x3), (short)0, (short)message.getStatus(), (short)timeZoneId, message.notes, (short)0);
  }
}
