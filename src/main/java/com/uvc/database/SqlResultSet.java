package com.uvc.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * ResultSetInterface over the rows of a local JDBC query (0-based columns); the subclass that runs
 * the query sets resultSet. Dates are kept in local time, or in UTC where a caller says so.
 */
public class SqlResultSet implements ResultSetInterface {

    protected ResultSet resultSet;

    private static Calendar utcCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    /** Sets a TIMESTAMP parameter (1-based) to date, NULL when date is null; utc stores it as UTC. */
    public static void setTimestamp(PreparedStatement statement, int index, Date date, boolean utc) throws SQLException {
        if (date == null) {
            statement.setNull(index, Types.TIMESTAMP);
        } else if (utc) {
            statement.setTimestamp(index, new Timestamp(date.getTime()), utcCalendar());
        } else {
            statement.setTimestamp(index, new Timestamp(date.getTime()));
        }
    }

    @Override
    public boolean moveNext() {
        try {
            return resultSet != null && resultSet.next();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getLong(int column) {
        try {
            return resultSet.getInt(column + 1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public short getShort(int column) {
        try {
            return (short) resultSet.getInt(column + 1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getString(int column) {
        try {
            return resultSet.getString(column + 1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getStringNoNull(int column) {
        String value = getString(column);
        return value == null ? "" : value;
    }

    @Override
    public Date getDate(int column) {
        try {
            Timestamp value = resultSet.getTimestamp(column + 1);
            return value == null ? null : new Date(value.getTime());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Date getUTCDate(int column) {
        try {
            Timestamp value = resultSet.getTimestamp(column + 1, utcCalendar());
            return value == null ? null : new Date(value.getTime());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] getBlob(int column) {
        try {
            return resultSet.getBytes(column + 1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean getBoolean(int column) {
        try {
            return resultSet.getBoolean(column + 1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean isFieldNull(int column) {
        try {
            return resultSet.getObject(column + 1) == null;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean isRemoteResultSet() {
        return false;
    }

    @Override
    public void close() {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                // the rows are gone either way
            }
            resultSet = null;
        }
    }
}
