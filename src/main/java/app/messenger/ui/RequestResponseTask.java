/*
 * Carries out the user's approve or deny answer to a request, first with database and reply work
 * in run and then with UI updates in runSwingUpdate. It relies on values that RequestListUpdate
 * stored on the owner: extraText, customStartDate, appointmentId and appointmentType. A request
 * loaded from a calendar file is answered by rewriting the event as a REPLY and, if accepted,
 * saving the event locally. Other requests are applied only when accepted, by copying contacts or
 * copying and deleting calendar entries for each listed id. Finally runSwingUpdate posts a message
 * to the source user and tells requestActions the request is resolved.
 */
package app.messenger.ui;

import com.uvc.data.ContactInfoData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.ui.SwingTask;
import com.uvc.utils.DateUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;

import java.util.Date;

import javax.swing.text.Document;

import calendar.data.ImageDescriptor;
import calendar.ics.RecurrenceRule;

class RequestResponseTask
  implements SwingTask
{
  final boolean denied;
  final String replyText;
  final RequestMessageHandler owner;
  
  RequestResponseTask(RequestMessageHandler ownerHandler, boolean denied, String replyText)
  {
    owner = ownerHandler;
    this.denied = denied;
    this.replyText = replyText;
  }
  
  @Override
  public void run()
  {
    RequestMessageHandler.approveOrDeclineRequest(owner.globalPool, owner.request, denied);
    if (owner.loadedFromFile)
    {
      owner.parsedMessage.method = "REPLY";
      // Only the first line containing the first recipient's address, compared case-insensitively,
      // is rewritten.
      for (int i = 0; i < owner.parsedMessage.lines.size(); i++)
      {
        String line = (String)owner.parsedMessage.lines.get(i);
        if (line.toLowerCase().contains(owner.request.getRecipients()[0].getEmailAddress().toLowerCase()))
        {
          // For example, ";RSVP=TRUE;PARTSTAT=NEEDS-ACTION:mailto:x" becomes
          // ";;PARTSTAT=ACCEPTED:mailto:x" and then ";PARTSTAT=ACCEPTED:mailto:x" once the doubled
          // separator is collapsed.
          line = line
          
            .replace("RSVP=TRUE", "")
            .replace("PARTSTAT=NEEDS-ACTION", denied ? "PARTSTAT=DECLINED" : "PARTSTAT=ACCEPTED")
            .replaceAll(";;", ";")
            .replaceAll(";:", ":");
          owner.parsedMessage.lines.set(i, line);
          break;
        }
      }
      // The reply text is built before fromEvent runs, so it reflects the message before fromEvent
      // fills null fields with "".
      String replyString = owner.parsedMessage.toText(true, false);
      if (!denied)
      {
        AppointmentRecord res = AppointmentRecord.fromEvent(owner.parsedMessage);
        RecurrenceRule rule = owner.parsedMessage.buildRecurrence((RecurrenceRule)null);
        
        ImageDescriptor entry = res.toEntry(owner.globalPool.getUserIDCode());
        // Taking the record, calendar and series ids from the already-loaded appointment makes the
        // save target that stored entry.
        if (owner.appointment != null)
        {
          entry.recordId = owner.appointment.recordId;
          entry.calendarId = owner.appointment.calendarId;
          entry.seriesId = owner.appointment.seriesId;
        }
        if ((owner.parsedMessage.uid != null) && (owner.parsedMessage.uid.length() > 0))
        {
          String uid = owner.parsedMessage.uid;
          if ((owner.parsedMessage.recurrenceId != null) && (owner.parsedMessage.recurrenceId.length() > 0))
          {
            Date occurDate = StringUtils.parseDate(owner.parsedMessage.recurrenceId, null);
            // For a single occurrence with no loaded appointment, the parent series is looked up
            // by uid in mode 100, and its entry for that occurrence date is removed in mode 1.
            if ((owner.appointment == null) && (occurDate != null))
            {
              RemoteProcedureInterface sp = owner.globalPool.getRemoteProcedure("GV_SelectAppointmentRequest_550", 4, null);
              sp.setParamValue(0, (short)100);
              sp.setParamValue(1, uid);
              sp.setParamValue(2, owner.request.getDBCode());
              sp.setParamValue(3, owner.request.getFolderUserCode());
              sp.executeQuery(false);
              if (sp.moveNext())
              {
                AppointmentRecord parentAppt = AppointmentRecord.fromRecordSet(sp);
                if (parentAppt != null)
                {
                  RemoteProcedureInterface rp = owner.globalPool.getRemoteProcedure("GV_DeleteUndeleteCalendar_740", 4, null);
                  rp.setParamValue(0, (short)1);
                  rp.setParamValue(1, parentAppt.recordId);
                  rp.setParamValue(2, parentAppt.calendarId);
                  rp.setParamValue(3, DateUtils.toSqlDate(occurDate), false);
                  rp.executeSql(2);
                  rp.close();
                }
              }
              sp.close();
            }
            // A uid "U" with recurrence id "R" is stored as "U-RID:R", which keeps each occurrence
            // distinct from its series.
            uid = uid + "-RID:" + owner.parsedMessage.recurrenceId;
          }
          entry.setProperty(4, uid);
        }
        String senderEmail = "";
        ContactInfoData[] contacts = null;
        if (owner.request.isFromUserInfoSet()) {
          senderEmail = owner.request.getFrom()[0].getEmailAddress();
        }
        // Contacts stay null unless the request carries a sender with an email address.
        if (senderEmail.length() > 0) {
          contacts = owner.context.getAddressBookModule().getContactsFromEmail(senderEmail, true);
        }
        owner.context.saveContacts(0, contacts, entry, null, rule, false);
      }
      // The reply code is 32 for a decline and 16 for an accept.
      owner.sendReplyMessage(denied ? 32 : 16, replyText, replyString);
    }
    else if (!denied)
    {
      if (owner.request.getCmd() == 100)
      {
        int start = 0;
        int end = 0;
        RemoteProcedureInterface rp = owner.globalPool.getRemoteProcedure("GV_CopyAddressBookContact_301", 5, null);
        String recordId;
        // ids are comma separated
        while (end != -1)
        {
          end = owner.extraText.indexOf(44, start);
          if (end == -1) {
            recordId = owner.extraText.substring(start);
          } else {
            recordId = owner.extraText.substring(start, end);
          }
          rp.setParamValue(0, (short)1);
          rp.setParamValue(1, owner.request.getDBCode());
          rp.setParamValue(2, Integer.parseInt(recordId));
          rp.setParamValue(3, owner.request.getFolderUserCode());
          rp.setParamValue(4, (short)-1);
          rp.executeSql(2);
          start = end + 1;
        }
        rp.close();
      }
      else if ((owner.request.getCmd() == 101) || (owner.request.getCmd() == 102) || (owner.request.getCmd() == 105) || (owner.request.getCmd() == 103) || (owner.request.getCmd() == 104))
      {
        int start = 0;
        int end = 0;
        RemoteProcedureInterface deleteCalendar = owner.globalPool.getRemoteProcedure("GV_DeleteUndeleteCalendar_740", 4, null);
        
        RemoteProcedureInterface rp = owner.globalPool.getRemoteProcedure("GV_CopyCalendar_550", 11, null);
        String id;
        while (end != -1)
        {
          end = owner.extraText.indexOf(',', start);
          if (end == -1) {
            id = owner.extraText.substring(start);
          } else {
            id = owner.extraText.substring(start, end);
          }
          // Cancels use delete mode 5 and other deletes use mode 6. Command 105 targets the parent
          // appointmentId instead of the listed id, and the date is null when no start line was
          // read.
          if ((owner.request.getCmd() == 103) || (owner.request.getCmd() == 104) || (owner.request.getCmd() == 105))
          {
            deleteCalendar.setParamValue(0, owner.request.getCmd() == 104 ? (short)5 : (short)6);
            if (owner.request.getCmd() == 105) {
              deleteCalendar.setParamValue(1, owner.appointmentId);
            } else {
              deleteCalendar.setParamValue(1, Integer.parseInt(id));
            }
            deleteCalendar.setParamValue(2, owner.request.getFolderUserCode());
            deleteCalendar.setParamValue(3, owner.customStartDate == null ? null : owner.customStartDate.getTime(), false);
            
            deleteCalendar.executeSql(2);
          }
          // Command 105 both deletes and copies, while 102 copies with mode 1 instead of 0. The
          // calendar comes from appointmentType set during loading.
          if ((owner.request.getCmd() == 101) || (owner.request.getCmd() == 102) || (owner.request.getCmd() == 105))
          {
            rp.setParamValue(0, owner.request.getCmd() == 102 ? (short)1 : (short)0);
            rp.setParamValue(1, owner.request.getDBCode());
            rp.setParamValue(2, Integer.parseInt(id));
            rp.setParamValue(3, owner.appointmentType);
            rp.setParamValue(4, owner.request.getFolderUserCode());
            rp.setParamValue(5, 0);
            rp.setParamValue(6, null, false);
            rp.setParamValue(7, null, false);
            rp.setParamValue(8, null, false);
            rp.setParamNullValue(9, 3);
            rp.setParamValue(10, (short)0);
            rp.executeSql(2);
          }
          start = end + 1;
        }
        rp.close();
        deleteCalendar.close();
      }
    }
  }
  
  @Override
  public void runSwingUpdate()
  {
    // A source user code of -1 skips the confirmation message, but the request is still marked
    // resolved below.
    if (owner.request.getSrcUserIDCode() != -1)
    {
      String title;
      if (denied) {
        title = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Request_Denied");
      } else {
        title = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Request_Approved");
      }
      Document doc = owner.textPane.getDocument();
      String newSubject = title + ": " + owner.request.getSubject();
      try
      {
        int endPos = doc.getLength();
        String allText = doc.getText(0, endPos);
        // Everything from the "<AcceptButton>" text to the end is removed, so the buttons and the
        // text after them do not appear in the sent message.
        int markPos = allText.indexOf("<AcceptButton>");
        if (markPos != -1) {
          doc.remove(markPos, endPos - markPos);
        }
        if ((replyText != null) && (replyText.length() > 0)) {
          doc.insertString(owner.textPane.getInsertPosition(), replyText + "\n", null);
        }
      }
      catch (Throwable ex) {}
      owner.context.getMessengerModule().sendMessageCmd(owner.request
      
        .getSrcUserIDCode(), 0, MessengerModuleInterface.MessageFlags.SAVEMESSAGE, MessengerModuleInterface.MessageStatus.DEFAULT, newSubject, owner.textPane
        
        .getText(), null, 0, true);
    }
    owner.requestActions.onRequestResolved(owner.request, denied);
    owner.textPane.setCursor(null);
  }
}
