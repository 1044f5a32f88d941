/*
 * Supplies the rows and cell values of a sortable message-history table owned by a HistoryDialog.
 * loadRows, when asked to refresh, queries messages through MessageResultSet and turns each record
 * into a HistoryRow. Contact history goes through readRow, and shared folders go through
 * MessageData.fromDbRow. These rows are cached in the rows list. Each call then returns either
 * every cached row or only those matching a text filter. cellValueFor maps a row to the six
 * columns, and only the checkbox column can be written back, through setValueAt.
 */
package app.messenger.ui;

import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserInfoData;
import com.uvc.database.ResultSetInterface;
import com.uvc.ui.icons.IconLoader;
import com.uvc.gui.table.SortableTableModel;
import com.uvc.gui.table.CellStyle;
import com.uvc.gui.table.ColumnSpec;
import com.uvc.ui.table.TextCell;
import com.uvc.utils.DateUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.TimeZoneUtils;
import com.uvc.utils.UVCLogger;

import app.mail.ops.MessageResultSet;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

/**
 * Table model listing the message history of a contact or of shared folders.
 */
class HistoryTableModel extends SortableTableModel {

    /**
     * Cache of every row read at the last refresh; each loadRows call builds its result list from
     * it without re-querying unless refresh is set.
     */
    private final ArrayList rows;
    /**
     * Distinct folder-owner user codes seen while loading shared folders; filtering runs one
     * message-store search per code, and in contact mode it stays empty.
     */
    private final ArrayList selectedUserCodes;
    final ColumnSpec[] columns;
    /**
     * Shared cell instances returned for every row in the attachment column, so no cell is built
     * per row there.
     */
    private final TextCell emptyCell;
    private final TextCell flagCell;
    private final DateFormat dateFormat;
    private final DateFormat shortDateFormat;
    private final DateFormat timeFormat;

    final HistoryDialog owner;

    HistoryTableModel(HistoryDialog h) {
        super(h.table);
        this.owner=h;
        // Columns are, in order: selection tag, date, sender, subject, attachment icon and read
        // state; the read column's final argument depends on whether shared folders are shown.
        this.columns = new ColumnSpec[]{
                    new ColumnSpec("Resources/MainPackage/LocaleInfo", "", 35, false, 0, true, null, null, "Tag", "Tag", -1),
                    new ColumnSpec(null, owner.bundle.getString("Date"), 50, 10, true),
                    new ColumnSpec(null, owner.bundle.getString("From"), 25, 10,true),
                    new ColumnSpec(null, owner.bundle.getString("Subject"), 50, 10, true),
                    new ColumnSpec("Resources/MainPackage/LocaleInfo", "", 25, false, 0, true, null, "File_Attachments", "File_Attachments", "Attachments", -1),
                    new ColumnSpec(null, owner.bundle.getString("MessageRead"), 25, 0, owner.sharedFolders==null)
                };
        // Rows start sorted by the date column.
        setSortColumn(1);
        rows = new ArrayList();
        selectedUserCodes = new ArrayList();
        // The attachment icon must be set before flagCell is built on the next lines, because
        // flagCell's style takes columns[4].icon.
        columns[4].icon = IconLoader.getIcon("Messenger/Attached", true);
        emptyCell = new TextCell("", null, 0);
        flagCell = new TextCell("", new CellStyle(null,columns[4].icon), 1);
        // The model starts with an empty row list until rows are loaded.
        setRows(new ArrayList());
        setColumns(columns);
        // The three formats are handed to DateUtils.formatDate for the date column in
        // cellValueFor.
        dateFormat = h.detailHost.getDateFormat(1);
        shortDateFormat = h.detailHost.getDateFormat(0);
        timeFormat = h.detailHost.getDateFormat(3);
    }

    /**
     * @param i The row index.
     * @return The HistoryRow.
     */
    HistoryRow getRow(int i) {
        // Reads from the superclass's current row list, not from the local rows cache that
        // loadRows fills.
        return (HistoryRow) getRows().get(i);
    }

    @Override
    public Class getColumnClass(int c) {
        // Boolean lets a standard JTable render the selection column as a checkbox; the date and
        // attachment columns return TextCell objects.
        if (c == 0) {
            return Boolean.class;
        }
        if ((c == 1) || (c == 4)) {
            return TextCell.class;
        }
        return String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == 0;
    }

