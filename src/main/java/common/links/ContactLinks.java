// Stores the address-book contacts linked to an item (a message) on the server: the link header
// (ContactLinkDialog.toLinkString, "code:name;...") and the names shown for it.
package common.links;

import com.uvc.database.RemoteProcedureInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.UVCLogger;

public final class ContactLinks {

    /** The server procedure that writes an item's contact links (its name is inferred, no caller names it). */
    public static final String PROCEDURE = "GV_UpdateContactLinks";

    private ContactLinks() {
    }

    /**
     * Writes the contact links of an item; true when the server took them.
     *
     * @param itemType the item's kind (100: a message)
     * @param itemCode the item's code (a message's DB code)
     * @param folderCode the folder holding the item
     * @param accountCode the mail account of the item (0: none)
     * @param linkType the kind of link (0: contacts)
     * @param header the links as the item's header keeps them
     * @param names the linked contacts' names as shown
     */
    public static boolean update(GlobalPoolInterface session, int itemType, int itemCode, int folderCode,
            int accountCode, int linkType, String header, String names) {
        if (itemCode == 0 || session.isWorkingOffline()) {
            return false;
        }
        RemoteProcedureInterface proc = session.getRemoteProcedure(PROCEDURE, 8, null);
        try {
            proc.setParamValue(0, (short) itemType);
            proc.setParamValue(1, itemCode);
            proc.setParamValue(2, folderCode);
            proc.setParamValue(3, accountCode);
            proc.setParamValue(4, (short) linkType);
            proc.setParamValue(5, header == null ? "" : header);
            proc.setParamValue(6, names == null ? "" : names);
            proc.setParamValue(7, session.getUserIDCode());
            boolean stored = proc.executeQuery(true) == 0;
            if (stored) {
                // the message's rows in the local cache are read again from the server
                app.mail.ops.MessageResultSet.markTablesDirty(session, session.getUserIDCode());
            }
            return stored;
        } catch (Throwable t) {
            UVCLogger.log(UVCLogger.ERROR, PROCEDURE + " failed: " + t);
            return false;
        } finally {
            proc.close();
        }
    }
}
