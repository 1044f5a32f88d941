// The user's saved message filters, their conditions and their actions, read from the local cache
// tables or with the server's select procedures (same columns). The filter type selects the filters
// of one FilterType code; ALL_TYPES selects those of every type.
package model.db;

import com.uvc.AppContext;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.UVCLogger;

import data.sql.EncryptedResultSet;

import java.sql.PreparedStatement;

public class ActionQuery extends EncryptedResultSet {

    /** Kinds: the filters, their conditions, their actions. */
    public static final int FILTERS = 0;
    public static final int RULES = 1;
    public static final int ACTIONS = 2;
    /** The filter type that selects the filters of every type. */
    public static final int ALL_TYPES = 100;

    private static final String[] TABLES = {"User_MessageFilters", "User_MessageFilterRules", "User_MessageFilterActions"};
    private static final String[] PROCEDURES = {"GV_SelectFilters_470", "GV_SelectFilterRules_470",
        "GV_SelectUserMessageFilterActions_420"};
    private static final String TYPE_MATCH = " (CAST(? AS INT) = 100 OR F.Type = ?) AND F.Status < 128";
    private static final String[] QUERIES = {
        "SELECT F.Code, F.Type, F.Description, F.Shortcut, F.IndexOffset, F.MatchMode, F.Disabled, F.LastModifiedDate"
            + " FROM User_MessageFilters F WHERE F.UserCode = ? AND" + TYPE_MATCH + " ORDER BY F.IndexOffset, F.Code",
        "SELECT R.Code, R.FilterCode, R.RuleField, R.SecondValue, R.RuleCondition, R.RuleValue FROM User_MessageFilterRules R"
            + " INNER JOIN User_MessageFilters F ON R.FilterCode = F.Code WHERE R.UserCode = ? AND R.Status < 128 AND"
            + TYPE_MATCH + " ORDER BY R.Code",
        "SELECT A.Code, A.FilterCode, A.ActionType, A.Parameter, A.Properties FROM User_MessageFilterActions A"
            + " INNER JOIN User_MessageFilters F ON A.FilterCode = F.Code WHERE A.UserCode = ? AND A.Status < 128 AND"
            + TYPE_MATCH + " ORDER BY A.Code"};

    private final int kind;
    private final int filterType;

    public ActionQuery(int kind, int userCode, int filterType, AppContext application) {
        super(userCode, application, false, TABLES, PROCEDURES);
        this.kind = kind;
        this.filterType = filterType;
    }

    /** After the filters were saved on the server: the cached filter tables of the user are read again. */
    public static void refreshCache(GlobalPoolInterface pool, int userCode) {
        if (pool.isLocalCachingEnabled()) {
            pool.getLocalDatabaseManager().getTableManager().setTablesDirty(userCode, TABLES);
        }
    }

    @Override
    public ResultSetInterface loadResultSet() {
        try {
            PreparedStatement statement = prepareQuery(QUERIES[kind]);
            statement.setInt(1, userCode);
            statement.setInt(2, filterType);
            statement.setInt(3, filterType);
            executeStatement(statement);
            return this;
        } catch (Throwable e) {
            UVCLogger.logError(e, null, true);
            failed = true;
            close();
            return null;
        }
    }

    @Override
    public ResultSetInterface getRemoteResultSet() {
        RemoteProcedureInterface proc = application.getRemoteProcedure(PROCEDURES[kind], 2, null);
        proc.setParamValue(0, userCode);
        proc.setParamValue(1, filterType);
        if (proc.executeQuery(false) != 0) {
            UVCLogger.logError(null, "getRemoteResultSet failed for: " + proc.toString(), false);
            proc.close();
            return null;
        }
        return proc;
    }

    @Override
    public String toString() {
        return PROCEDURES[kind];
    }
}
