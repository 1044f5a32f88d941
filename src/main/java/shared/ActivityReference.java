// The activity (ticket) an item belongs to: the activity's code and its ticket number, read from the server.
package shared;

import com.uvc.database.RemoteProcedureInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.UVCLogger;

public class ActivityReference {

    /** The server procedure that selects an item's activity (its name is inferred, no caller names it). */
    public static final String PROCEDURE = "GV_SelectActivityReference";

    /** The activity's code. */
    public final int code;
    /** The number shown as "[Ticket #nnnnnnnn]". */
    public final int ticketNumber;

    public ActivityReference(int code, int ticketNumber) {
        this.code = code;
        this.ticketNumber = ticketNumber;
    }

    /**
     * The activity of an item, or null when it has none or the server could not be asked.
     *
     * @param mode the selection (0: by item)
     * @param itemCode the item's code (a mail's DB code)
     * @param tableRef the item's table ref, 0 for the default (mail)
     * @param messageCode the item's message code
     * @param ownerCode the user whose folder holds the item
     */
    public static ActivityReference find(GlobalPoolInterface session, int mode, int itemCode, int tableRef,
            int messageCode, int ownerCode) {
        RemoteProcedureInterface select = session.getRemoteProcedure(PROCEDURE, 5, null);
        ActivityReference ref = null;
        try {
            select.setParamValue(0, (short) mode);
            select.setParamValue(1, itemCode);
            select.setParamValue(2, (short) tableRef);
            select.setParamValue(3, messageCode);
            select.setParamValue(4, ownerCode);
            if (select.executeQuery(true) == 0 && select.moveNext()) {
                ref = new ActivityReference(select.getLong(0), select.getLong(1));
            }
        } catch (Throwable t) {
            UVCLogger.log(UVCLogger.ERROR, PROCEDURE + " failed: " + t);
        } finally {
            select.close();
        }
        return ref;
    }
}
