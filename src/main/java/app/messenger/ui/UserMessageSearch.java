/*
 * Runs message searches that gather matching ids in foundIds and hands them to the caller after a
 * bounded wait; the class also holds the queue of pending message rows and a helper that refreshes
 * the local cache. The calling thread, both background tasks and the follow-up run all read and
 * write the plain fields. The CompletionSignal pair orders them: searchDone marks the local pass
 * finished and resultsDone marks the merged set ready. reset puts the set, signals and flags back
 * before another search but leaves ready unchanged.
 */
package app.messenger.ui;

import app.contacts.AccessService;
import app.mail.ops.MessageResultSet;
import com.uvc.CompletionSignal;
import com.uvc.AppContext;
import com.uvc.data.UserInfoData;
import com.uvc.database.DatabaseUtils;
import com.uvc.database.ResultSetInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.ui.SwingTask;
import com.uvc.utils.UVCLogger;
import crypto.cipher.MessageCipher;
import data.sql.EncryptedResultSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Pattern;

/**
 * Searches user messages for a given pattern.
 * <p>
 * Two background tasks are started: one searches the local messages (decrypting encrypted message bodies
 * before matching them) and one searches the cache and the server.  The second task waits up to 30 seconds
 * for the first before the results of both are combined.
 */

public class UserMessageSearch implements SwingTask {

    private final AppContext app;
    private final GlobalPoolInterface globalPool;
    private final int defaultPrivateKey;
    private final boolean timedSearch;
    private final AccessService viewController;

    /**
     * searchMessages returns this same set object, and reset empties it.
     */
    HashSet foundIds = new HashSet();

    CompletionSignal resultsDone = new CompletionSignal();
    CompletionSignal searchDone = new CompletionSignal();
    boolean ready = true;
    boolean fromServer = false;
    boolean serverMatched = false;
    boolean cached = false;
    boolean hasCustomKey = false;
    /**
     * Set when the server pass returned no result set or the follow-up wait expired; it stops
     * runSwingUpdate from refreshing.
     */
    boolean noResultSet = false;
    boolean timedOut = false;
    boolean searching = false;

    UserMessageSearch(AppContext app, AccessService viewController, int defaultPrivateKey, boolean timedSearch) {
        this.app = app;
        globalPool = app.getGlobalPool();

        this.defaultPrivateKey = defaultPrivateKey;
        this.viewController = viewController;
        this.timedSearch = timedSearch;
    }

    /** Rows of new messages that synchronisation queued for the list (MailboxController.refreshFolders takes them). */
    private final ArrayList pendingItems = new ArrayList();

    /** The queued rows of new messages; callers lock the list while they change it. */
    public ArrayList getPendingItems() {
        return pendingItems;
    }

    /**
     * Keeps messages just read from the server in the local cache: the cache tables of the folder's
     * owner (marked dirty when the messages arrived) are brought up to date from the server.
     */
    public void cacheMessages(com.uvc.data.GroupFolderData folder, ArrayList messages) {
        // Nothing is done for an empty list or when local caching is off.
        if (messages.isEmpty() || !globalPool.isLocalCachingEnabled()) {
            return;
        }
        // A folder user code of 0 falls back to the current user's code.
        int userCode = folder.getUserCode() != 0 ? folder.getUserCode() : globalPool.getUserIDCode();
        MessageResultSet.refreshIfNeeded(userCode, app, true);
    }

    boolean containsId(Integer id) {
        return foundIds.contains(id);
    }

    void reset() {
        foundIds.clear();
        resultsDone.setSignaled(false);
        searchDone.setSignaled(false);
        hasCustomKey = false;
        cached = false;
        serverMatched = false;
        fromServer = false;
        searching = false;
        timedOut = false;
        noResultSet = false;
    }

