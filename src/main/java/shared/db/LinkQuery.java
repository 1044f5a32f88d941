// Reads the links of an item (a mail, contact, task ...) to items of other modules from the server.
// Each row: link code, table ref, item code, item type, owner code, folder code of the linked item.
// prepare() makes the remote call ready once per owner, so that the queries of that owner's items reuse it.
package shared.db;

import com.uvc.AppContext;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.services.GlobalPoolInterface;

import java.util.HashMap;
import java.util.Map;

public class LinkQuery {

    /** The server procedure that selects the links (its name is inferred from the client's log text). */
    public static final String PROCEDURE = "GV_SelectLinks";
    private static final int PARAM_COUNT = 5;

    /** Prepared calls by owner code; a call is taken out while a query uses it. */
    private static final Map<Integer, RemoteProcedureInterface> prepared = new HashMap<>();

    private final short mode;
    private final int linkCode;
    private final short tableRef;
    private final int itemCode;
    private final int ownerCode;
    private final AppContext app;
    private RemoteProcedureInterface call;

    /** Makes the remote call for the links of the owner's items ready (unless one is ready already). */
    public static void prepare(GlobalPoolInterface session, int ownerCode) {
        synchronized (prepared) {
            if (!prepared.containsKey(ownerCode)) {
                prepared.put(ownerCode, session.getRemoteProcedure(PROCEDURE, PARAM_COUNT, null));
            }
        }
    }

    /**
     * @param mode the selection (0: the links of the item)
     * @param linkCode a single link to read, 0 for all
     * @param tableRef the table of the item (100: mail)
     * @param itemCode the item's code
     * @param ownerCode the user whose folder holds the item
     */
    public LinkQuery(int mode, int linkCode, int tableRef, int itemCode, int ownerCode, AppContext app) {
        this.mode = (short) mode;
        this.linkCode = linkCode;
        this.tableRef = (short) tableRef;
        this.itemCode = itemCode;
        this.ownerCode = ownerCode;
        this.app = app;
    }

    /** Runs the query; the rows, or null when it failed. The caller closes the result. */
    public ResultSetInterface execute() {
        synchronized (prepared) {
            call = prepared.remove(ownerCode);
        }
        if (call == null) {
            call = app.getGlobalPool().getRemoteProcedure(PROCEDURE, PARAM_COUNT, null);
        }
        call.setParamValue(0, mode);
        call.setParamValue(1, linkCode);
        call.setParamValue(2, tableRef);
        call.setParamValue(3, itemCode);
        call.setParamValue(4, ownerCode);
        if (call.executeQuery(false) != 0) {
            call.close();
            return null;
        }
        return call;
    }

    /** Runs the query again on a new call (e.g. when the first answer came from a stale cache); null when it failed. */
    public ResultSetInterface requery() {
        call = null;
        return execute();
    }
}
