/*
 * Reads a user's message signatures (type 0) or trusted sources (type 1), from the local cached
 * tables or through a remote procedure, and saves or deletes those records remotely. queryType
 * indexes three parallel static arrays, so the same index picks the SQL text, the procedure name
 * and the table name. After a local query runs, the object itself is the result set that is
 * returned. Each static write calls a remote procedure and then, if caching is enabled, marks the
 * affected local table dirty so that later reads refresh it.
 */
package app.mail.ops;

import com.uvc.AppContext;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.UVCLogger;

import app.messenger.ui.MessageSignature;
import app.messenger.ui.TrustedSource;

import data.sql.EncryptedResultSet;

import java.sql.PreparedStatement;

public class MessageSecurityQuery
extends EncryptedResultSet {
    private static final String[] queries;
    private int queryType = 0;
    private static final String[] procedureNames;
    private static final String[] tableNames;
    public static final int TYPE_SIGNATURES = 0;
    public static final int TYPE_TRUSTED_SOURCES = 1;

    static {
        // Index 0 is signatures and index 1 is trusted sources in all three arrays, matching
        // TYPE_SIGNATURES and TYPE_TRUSTED_SOURCES.
        procedureNames = new String[]{"GV_SelectUserMessageSignatures_420", "GV_SelectUserMessageTrustedSource_730"};
        tableNames = new String[]{"User_MessageSignatures", "User_MessageTrustedSource"};
        queries = new String[]{"SELECT Code, UserCode, TableRef, TableRefCode, Description, SignatureText, BitFlags, IndexOffset, CreatedDate, LastModifiedDate, SignatureTemplateCode FROM User_MessageSignatures WHERE UserCode = ? AND (? = 0 OR Code = ?) AND Status < 128", "SELECT Code, Type, RecipientType, SourceUserCode, EmailAddress, Status FROM User_MessageTrustedSource WHERE UserCode = ? AND Status < 128"};
    }

    public MessageSecurityQuery(int type, int userCode, AppContext application) {
        // Both table names and both procedure names go to the superclass, whatever the type.
        super(userCode, application, true, tableNames, procedureNames);
        this.queryType = type;
    }

    /**
     * Marks both tables dirty for the user; when caching is disabled it does nothing.
     */
    public static void invalidateCache(GlobalPoolInterface application, int userCode) {
        if (application.isLocalCachingEnabled()) {
            application.getLocalDatabaseManager().getTableManager().setTablesDirty(userCode, tableNames);
        }
    }

    public ResultSetInterface loadResultSet() {
        try {
            // A type outside 0 or 1 throws on this index and ends up in the catch, which returns
            // null.
            PreparedStatement statement = this.prepareQuery(queries[this.queryType]);
            if (this.queryType == 0) {
                statement.setInt(1, this.userCode);
                // Binding 0 to the second and third parameters makes "(? = 0 OR Code = ?)" true
                // for every row, so all of the user's signatures are returned.
                statement.setInt(2, 0);
                statement.setInt(3, 0);
            } else if (this.queryType == 1) {
                statement.setInt(1, this.userCode);
            }
            this.executeStatement(statement);
            return this;
        }
        catch (Throwable e) {
            UVCLogger.logError(e, null, true);
            this.failed = true;
            this.close();
            return null;
        }
    }

    /**
     * Signatures take three parameters (0, 0, user code) and trusted sources take two (0, user
     * code); for any other type no procedure is built and null is returned. A nonzero status from
     * executeQuery is logged, and the procedure is closed before null is returned.
     */
    public ResultSetInterface getRemoteResultSet() {
        RemoteProcedureInterface proc = null;
        boolean refreshData = false;
        if (this.queryType == 0) {
            proc = this.application.getRemoteProcedure(procedureNames[this.queryType], 3, null);
            proc.setParamValue(0, (short)0);
            proc.setParamValue(1, 0);
            proc.setParamValue(2, this.userCode);
        } else if (this.queryType == 1) {
            proc = this.application.getRemoteProcedure(procedureNames[this.queryType], 2, null);
            proc.setParamValue(0, (short)0);
            proc.setParamValue(1, this.userCode);
        }
        if (proc == null) {
            return null;
        }
        if (proc.executeQuery(refreshData) != 0) {
            UVCLogger.logError(null, "getRemoteResultSet failed for: " + proc.toString(), false);
            proc.close();
            return null;
        }
        return proc;
    }

    /**
     * The first parameter is 1 for an existing signature (nonzero id) and 0 for a new one. A new
     * signature receives its id from executeSqlWithPKey, so the caller's object is updated in
     * place. Ten parameters are bound in a fixed order, and the method returns true in every path
     * that completes.
     */
    public static boolean saveSignature(MessageSignature signature, AppContext application) {
        int i = 0;
        RemoteProcedureInterface proc = application.getGlobalPool().getRemoteProcedure("GV_UserMessageSignatures_790", 10, null);
        if (signature.id != 0) {
            proc.setParamValue(i++, (short)1);
        } else {
            proc.setParamValue(i++, (short)0);
        }
        proc.setParamValue(i++, signature.id);
        proc.setParamValue(i++, (short)1);
        proc.setParamValue(i++, application.getGlobalPool().getUserIDCode());
        proc.setParamValue(i++, signature.name);
        proc.setParamValue(i++, signature.body);
        proc.setParamValue(i++, (short)signature.sequence);
        proc.setParamValue(i++, (short)signature.revision);
        proc.setParamValue(i++, (short)0);
        proc.setParamValue(i++, signature.timestamp);
        if (signature.id != 0) {
            proc.executeSql(2);
        } else {
            signature.id = proc.executeSqlWithPKey();
        }
        proc.close();
        if (application.getGlobalPool().isLocalCachingEnabled()) {
            application.getGlobalPool().getLocalDatabaseManager().getTableManager().setTablesDirty(application.getGlobalPool().getUserIDCode(), new String[]{"User_MessageSignatures"});
        }
        return true;
    }

    /**
     * Sends action code 2 with nine parameters, the signature fields minus the timestamp, and
     * always returns true once the call completes.
     */
    public static boolean deleteSignature(MessageSignature signature, AppContext application) {
        int i = 0;
        RemoteProcedureInterface proc = application.getGlobalPool().getRemoteProcedure("GV_UserMessageSignatures_420", 9, null);
        proc.setParamValue(i++, (short)2);
        proc.setParamValue(i++, signature.id);
        proc.setParamValue(i++, (short)1);
        proc.setParamValue(i++, application.getGlobalPool().getUserIDCode());
        proc.setParamValue(i++, signature.name);
        proc.setParamValue(i++, signature.body);
        proc.setParamValue(i++, (short)signature.sequence);
        proc.setParamValue(i++, (short)signature.revision);
        proc.setParamValue(i++, (short)0);
        proc.executeSql(2);
        proc.close();
        if (application.getGlobalPool().isLocalCachingEnabled()) {
            application.getGlobalPool().getLocalDatabaseManager().getTableManager().setTablesDirty(application.getGlobalPool().getUserIDCode(), new String[]{"User_MessageSignatures"});
        }
        return true;
    }

    /**
     * Uses the same pattern as saveSignature: action 0 for a new source, whose generated id is
     * stored back into source.id, and 1 for an update; only the trusted-source table is marked
     * dirty.
     */
    public static boolean saveTrustedSource(TrustedSource source, AppContext application) {
        int i = 0;
        RemoteProcedureInterface proc = application.getGlobalPool().getRemoteProcedure("GV_UserMessageTrustedSource_730", 8, null);
        proc.setParamValue(i++, source.id == 0 ? (short)0 : (short)1);
        proc.setParamValue(i++, source.id);
        proc.setParamValue(i++, application.getGlobalPool().getUserIDCode());
        proc.setParamValue(i++, source.type);
        proc.setParamValue(i++, source.trustLevel);
        proc.setParamValue(i++, source.groupId);
        proc.setParamValue(i++, source.name);
        proc.setParamValue(i++, source.status);
        if (source.id != 0) {
            proc.executeSql(2);
        } else {
            source.id = proc.executeSqlWithPKey();
        }
        proc.close();
        if (application.getGlobalPool().isLocalCachingEnabled()) {
            application.getGlobalPool().getLocalDatabaseManager().getTableManager().setTablesDirty(application.getGlobalPool().getUserIDCode(), new String[]{"User_MessageTrustedSource"});
        }
        return true;
    }

    @Override
    public String toString() {
        // Throws for a type outside 0 or 1.
        return procedureNames[this.queryType];
    }
}