    /**
     * Searches messages and returns the set of ids matching the given criteria.  A timed search that does not
     * finish within ten seconds returns an empty set and keeps running in the background.
     */
    HashSet searchMessages(int objectType, int scopeType, String[] scope,
                           FolderNode[] moveMessages,
                           ArrayList msgRS,
                           boolean limitTable,
                           boolean overrideTimeLimits,
                           boolean unreadOnly,
                           boolean overrideWhereClause,
                           String searchStr) {
        // Holds ids from the local pass and is locked on each write and on the merge, since two
        // tasks use it.
        ArrayList execute = new ArrayList();

        searching = true;
        // Without a result list or folders, the local pass is skipped and its signal is set now,
        // so the second task need not wait 30 seconds.
        if (msgRS == null && moveMessages == null) {
            searchDone.setSignaled(true);
        } else {
            // p1 - search local messages
            app.getThreadPool().invokeInBackground(() -> {

                // The type is 8 unless scopeType is 0 and scope is null, which gives 2.
                int msgType = 8;
                if (scopeType == 0 && scope == null) {
                    msgType = 2;
                }

                ResultSetInterface rs = new MessageResultSet(msgType, moveMessages, msgRS,
                        objectType, scopeType, scope, true, false, false, searchStr, true, overrideWhereClause, app).getResultSet();
                if (rs != null) {
                    Pattern p = DatabaseUtils.getLikePatternHandler(searchStr);
                    while (rs.moveNext()) {
                        try {
                            int id = rs.getLong(0);
                            // An encrypted set has the sender in column 1 and the body in column
                            // 3, and the body must be decrypted before the pattern can match it;
                            // rows of any other set are added without checking.
                            if (rs instanceof EncryptedResultSet) {
                                int from = rs.getLong(1);
                                String body = rs.getString(3);
                                if (body != null) {
                                    // Messages from the current user use the default key; others
                                    // use the sender's key when the sender is known and the
                                    // default key otherwise.
                                    int key = defaultPrivateKey;
                                    if (from != globalPool.getUserIDCode()) {
                                        UserInfoData u = viewController.getUserInfoDataFromCode(from, null);
                                        if (u != null) {
                                            key = u.getPrivateKey();
                                        }
                                    }

                                    body = MessageCipher.decrypt(body, from, key, 128);
                                    if (body != null && p.matcher(body).matches()) {
                                        synchronized (execute) {
                                            execute.add(Integer.valueOf(id));
                                        }
                                    }
                                }
                            } else {
                                synchronized (execute) {
                                    execute.add(Integer.valueOf(id));
                                }
                            }
                        } catch (Throwable ex) {

                            // A failing row is logged and skipped, so the scan continues.
                            UVCLogger.logException(ex, "SearchUserMessages: " + ex, true);
                        }
                    }
                    rs.close();
                }
                searchDone.signal();
            });
        }

        // p2 - search cache and server
        app.getThreadPool().invokeInBackground(() -> {
            ArrayList indexRS = new ArrayList();
            int msgType = 8;
            if (scopeType == 0 && scope == null) {
                msgType = 2;
            }

            MessageResultSet m = new MessageResultSet(msgType, moveMessages, msgRS,
                    objectType, scopeType, scope,
                    limitTable, overrideTimeLimits, unreadOnly, searchStr, false,
                    overrideWhereClause, app);

            ResultSetInterface rs = m.getResultSet();
            if (rs != null) {
                // A full-text or encrypted server result sets fromServer, cached and
                // serverMatched, and hasCustomKey copies the full-text match flag.
                if (m.useFullText || rs instanceof EncryptedResultSet) {
                    fromServer = true;
                    cached = true;
                    serverMatched = true;
                    hasCustomKey = m.fullTextMatch;
                }

                while (rs.moveNext()) {
                    try {
                        indexRS.add(Integer.valueOf(rs.getLong(0)));
                    } catch (Throwable ex) {

                        UVCLogger.logException(ex, "SearchUserMessages: " + ex, true);
                    }
                }
                rs.close();
            } else {
                noResultSet = true;
            }

            // Ids that the local pass adds after this 30-second wait are not merged into foundIds.
            searchDone.waitFor(30000);
            foundIds.addAll(indexRS);
            synchronized (execute) {
                foundIds.addAll(execute);
            }
            searching = false;
            resultsDone.signal();
        });

        // An untimed search returns after at most 30 seconds, with whatever foundIds holds at that
        // point.
        if (!timedSearch) {
            resultsDone.waitFor(30000);

        } else if (!resultsDone.waitFor(10000)) {
            timedOut = true;
            UVCLogger.log(UVCLogger.WARNING, "Search taking too long. returning partial results.");

            // run keeps waiting for the merge in the background, so runSwingUpdate can refresh the
            // view once results arrive.
            app.getThreadPool().invokeInBackground(this);
            return new HashSet(0);
        }

        return foundIds;
    }

    @Override
    public void run() {
        // A further 30 seconds without results counts as no result set, which suppresses the
        // refresh.
        if (!resultsDone.waitFor(30000)) {
            noResultSet = true;
        }

        searching = false;
    }

    @Override
    public void runSwingUpdate() {
        if (!noResultSet) {
            viewController.getMessageDispatcher().refreshIfChanged();
        }
    }
}
