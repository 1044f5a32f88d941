// Stores on the server the e-mail recipients of a message just saved: the addresses as plain text and
// as HTML, kept with the message (its DB code in the folder owner's folders, through its mail account).
package core.store;

import com.uvc.database.RemoteProcedureInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.UVCLogger;

public final class RecipientStore {

    /** The server procedure that writes a message's e-mail recipients (its name is inferred, no caller names it). */
    public static final String PROCEDURE = "GV_UserMessageEmailRecipients";

    private RecipientStore() {
    }

    /**
     * Writes the recipients of an item; true when the server took them.
     *
     * @param itemType the item's kind (100: a message)
     * @param itemCode the message's DB code
     * @param folderUserCode the user whose folders hold the message
     * @param accountCode the mail account the message goes out through (0: none)
     * @param recipientType the kind of recipients (0: all of them)
     * @param addressText the addresses as plain text
     * @param addressHtml the addresses as HTML
     */
    public static boolean addEmailRecipients(GlobalPoolInterface session, int itemType, int itemCode, int folderUserCode,
            int accountCode, int recipientType, String addressText, String addressHtml) {
        if (itemCode == 0 || session.isWorkingOffline()) {
            return false;
        }
        RemoteProcedureInterface proc = session.getRemoteProcedure(PROCEDURE, 7, null);
        try {
            proc.setParamValue(0, (short) itemType);
            proc.setParamValue(1, itemCode);
            proc.setParamValue(2, folderUserCode);
            proc.setParamValue(3, accountCode);
            proc.setParamValue(4, (short) recipientType);
            proc.setParamValue(5, addressText == null ? "" : addressText);
            proc.setParamValue(6, addressHtml == null ? "" : addressHtml);
            return proc.executeSql(2) == 0;
        } catch (Throwable t) {
            UVCLogger.log(UVCLogger.ERROR, PROCEDURE + " failed: " + t);
            return false;
        } finally {
            proc.close();
        }
    }
}
