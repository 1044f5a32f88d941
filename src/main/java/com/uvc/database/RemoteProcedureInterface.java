package com.uvc.database;

import java.util.Date;

/**
 * A call of a server stored procedure (GV_...) made through the client session: parameters are
 * set by 0-based index, then the call is executed; a query's rows are read through the
 * ResultSetInterface members. Execute methods return 0 on success, else an error code.
 */
public interface RemoteProcedureInterface extends ResultSetInterface {

    void setParamValue(int index, int value);

    /** A BIGINT parameter (a mail server's message UID, for example). */
    void setParamValue(int index, long value);

    void setParamValue(int index, short value);

    void setParamValue(int index, boolean value);

    void setParamValue(int index, String value);

    /** A single character, such as the delimiter of a list passed as text. */
    void setParamValue(int index, char value);

    /** A date parameter; utc tells whether the value is sent as UTC. */
    void setParamValue(int index, Date value, boolean utc);

    /** Sets the parameter to SQL NULL of the given type code. */
    void setParamNullValue(int index, int type);

    /** How many rows the server sends per batch. */
    void setRecordReqCount(int count);

    void setShowWarningMessage(boolean show);

    void setOverlappedBuffersEnabled(boolean enabled);

    /** Runs a procedure that returns rows; 0 = ok. */
    int executeQuery(boolean streaming);

    /** Runs a procedure that returns rows of encrypted text to search; 0 = ok. */
    int executeFindEncrypted(boolean streaming);

    /** Runs a procedure that changes data; 0 = ok. */
    int executeSql(int mode);

    /** Runs an insert procedure and returns the new row's primary key. */
    int executeSqlWithPKey();

    /** Sends the call without waiting for its answer. */
    void executeSqlNoWait(int mode);

    /** Reuses this object for another procedure with a new parameter count. */
    void resetRemoteProcedure(String name, int paramCount, Object options);
}
