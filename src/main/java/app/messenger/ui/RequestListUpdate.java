/*
 * Loads and displays the details of an incoming request in two phases. run queries the database
 * for the request's data and stores the rows in results. runSwingUpdate then rebuilds the owner's
 * HTML text pane from those rows. Along the way run writes parsed request values onto the owner
 * (extraText, customStartDate, inviteNotes, appointmentId, appointmentType), and
 * RequestResponseTask later reads them when the user answers. Command 100 produces contact text
 * lines, while commands 101 to 105 produce AppointmentRecord objects, so results holds a different
 * element type depending on the command.
 */
package app.messenger.ui;

import com.uvc.data.UserInfoData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.ui.SwingTask;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLDocument;

import calendar.CalendarDataBuilder;

class RequestListUpdate
  implements SwingTask
{
  final StyledDocument document;
  /**
   * Holds Strings for command 100 and AppointmentRecords for commands 101 to 105. runSwingUpdate
   * casts the list based on the same command check.
   */
  private final ArrayList results;
  final RequestMessageHandler owner;
  
  RequestListUpdate(RequestMessageHandler ownerHandler, StyledDocument doc)
  {
    owner = ownerHandler;
    document = doc;
    results = new ArrayList();
  }
  
  @Override
  public void run()
  {
    // Offline, nothing is loaded, and the empty results make runSwingUpdate show the
    // data-not-available text.
    if (owner.globalPool.isWorkingOffline()) {
      return;
    }
    if (owner.request.getCmd() == 100)
    {
      String message = owner.request.getMessageString(0);
      // extraText becomes the second line of the message. With no newline at all, pos1 is -1 and
      // the whole message is used.
      int pos1 = message.indexOf('\n', 0);
      int pos2 = message.indexOf('\n', pos1 + 1);
      if (pos2 == -1) {
        owner.extraText = message.substring(pos1 + 1);
      } else {
        owner.extraText = message.substring(pos1 + 1, pos2);
      }
      RemoteProcedureInterface rp = owner.globalPool.getRemoteProcedure("GV_SelectABContactRequest_380", 4, null);
      if (message.startsWith("V1."))
      {
        rp.setParamValue(0, (short)1);
      }
      else
      {
        rp.setParamValue(0, (short)0);
      }
      rp.setParamValue(1, owner.extraText);
      rp.setParamValue(2, owner.request.getDBCode());
      rp.setParamValue(3, owner.request.getFolderUserCode());
      rp.executeQuery(false);
      try
      {
        while (rp.moveNext()) {
          // Each contact becomes its first two columns joined by a space and followed by a blank
          // line, for example "A B\n\n".
          results.add(new StringBuilder(rp.getStringNoNull(0)).append(' ').append(rp.getStringNoNull(1)).append("\n\n").toString());
        }
      }
      catch (Throwable tx)
      {
        UVCLogger.logError(tx, "GV_SelectABContactRequest_380: " + tx, false);
      }
      rp.close();
    }
    else if ((owner.request.getCmd() == 101) || (owner.request.getCmd() == 102) || (owner.request.getCmd() == 105) || (owner.request.getCmd() == 103) || (owner.request.getCmd() == 104))
    {
      String message = owner.request.getMessageString(0);
      
      // lines: version, ids, optional start date, then options and notes
      String[] param = StringUtils.split(message, '\n');
      
      String invitationCodes = "";
      
      owner.extraText = param[1];
      if (param.length > 2)
      {
        boolean readingNotes = false;
        // An empty date line leaves customStartDate at the current time instead of null.
        owner.customStartDate = new GregorianCalendar();
        if (param[2].length() > 0) {
          owner.customStartDate.setTime(StringUtils.parseDate(param[2], null));
        }
        // ParentCode and InvitationCodes are recognised only until the first other line. That line
        // starts the notes, and every later line is appended to them with a newline, even if it
        // looks like a prefix line.
        for (int paramPos = 3; paramPos < param.length; paramPos++) {
          if (readingNotes)
          {
            owner.inviteNotes = (owner.inviteNotes + '\n' + param[paramPos]);
          }
          else if (param[paramPos].startsWith("ParentCode:"))
          {
            // 11 and 16 are the lengths of the "ParentCode:" and "InvitationCodes:" prefixes, so
            // only the value after each prefix is kept.
            owner.appointmentId = Integer.parseInt(param[paramPos].substring(11));
          }
          else if (param[paramPos].startsWith("InvitationCodes:"))
          {
            invitationCodes = param[paramPos].substring(16);
          }
          else
          {
            owner.inviteNotes = param[paramPos];
            readingNotes = true;
          }
        }
      }
      UserInfoData[] fromArray = owner.context.getMessengerModule().getUserInfoData(MessengerModuleInterface.UserInfoType.UVCLISTSTATIC);
      
      // The current user goes first, followed by the static list, when loading calendar data for
      // each appointment.
      UserInfoData[] newDatas = new UserInfoData[fromArray.length + 1];
      newDatas[0] = owner.requestActions.getCurrentUser();
      System.arraycopy(fromArray, 0, newDatas, 1, fromArray.length);
      
      RemoteProcedureInterface rp = owner.globalPool.getRemoteProcedure("GV_SelectAppointmentRequest_550", 4, null);
      // Mode 1 is used for "V1." messages or when no invitation codes were given; otherwise mode 0
      // looks up by the codes.
      if ((owner.request.getMessageString(0).startsWith("V1.")) || (invitationCodes.length() == 0)) {
        rp.setParamValue(0, (short)1);
      } else {
        rp.setParamValue(0, (short)0);
      }
      rp.setParamValue(1, invitationCodes);
      rp.setParamValue(2, owner.request.getDBCode());
      rp.setParamValue(3, owner.request.getFolderUserCode());
      
      rp.executeQuery(false);
      while (rp.moveNext())
      {
        AppointmentRecord res = AppointmentRecord.fromRecordSet(rp);
        if (res != null)
        {
          // With several rows, appointmentType ends up as the calendar id of the last valid row.
          owner.appointmentType = res.calendarId;
          // A row is shown if the request already has status flags, if it is a cancel (104), or if
          // flag bit 0x80 is clear; otherwise it is skipped.
          if ((owner.request.statusFlags != 0) || (owner.request.getCmd() == 104) || ((res.flags & 0x80) == 0))
          {
            res.calendarData = CalendarDataBuilder.toCalendarText(CalendarDataBuilder.buildCalendarData(null, 
            
              CalendarDataBuilder.loadCalendarData(owner.globalPool, true, res.recordId, res.calendarId, newDatas), 
              
              0, res.calendarId, false, false, 0), res.calendarId);
            
            results.add(res);
            // The permission check runs only for unanswered command 101. The record is added to
            // results first, and a denial only marks it, which later disables the action buttons.
            if ((owner.request.statusFlags == 0) && (owner.request.getCmd() == 101) && 
              (!owner.context.checkPermission(owner.textPane, res.toEntry(owner.globalPool.getUserIDCode()), null))) {
              res.permitted = false;
            }
          }
        }
      }
      rp.close();
    }
  }
  
  @Override
  public void runSwingUpdate()
  {
    try
    {
      // The old content is cleared first, and any failure is ignored so the rebuild still runs.
      document.remove(0, document.getLength());
    }
    catch (Throwable ex) {}
    boolean permitted = true;
    StringBuilder sb = new StringBuilder();
    if (owner.request.getCmd() == 100)
    {
      RequestMessageHandler.appendParagraph(sb, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Add_Contact_Request"), false, true);
      RequestMessageHandler.appendParagraph(sb, "", false, false);
      for (Object obj : results) {
        RequestMessageHandler.appendParagraph(sb, obj.toString(), false, false);
      }
    }
    else
    {
      // Command 101 gets no heading line. Only the change, instance-cancel and cancel commands add
      // one above each record.
      for (AppointmentRecord res : (ArrayList<AppointmentRecord>)results)
      {
        if ((owner.request.getCmd() == 102) || (owner.request.getCmd() == 105))
        {
          RequestMessageHandler.appendParagraph(sb, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Change/Move_Appointment_Request"), false, true);
        }
        else if (owner.request.getCmd() == 103)
        {
          RequestMessageHandler.appendParagraph(sb, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Cancel_Appointment_Instance_Request"), false, true);
        }
        else if (owner.request.getCmd() == 104)
        {
          RequestMessageHandler.appendParagraph(sb, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Cancel_Appointment_Request"), false, true);
        }
        RequestMessageHandler.appendParagraph(sb, "", false, false);
        
        sb.append(owner.buildDetailsHtml(res, null, false));
        if (!res.permitted) {
          permitted = false;
        }
      }
    }
    try
    {
      // The "tableend" paragraph marks where the image and buttons are inserted later.
      sb.append("<p id=\"tableend\"> </p><p>-------------------------------------</p>");
      
      HTMLDocument htmlDoc = (HTMLDocument)owner.textPane.getStyledDocument();
      htmlDoc.insertBeforeStart(htmlDoc.getParagraphElement(owner.textPane.getInsertPosition()), sb.toString());
      // An empty result shows either the offline text or the invalid-request text, depending on
      // whether the pool is offline.
      if ((results.isEmpty()) && 
        (owner.globalPool.isWorkingOffline()))
      {
        htmlDoc.insertString(htmlDoc.getLength(), 
        
          LocaleUtils.getString("Resources/Messenger/LocaleInfo", "DataNotAvailable"), null);
      }
      else
      {
        if (results.isEmpty())
        {
          htmlDoc.insertString(htmlDoc.getLength(), 
          
            LocaleUtils.getString("Resources/Messenger/LocaleInfo", "This_request_is_no_longer_valid") + "\n\n", 
            
            null);
          if ((owner.request.statusFlags == 0) && (owner.requestActions != null))
          {
            // The Delete button is embedded through a component style applied to a single space
            // character.
            Style buttonStyle = StyleContext.getDefaultStyleContext().addStyle("RequestMessageHandlerStyle", null);
            StyleConstants.setComponent(buttonStyle, owner.createButton(
            
              LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Delete"), 
              
              "DeleteAction"));
            
            htmlDoc.insertString(htmlDoc.getLength(), " ", buttonStyle);
          }
        }
        else
        {
          Element tableEnd = htmlDoc.getElement("tableend");
          // If the marker element is not found, insertion falls back to the end of the document.
          int tableEndOffs = htmlDoc.getLength();
          if (tableEnd != null) {
            tableEndOffs = tableEnd.getStartOffset();
          }
          // The image uses only the first record, and it is skipped when either status bit 0x30 is
          // set.
          if ((owner.request.getCmd() != 100) && ((owner.request.statusFlags & 0x30) == 0)) {
            owner.insertAppointmentImage((AppointmentRecord)results.get(0), htmlDoc, tableEndOffs);
          }
          owner.insertActionButtons(owner.request, htmlDoc, tableEndOffs, permitted);
          
          owner.textPane.setCaretPosition(0);
        }
      }
    }
    catch (Throwable ex)
    {
      UVCLogger.logError(ex, "RequestListUpdate: " + ex, false);
    }
    // The cursor is reset even after an error, because the exception above is caught and logged.
    owner.textPane.setCursor(null);
  }
}
