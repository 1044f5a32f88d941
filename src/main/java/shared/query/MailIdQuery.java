// Reads the attachment rows of the user's mail (table UserMessageFileAttachments of the local cache:
// code, table reference, row code, status, last change, file name, content id). No first-commit line names the server
// procedure that lists attachments, so the rows come from the local cache only; without a local
// cache the query gives none.
package shared.query;

import com.uvc.AppContext;
import com.uvc.database.ResultSetInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.UVCLogger;

import data.sql.EncryptedResultSet;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MailIdQuery extends EncryptedResultSet {

    /** The cached table the query reads. */
    public static final String TABLE = "UserMessageFileAttachments";

    /** addIds mode: the codes are attachment codes (any other mode: codes of the rows they hang on). */
    public static final int BY_ATTACHMENT_CODE = 3;

    private int mode;
    private int tableRef = 100;
    private final List<Integer> codes = new ArrayList<>();
    private Date sinceDate;

    /** A query of userCode's attachments; shared serves another user's rows from the cache too. */
    public MailIdQuery(int userCode, AppContext application, boolean shared) {
        super(userCode, application, shared, new String[] {TABLE}, new String[0]);
    }

    /**
     * The rows to read: the attachments of table tableRef (100: messages) whose codes (mode 3) or row
     * codes (other modes) are in the comma-separated list; replaces the list of an earlier call.
     */
    public void addIds(int mode, int tableRef, String commaSeparatedCodes) {
        this.mode = mode;
        this.tableRef = tableRef;
        codes.clear();
        for (String code : commaSeparatedCodes.split(",")) {
            if (!code.trim().isEmpty()) {
                codes.add(Integer.valueOf(code.trim()));
            }
        }
    }

    /** Only attachments changed at or after date (null: any). */
    public void setSinceDate(Date date) {
        this.sinceDate = date;
    }

    /** The cached attachment rows of userCode are read again from the server at their next use. */
    public static void clearCache(GlobalPoolInterface pool, int userCode, int tableRef) {
        if (pool.isLocalCachingEnabled()) {
            pool.getLocalDatabaseManager().getTableManager().setTablesDirty(userCode, new String[] {TABLE});
        }
    }

    /** The local rows (see the head of the file); null without a local cache. */
    @Override
    public ResultSetInterface getResultSet() {
        return isCacheable() ? loadResultSet() : null;
    }

    @Override
    public ResultSetInterface loadResultSet() {
        StringBuilder sql = new StringBuilder("SELECT Code, TableRef, TableRefCode, Status, LastModifiedDate, FileName, ContentId FROM ")
                .append(TABLE).append(" WHERE TableRef = ? AND Status < 128");
        if (!codes.isEmpty()) {
            sql.append(mode == BY_ATTACHMENT_CODE ? " AND Code IN (" : " AND TableRefCode IN (");
            for (int i = 0; i < codes.size(); i++) {
                sql.append(i > 0 ? ", ?" : "?");
            }
            sql.append(')');
        }
        if (sinceDate != null) {
            sql.append(" AND COALESCE(localLastModifiedDate, LastModifiedDate) >= ?");
        }
        sql.append(" ORDER BY Code");
        try {
            PreparedStatement query = openStatement(sql.toString());
            int i = 1;
            query.setInt(i++, tableRef);
            for (Integer code : codes) {
                query.setInt(i++, code);
            }
            if (sinceDate != null) {
                setTimestamp(query, i, sinceDate, false);
            }
            bindStatement(query);
            return this;
        } catch (SQLException e) {
            UVCLogger.logError(e, null, false);
            error = true;
            close();
            return null;
        }
    }

    /** No server procedure lists the attachments (see the head of the file): the local rows. */
    @Override
    public ResultSetInterface getRemoteResultSet() {
        return getResultSet();
    }
}
