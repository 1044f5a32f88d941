/*
 * The record layer under the cached queries that read and update rows by a record code (the e-mail
 * accounts and their sync details): a cached query (data.sql.EncryptedResultSet) whose tables, query
 * number and parameters are set after it is made, that reads its local rows with runLocalQuery and
 * writes records through the server first (updateRecord, runUpdateProcedure).
 *
 * Server side: the file of the subclass names no stored procedures, so the procedures are named after
 * the subclass: query i is read through "<Subclass>_<i>" with the parameters (queryType, accountCode,
 * folderCode, messageCodes, sortOptions) and records are written through "<Subclass>_Update". The
 * server stand-in does not serve them yet.
 */
package com.uvc.records.query;

import com.uvc.AppContext;
import com.uvc.database.LocalTableManager;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.records.TableRecord;
import com.uvc.records.UpdateDetails;
import com.uvc.utils.UVCLogger;

import client.db.RefreshMode;

import data.sql.EncryptedResultSet;

import java.sql.Connection;
import java.sql.PreparedStatement;

public abstract class CachedQuery extends EncryptedResultSet {

    /** Which of the subclass's queries runs. */
    protected int queryType;
    protected int accountCode;
    protected int folderCode;
    /** A comma separated list of message codes, for the queries over a set of messages. */
    protected String messageCodes;
    protected int sortOptions;
    /** The name of each query: the server procedure that gives the same columns. */
    protected String[] queryNames;

    private String[] cachedTables = new String[0];

    protected CachedQuery(int userCode, AppContext application, boolean shared) {
        super(userCode, application, shared, new String[0], new String[0]);
        queryNames = new String[16];
        for (int i = 0; i < queryNames.length; i++) {
            queryNames[i] = getClass().getSimpleName() + "_" + i;
        }
    }

    /** The local tables the queries read; a dirty one sends the queries to the server. */
    protected void setTableNames(String[] names) {
        cachedTables = names == null ? new String[0] : names;
    }

    public void setParameters(int queryType, int accountCode, int folderCode, String messageCodes,
                                 int sortOptions) {
        this.queryType = queryType;
        this.accountCode = accountCode;
        this.folderCode = folderCode;
        this.messageCodes = messageCodes;
        this.sortOptions = sortOptions;
    }

    /** The local rows of the current query, read through this object; null when it failed. */
    public abstract ResultSetInterface runLocalQuery();

    @Override
    public ResultSetInterface loadResultSet() {
        return runLocalQuery();
    }

    @Override
    public boolean refreshCache(RefreshMode mode, int[] userCodes, boolean force) {
        LocalTableManager tables = application.getLocalDatabaseManager().getTableManager();
        for (int code : userCodes) {
            for (String tableName : cachedTables) {
                if (tables.isTableDirty(code, tableName, false)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void setSlowSync(boolean active) {
        application.getLocalDatabaseManager().getTableManager().setSlowSync(userCode, cachedTables, active);
    }

    /** The rows of the current query from the server; null when the call failed. */
    @Override
    public ResultSetInterface getRemoteResultSet() {
        RemoteProcedureInterface statement = globalPool.getRemoteProcedure(queryNames[queryType], 5, null);
        if (statement == null) {
            return null;
        }
        statement.setParamValue(0, (short) queryType);
        statement.setParamValue(1, accountCode);
        statement.setParamValue(2, folderCode);
        statement.setParamValue(3, messageCodes);
        statement.setParamValue(4, sortOptions);
        if (statement.executeQuery(false) != 0) {
            UVCLogger.log(null, "getRemoteResultSet failed for: " + statement.toString(), false);
            statement.close();
            return null;
        }
        return statement;
    }

    /**
     * Sets the named columns of the record's row to the values: on the server, then in the first local
     * table when the cache holds it (the table is marked dirty when that fails).
     */
    public boolean updateRecord(int cmdType, TableRecord tableRecord, String[] fieldNames, String[] fieldValues,
                                boolean inTransaction) {
        RemoteProcedureInterface statement = globalPool.getRemoteProcedure(updateProcedureName(), 4, null);
        if (statement == null) {
            return false;
        }
        statement.setParamValue(0, (short) cmdType);
        statement.setParamValue(1, tableRecord.code);
        statement.setParamValue(2, String.join("\r", fieldNames));
        statement.setParamValue(3, String.join("\r", fieldValues));
        int result = statement.executeSql(inTransaction ? 1 : 0);
        statement.close();
        if (result != 0) {
            return false;
        }
        if (globalPool.isLocalCachingEnabled() && cachedTables.length > 0 && fieldNames.length > 0) {
            StringBuilder sql = new StringBuilder("UPDATE ").append(cachedTables[0]).append(" SET ");
            for (int i = 0; i < fieldNames.length; i++) {
                sql.append(i > 0 ? ", " : "").append(fieldNames[i]).append(" = ?");
            }
            sql.append(" WHERE Code = ?");
            boolean hasError = false;
            Connection con = globalPool.getLocalDatabaseManager().getPooledConnection(null, toString());
            if (con != null) {
                try (PreparedStatement update = con.prepareStatement(sql.toString())) {
                    for (int i = 0; i < fieldNames.length; i++) {
                        update.setString(i + 1, fieldValues[i]);
                    }
                    update.setInt(fieldNames.length + 1, tableRecord.code);
                    update.executeUpdate();
                } catch (Throwable ex) {
                    UVCLogger.log(ex, null, true);
                    hasError = true;
                    globalPool.getLocalDatabaseManager().getTableManager().setTablesDirty(userCode,
                            new String[] { cachedTables[0] });
                }
                globalPool.getLocalDatabaseManager().releaseConnection(con, !hasError);
            }
        }
        return true;
    }

    /**
     * Reports a sync or send result of the record to the server: the command (0 nothing fetched,
     * 1 messages fetched, 2 send errors), the server's last id, the last message UID of the details,
     * the counts and the error text. True when the server took it.
     */
    public boolean runUpdateProcedure(short cmdType, int updateProcType, TableRecord tableRecord,
                                      UpdateDetails updateDetails, int code, int modType, int opFlags, String date,
                                      boolean applyConstraints) {
        RemoteProcedureInterface statement = globalPool.getRemoteProcedure(updateProcedureName(), 9, null);
        if (statement == null) {
            return false;
        }
        statement.setParamValue(0, cmdType);
        statement.setParamValue(1, tableRecord.code);
        statement.setParamValue(2, updateProcType);
        statement.setParamValue(3, updateDetails == null ? null : updateDetails.lastMessageUID);
        statement.setParamValue(4, code);
        statement.setParamValue(5, modType);
        statement.setParamValue(6, opFlags);
        statement.setParamValue(7, date);
        statement.setParamValue(8, applyConstraints);
        int result = statement.executeSql(0);
        statement.close();
        if (result != 0) {
            UVCLogger.log(null, "runUpdateProcedure failed for: " + updateProcedureName(), false);
        }
        return result == 0;
    }

    private String updateProcedureName() {
        return getClass().getSimpleName() + "_Update";
    }
}