    @Override
    public Object cellValueFor(Object row, int column) {
        HistoryRow mmh = (HistoryRow) row;
        switch (column) {
            case 0:
                return mmh.selected;
            case 1: {
                // The display text is the formatted sent date, while sorting uses the Date itself;
                // a missing date sorts as MessageRow.epochDate instead of failing on null.
                TextCell tc = new TextCell("", null, "");
                tc.text = DateUtils.formatDate(mmh.message.getSentDate(), dateFormat, shortDateFormat, timeFormat,false,false);
                tc.sortKey = (mmh.message.getSentDate() != null) ? mmh.message.getSentDate() : MessageRow.epochDate;
                return tc;
            }
            case 2:
                return mmh.message.getHandle();
            case 3:
                return mmh.message.getSubject();
            case 4:
                // The attachment icon is shown only when bit 0x1000 of the message's own flags is
                // set; otherwise the shared blank cell is returned.
                if ((mmh.message.getMessageFlags() & 0x1000) > 0) {
                    return flagCell;
                }
                return emptyCell;
            case 5:
                // Read state is not shown for shared folders.
                if(owner.sharedFolders!=null){
                    return "-";
                }
                // The test uses the row's raw flags, not the message's: for example, 0x01 or 0x80
                // gives Yes, and 0x00 gives No.
                if ((mmh.messageFlags & 0x81) > 0) {
                    return LocaleUtils.getText("Yes");
                }
                return LocaleUtils.getText("No");
        }
        return "";
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        // Only column 0 is stored; values for other columns are ignored.
        HistoryRow mmh = (HistoryRow) getRows().get(row);
        switch (column) {
            case 0:
                mmh.selected = (Boolean) value;
                break;
        }
    }

    String getTitle() {
        return "History Table";
    }

    /**
     * Reads thirteen columns strictly by position, so the query's column order must match; on any
     * exception it logs and returns null, which loadRows skips.
     */
    HistoryRow readRow(ResultSetInterface rsi,GroupFolderData groupFolder) {
        HistoryRow mh = null;
        try {
            int i = 0;
            int code = rsi.getLong(i++);
            int userCode = rsi.getLong(i++);
            int fromCode = rsi.getLong(i++);
            Date sentDate = rsi.getDate(i++);
            String subject = rsi.getString(i++);
            String resourceKey = rsi.getString(i++);
            String messageID = rsi.getString(i++);
            // Reading the unused value still advances i, so the columns after it keep their
            // positions.
            rsi.getLong(i++); // column not used
            short messageType = rsi.getShort(i++);
            short messageFlags = rsi.getShort(i++);
            int attCount = rsi.getLong(i++);
            int remoteMessageCode = rsi.getLong(i++);
            int remoteFlags=rsi.getLong(i++);
            MessageRecipientData recipient = null;
            // myID is normally the current user; when the current user sent the message, it
            // becomes the contact's code and the sender is shown from the user's own preferences.
            int myID=owner.globalPool.getUserIDCode();
            if (fromCode == owner.globalPool.getUserIDCode()) {
                myID=owner.contact.getUserCode();
                recipient=new MessageRecipientData(0,owner.userPreferences.getMyUserInfoData());
            } else {
                // A sender code of -1 skips the search through the dialog's known users.
                if (fromCode != -1) {
                    for (Object u : owner.userInfos) {
                        if (((UserInfoData) u).getUserCode() == fromCode) {
                            recipient = new MessageRecipientData(0, ((UserInfoData) u));
                            break;
                        }
                    }
                }
            }
            // The fallback is for unresolved senders: in shared folders a type-5 recipient is
            // built from resourceKey, otherwise the messenger module resolves the code together
            // with resourceKey.
            if (recipient == null) {
                if(owner.sharedFolders!=null){
                    recipient=new com.uvc.data.MessageRecipientData(5, 0, 0, resourceKey);
                }else{
                    recipient = new MessageRecipientData(0, owner.context.getMessengerModule().getUserInfoDataFromCode(fromCode, resourceKey));
                }
            }
            // Bit 0x20000 is always added. When bit 0x2000 is present, the sent date is moved by
            // the minute offset TimeZoneUtils reports between the default zone and GMT at that
            // date.
            int flags = 0x20000 | messageFlags;
            GregorianCalendar reportDate = new GregorianCalendar();
            if ((flags & 0x2000) > 0) {
                reportDate.setTime(sentDate);
                reportDate.add(Calendar.MINUTE, TimeZoneUtils.getOffsetMinutes(TimeZone.getDefault().getID(), "GMT", reportDate));
                sentDate = reportDate.getTime();
            }
            // Unread means neither bit of 0x81 is set. A non-zero remote code makes the remote
            // flags decide: messageFlags 0x01 alone is read, but with remote code 7 and remote
            // flags 0 it is unread.
            boolean unread=(messageFlags&0x81) == 0;
            if(remoteMessageCode!=0){
                unread=(remoteFlags&0x81)== 0;
            }
            MessageData d = new MessageData(subject, flags, myID, null,userCode, code, sentDate, fromCode, new MessageRecipientData[]{recipient}, groupFolder, messageID, null, messageType,unread);
            // The attachment count becomes the row's source value.
            mh = new HistoryRow(owner,d,messageFlags,attCount);
        } catch (Throwable t) {
            UVCLogger.logError(t, "GV_SelectUserMessageHistory_420: " + t, false);
        }
        return mh;
    }

