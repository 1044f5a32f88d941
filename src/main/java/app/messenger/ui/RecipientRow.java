/*
 * Holds one recipient record of a message, read by position from a result set.
 */
package app.messenger.ui;

import com.uvc.database.ResultSetInterface;
import com.uvc.utils.UVCLogger;

final class RecipientRow {

    /**
     * The numeric fields are copied exactly as stored; the misc text from the constructor is kept
     * as name.
     */
    int userCode,recipientType,contactCode,flags,secondaryFlags,sortOrder,messageCode;
    String name;
    RecipientRow(int messageCode,int recipientType, int contactCode,int userCode, String misc, int flags, int secondaryFlags,int sortOrder) {
        this.messageCode=messageCode;
        this.userCode = userCode;
        this.recipientType = recipientType;
        this.contactCode=contactCode;
        this.secondaryFlags = secondaryFlags;
        this.flags = flags;
        this.name = misc;
        this.sortOrder=sortOrder;
    }

    /**
     * Reads eight columns in fixed order: message code, type, contact code, user code, name,
     * flags, secondary flags and sort order; the query must return them in this order.
     */
    public static RecipientRow readRecipient(ResultSetInterface rsi) {
        RecipientRow r;
        try {
            int col = 0;
            int messageCode=rsi.getLong(col++);
            short type=rsi.getShort(col++);
            int contactCode=rsi.getLong(col++);
            int userCode=rsi.getLong(col++);
            String name=rsi.getString(col++);
            short flags=rsi.getShort(col++);
            short secFlags=rsi.getShort(col++);
            int sortOrder=rsi.getLong(col++);
            r = new RecipientRow(messageCode,type,contactCode,userCode, name, flags, secFlags, sortOrder);
        } catch (Throwable t) {
            UVCLogger.logError(t, "SelectUserMessageRecipients: " + t, false);
            r = null;
        }
        return r;
    }
}
