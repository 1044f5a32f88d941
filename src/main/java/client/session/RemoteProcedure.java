package client.session;

import com.uvc.database.RemoteProcedureInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * A stored procedure of the server, called over the session's link: the caller sets the
 * parameters, executes it, and (for a query) walks the rows it returns, which come over in batches
 * of the record count (with overlapped buffers, the next batch is asked for while the caller reads
 * this one). Columns are counted from 0.
 */
public class RemoteProcedure implements RemoteProcedureInterface {

    /** Error code of a call that did not reach the server or got no answer. */
    public static final int NOT_CONNECTED = -1;

    private final ClientSession session;
    private String name;
    private Object[] params;
    private int recordReqCount;
    private boolean showWarningMessage = true;
    private boolean overlappedBuffers = true;
    private CompletableFuture<ServerConnection.Rows> nextBatch;

    private int callId;
    private List<Object[]> rows = new ArrayList<>();
    private int position = -1;
    private boolean more;
    private Object[] current;

    RemoteProcedure(ClientSession session, String name, int paramCount) {
        this.session = session;
        this.name = name;
        this.params = new Object[paramCount];
    }

    /** Starts over with another procedure on the same object. */
    public void resetRemoteProcedure(String name, int paramCount, Object unused) {
        close();
        this.name = name;
        this.params = new Object[paramCount];
    }

    public void setParamValue(int index, short value) {
        params[index] = value;
    }

    public void setParamValue(int index, int value) {
        params[index] = value;
    }

    /** A BIGINT; the link carries it as a long value. */
    public void setParamValue(int index, long value) {
        params[index] = value;
    }

    public void setParamValue(int index, boolean value) {
        params[index] = value;
    }

    public void setParamValue(int index, String value) {
        params[index] = value;
    }

    /** A character; the link carries it as a character value. */
    public void setParamValue(int index, char value) {
        params[index] = value;
    }

    /** A date; the link carries the instant, so a UTC and a local value go the same way. */
    @Override
    public void setParamValue(int index, Date value, boolean utc) {
        params[index] = value;
    }

    public void setParamNullValue(int index, int sqlType) {
        params[index] = null;
    }

    /** Rows per batch fetched from the server; 0 fetches all rows at once. */
    public void setRecordReqCount(int count) {
        recordReqCount = count;
    }

    public void setShowWarningMessage(boolean show) {
        showWarningMessage = show;
    }

    public void setOverlappedBuffersEnabled(boolean enabled) {
        overlappedBuffers = enabled;
    }

    /** Runs the query; 0 when it ran, else the server's error code (or NOT_CONNECTED). */
    public int executeQuery(boolean streaming) {
        return run(Wire.QUERY).status;
    }

    public int executeFindEncrypted(boolean streaming) {
        return executeQuery(streaming);
    }

    /** Runs a statement; 0 when it ran, else the error code. */
    public int executeSql(int options) {
        return run(Wire.STATEMENT).status;
    }

    /** Runs an insert and returns the new row's primary key (0 when it failed). */
    public int executeSqlWithPKey() {
        ServerConnection.Rows result = run(Wire.STATEMENT_KEY);
        return result.status == 0 ? result.key : 0;
    }

    /** Sends a statement without waiting for its result. */
    public void executeSqlNoWait(int options) {
        ServerConnection link = session.link();
        if (link == null) {
            warn("not connected");
            return;
        }
        try {
            link.call(new int[1], name, Wire.STATEMENT, 0, params.clone());
        } catch (IOException e) {
            warn(e.toString());
        }
    }

    private ServerConnection.Rows run(int mode) {
        closeResult();
        ServerConnection.Rows result;
        ServerConnection link = session.link();
        if (link == null) {
            result = new ServerConnection.Rows();
            result.status = NOT_CONNECTED;
        } else {
            try {
                int[] id = new int[1];
                result = ServerConnection.await(link.call(id, name, mode, recordReqCount, params.clone()));
                callId = id[0];
            } catch (IOException e) {
                result = new ServerConnection.Rows();
                result.status = NOT_CONNECTED;
            }
        }
        if (result.status != 0) {
            warn("error " + result.status);
        }
        rows = result.rows;
        more = result.more;
        position = -1;
        prefetch();
        return result;
    }

    private void warn(String what) {
        if (showWarningMessage) {
            System.err.println("Procedure " + name + ": " + what);
        }
    }

    private void prefetch() {
        nextBatch = null;
        ServerConnection link = session.link();
        if (overlappedBuffers && more && link != null) {
            try {
                nextBatch = link.fetch(callId, recordReqCount);
            } catch (IOException e) {
                warn(e.toString());
            }
        }
    }

    /** Moves to the next row, fetching the next batch from the server when this one is used up. */
    public boolean moveNext() {
        if (position + 1 >= rows.size() && more) {
            ServerConnection link = session.link();
            if (link == null) {
                return false;
            }
            try {
                CompletableFuture<ServerConnection.Rows> batch = nextBatch != null ? nextBatch : link.fetch(callId, recordReqCount);
                ServerConnection.Rows next = ServerConnection.await(batch);
                rows = next.rows;
                more = next.more;
                position = -1;
                prefetch();
            } catch (IOException e) {
                warn(e.toString());
                more = false;
                return false;
            }
        }
        if (position + 1 < rows.size()) {
            current = rows.get(++position);
            return true;
        }
        current = null;
        return false;
    }

    private Object value(int column) {
        if (current == null) {
            throw new IllegalStateException("no current row in " + name);
        }
        return current[column];
    }

    public boolean isFieldNull(int column) {
        return value(column) == null;
    }

    public int getLong(int column) {
        Object v = value(column);
        return v == null ? 0 : v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    public short getShort(int column) {
        Object v = value(column);
        return v == null ? 0 : v instanceof Boolean ? (short) ((Boolean) v ? 1 : 0) : ((Number) v).shortValue();
    }

    public boolean getBoolean(int column) {
        Object v = value(column);
        return v instanceof Boolean ? (Boolean) v : v != null && ((Number) v).intValue() != 0;
    }

    public String getString(int column) {
        Object v = value(column);
        return v == null ? null : v.toString();
    }

    public String getStringNoNull(int column) {
        Object v = value(column);
        return v == null ? "" : v.toString();
    }

    public Date getDate(int column) {
        return (Date) value(column);
    }

    /** The server keeps its times in UTC; the same instant as getDate. */
    public Date getUTCDate(int column) {
        return getDate(column);
    }

    public byte[] getBlob(int column) {
        return (byte[]) value(column);
    }

    public boolean isRemoteResultSet() {
        return true;
    }

    /** Ends the call: the rows are dropped and an open result on the server is closed. */
    public void close() {
        closeResult();
        rows = new ArrayList<>();
        current = null;
        position = -1;
    }

    private void closeResult() {
        if (nextBatch != null) {
            try {
                more = ServerConnection.await(nextBatch).more;
            } catch (IOException e) {
                more = false;
            }
            nextBatch = null;
        }
        if (more) {
            ServerConnection link = session.link();
            if (link != null) {
                try {
                    link.closeResult(callId);
                } catch (IOException e) {
                    warn(e.toString());
                }
            }
            more = false;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