    /**
     * refresh re-queries and rebuilds the cache. Without it the cached rows are reused, and only
     * the filtering below runs.
     */
    List loadRows(boolean refresh,int sortIndex,boolean ascending,String filter) {
        if (refresh) {
            rows.clear();
            selectedUserCodes.clear();
            // With no contact and no shared folders, nothing is queried, and the cleared cache
            // stays empty.
            if(owner.contact.getUserCode()!=0 || owner.sharedFolders!=null){
                // One placeholder folder for the current user is shared by every row read in
                // contact mode.
                GroupFolderData groupFolder=new GroupFolderData(0,owner.globalPool.getUserIDCode(),0,"",0,GroupFolderData.RecordType.DEFAULT);
                MessageResultSet rs=new MessageResultSet(owner.globalPool.getUserIDCode(),owner.contact.getUserCode(),owner.sharedFolders,ascending,owner.context);
                ResultSetInterface resultSet=rs.getResultSet();
                if(resultSet!=null){
                    HistoryRow row;
                    MessageData d;
                    FolderNode f;
                    while(resultSet.moveNext()){
                        if(owner.sharedFolders!=null){
                            // The user code passed in depends on the sort direction: 0 when
                            // ascending, otherwise the current user.
                            d=MessageData.fromDbRow(resultSet, null,(ascending)?0:owner.globalPool.getUserIDCode(),1,null);
                            // Folder code 0 skips the lookup; a folder found through the detail
                            // host replaces the message's folder data.
                            if(d.getFolderCode()!=0){
                                f=owner.detailHost.findFolderByCodes(d.getFolderUserCode(),d.getFolderCode());
                                if(f!=null){
                                    d.setFolder(f.getData());
                                }
                            }
                            // Shared-folder rows get source 1 and start hidden, unlike rows from
                            // readRow.
                            row=new HistoryRow(owner,d,d.getMessageFlags(),1);
                            row.visible=false;
                            // Each owner code is kept once, so each owner is searched only once
                            // when filtering.
                            if(!selectedUserCodes.contains(d.getFolderUserCode())){
                                selectedUserCodes.add(d.getFolderUserCode());
                            }
                        }else{
                            row=readRow(resultSet, groupFolder);
                        }
                        if(row!=null){
                            rows.add(row);
                        }
                    }
                    // The result set is closed only after every record has been read.
                    resultSet.close();
                }
            }
        }
        ArrayList result=new ArrayList();
        // The search runs only for sort column 0 with a non-empty filter; otherwise a copy of all
        // cached rows is returned.
        if((sortIndex!=0)||(filter.length()<=0)){
            result.addAll(rows);
        }else{
            // Each owner's own messages are searched with the filter wrapped in % wildcards, and
            // the matching codes are collected. In contact mode there are no owner codes, so only
            // subject matching applies.
            HashSet messageCodes=new HashSet();
            UserMessageSearch s=owner.detailHost.messageStore;
            ArrayList tmp;
            for(Integer i:(ArrayList<Integer>)selectedUserCodes){
                tmp=new ArrayList(rows.size());
                for(HistoryRow m:(ArrayList<HistoryRow>)rows){
                    if(m.message.getFolderUserCode()==i.intValue()){
                        tmp.add(m.message);
                    }
                }
                messageCodes.addAll(s.searchMessages(i.intValue(),owner.contact.getUserCode(), owner.sharedFolders,null, tmp, true,true, false,ascending, "%"+filter+"%"));
            }
            // Subject matching ignores case, so filter "Inv" keeps subject "invoice march"; a row
            // is also kept when the search returned its database code.
            filter=filter.toLowerCase();
            for(HistoryRow m:(ArrayList<HistoryRow>)rows){
                if(m.message.getSubject().toLowerCase().contains(filter) || messageCodes.contains(m.message.getDBCode())){
                    result.add(m);
                }
            }
        }
        return result;
    }
}
