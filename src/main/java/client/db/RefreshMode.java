package client.db;

/** Why a cached query refreshes its local tables: a regular sync, or before a local search. */
public enum RefreshMode {
    SYNC,
    SEARCH
}
