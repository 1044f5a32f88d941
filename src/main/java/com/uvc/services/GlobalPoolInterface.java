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
}
