// The pictures (blob attachments) stored on the server for users or address-book contacts, read through
// the stored procedure GV_SelectBlobAttachment. Rows: code, record code, type, picture bytes, flags.
package db.query;

import com.uvc.AppContext;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.services.GlobalPoolInterface;

public class BlobAttachmentQuery {

    static final String PROCEDURE = "GV_SelectBlobAttachment";

    private final int attachmentCode;
    private final int includeData;
    private final int sourceType;
    private final String recordCodes;
    private final int userCode;
    private final GlobalPoolInterface pool;

    /**
     * attachmentCode: one attachment, 0 for all of the records; includeData 1 sends the bytes; sourceType:
     * 15 pictures of users, 0 of address-book contacts; recordCodes: comma-separated user or contact codes;
     * userCode: the owner of the records.
     */
    public BlobAttachmentQuery(int attachmentCode, int includeData, int sourceType, String recordCodes, int userCode,
            AppContext application) {
        this.attachmentCode = attachmentCode;
        this.includeData = includeData;
        this.sourceType = sourceType;
        this.recordCodes = recordCodes;
        this.userCode = userCode;
        this.pool = application.getGlobalPool();
    }

    /** The rows, or null offline or when the call failed; the caller closes them. */
    public ResultSetInterface execute() {
        if (pool.isWorkingOffline() || pool.isDisconnected()) {
            return null;
        }
        RemoteProcedureInterface call = pool.getRemoteProcedure(PROCEDURE, 5, null);
        if (call == null) {
            return null;
        }
        call.setParamValue(0, attachmentCode);
        call.setParamValue(1, (short) includeData);
        call.setParamValue(2, (short) sourceType);
        call.setParamValue(3, recordCodes);
        call.setParamValue(4, userCode);
        if (call.executeQuery(false) != 0) {
            call.close();
            return null;
        }
        return call;
    }
}
