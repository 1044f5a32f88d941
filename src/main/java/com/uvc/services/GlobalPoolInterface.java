package com.uvc.services;

/** The session with the server as the modules see it: who is signed in and whether the link is up. */
public interface GlobalPoolInterface {

    int getUserIDCode();

    boolean isWorkingOffline();

    boolean isDisconnected();

    boolean isLocalCachingEnabled();

    /** A call of the server's stored procedure name with paramCount parameters. */
    com.uvc.database.RemoteProcedureInterface getRemoteProcedure(String name, int paramCount, Object options);

    /** The local cache database of the signed-in user. */
    com.uvc.database.LocalDatabaseManagerInterface getLocalDatabaseManager();

    /** The session's worker threads. */
    ThreadPoolInterface getThreadPool();

    /** The server's clock now. */
    java.util.Calendar getServerTime();

    /** A time the server gives (GMT) as the same moment on this computer's clock. */
    default java.util.Calendar convertServerTimeToLocalTime(java.util.Date serverTime) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(serverTime == null ? new java.util.Date() : serverTime);
        calendar.add(java.util.Calendar.MINUTE, com.uvc.utils.TimeZoneUtils.getOffsetMinutes("GMT",
                java.util.TimeZone.getDefault().getID(), calendar));
        return calendar;
    }
}
