package client.session;

import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.MessengerInterface;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import messenger.protocol.ChannelRequest;
import protocol.channel.ChatResult;

/**
 * The signed-in user's session with the server: who the user is, whether the link is up,
 * and where the local data lives. Its settings come from Main (settings file or command line).
 */
public class ClientSession implements GlobalPoolInterface {

    private final String serverHost;
    private final int serverPort;
    private volatile String userHandle;
    private final String password;
    private final File dataFolder;
    private final boolean localCaching;

    private volatile int userIDCode;
    private volatile boolean connected;
    /** The link was lost (not closed by signOut): the session is disconnected, not working offline, and signs in again. */
    private volatile boolean lost;
    private volatile ServerConnection link;
    private volatile MessengerInterface messenger;
    private volatile java.util.List<String> subscriptions = java.util.List.of();
    /** Server clock minus this machine's clock, measured at sign-in. */
    private volatile long serverClockOffset;
    private final ChatResult sender = new network.transport.RelayTransport(new SessionLink(), 0);
    /** The user's name the server gave at the last sign-in. */
    private volatile String userName;
    /** Port-mapping lines collected per registered cookie. */
    private final java.util.Map<Integer, java.util.ArrayList<String>> cookies = new java.util.concurrent.ConcurrentHashMap<>();
    private com.uvc.database.LocalDatabaseManager localDatabase;
    private final com.uvc.services.ThreadPool threadPool = new com.uvc.services.ThreadPool(4);
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "session-dispatcher");
        t.setDaemon(true);
        return t;
    });

    public ClientSession(Properties settings) {
        serverHost = settings.getProperty("server.host", "localhost");
        serverPort = Integer.parseInt(settings.getProperty("server.port", "7700"));
        userHandle = settings.getProperty("user.handle", "");
        password = settings.getProperty("user.password", "");
        dataFolder = new File(settings.getProperty("data.folder",
                new File(System.getProperty("user.home"), ".program").getPath()));
        localCaching = Boolean.parseBoolean(settings.getProperty("local.caching", "true"));
        settingValues.putAll(settings);
    }

    @Override
    public int getUserIDCode() {
        return userIDCode;
    }

    @Override
    public boolean isWorkingOffline() {
        return !connected && !lost;
    }

    @Override
    public boolean isDisconnected() {
        return !connected;
    }

    /** The program's settings (data folder file and command line) as the start hands them over. */
    private final Properties settingValues = new Properties();

    /** One setting of the program, or the default when it is not set. */
    public String getSetting(String key, String defaultValue) {
        return settingValues.getProperty(key, defaultValue);
    }

    @Override
    public boolean isLocalCachingEnabled() {
        return localCaching;
    }

    /**
     * Signs in at the server with the handle and password of the settings. Returns false, and the
     * session works offline, when no server answers or it refuses the sign-in.
     */
    public boolean signIn() {
        try {
            ServerConnection c = new ServerConnection(serverHost, serverPort, userHandle, password);
            userIDCode = c.userCode;
            subscriptions = java.util.List.copyOf(c.subscriptions);
            userName = c.userName;
            serverClockOffset = c.serverTime - System.currentTimeMillis();
            link = c;
            connected = true;
            c.start(this::deliver, this::mapped, () -> {
                if (link == c) {
                    connected = false;
                    lost = true;
                    link = null;
                    // the modules go offline (the messenger hands it on to the mail module)
                    MessengerInterface lostTo = messenger;
                    if (lostTo != null) {
                        javax.swing.SwingUtilities.invokeLater(() -> lostTo.onWorkingOfflineOnline(true));
                    }
                }
            });
            // back after a loss: the messenger module loads its lists again
            boolean back = lost;
            lost = false;
            MessengerInterface m = messenger;
            if (back && m != null) {
                m.reconnectNotify();
                javax.swing.SwingUtilities.invokeLater(() -> m.onWorkingOfflineOnline(false));
            }
            return true;
        } catch (IOException e) {
            System.err.println("Sign-in as " + userHandle + " at " + serverHost + ":" + serverPort + " failed, working offline: " + e.getMessage());
            connected = false;
            // offline the local cache answers for the user whose messages it holds (LocalTableStatus)
            try (java.sql.Connection db = getLocalDatabaseManager().getPooledConnection(null, "ClientSession.signIn");
                 java.sql.PreparedStatement q = db.prepareStatement("SELECT MAX(UserCode) FROM LocalTableStatus WHERE TableName = ?")) {
                q.setString(1, "User_Messages");
                try (java.sql.ResultSet r = q.executeQuery()) {
                    userIDCode = r.next() && r.getInt(1) != 0 ? r.getInt(1) : userIDCode;
                }
            } catch (Exception noCache) {
                // no local cache: the user code stays unknown
            }
            return false;
        }
    }

    /** The handle the next sign-in uses: the one the user changed it to (ChangeHandlePanel), no longer the settings' one. */
    public void setUserHandle(String handle) {
        userHandle = handle;
    }

    /** Closes the link to the server; the session then works offline. */
    public void signOut() {
        ServerConnection c = link;
        link = null;
        connected = false;
        lost = false;
        if (c != null) {
            c.close();
        }
    }

    /** The product codes ("GOLD1", "CRM01") the server said at sign-in that the user has paid for. */
    public java.util.List<String> getSubscriptions() {
        return subscriptions;
    }

    /** The requests sent to the server that still wait for its answer (0 while offline). */
    public int getPendingCount() {
        ServerConnection c = link;
        return c == null ? 0 : c.pendingCount();
    }

    /** The messenger module that receives the messages and presence the server relays. */
    public void setMessengerModule(MessengerInterface messenger) {
        this.messenger = messenger;
    }

    ServerConnection link() {
        return link;
    }

    @Override
    public synchronized com.uvc.database.LocalDatabaseManagerInterface getLocalDatabaseManager() {
        if (localDatabase == null) {
            localDatabase = new com.uvc.database.LocalDatabaseManager(dataFolder);
        }
        return localDatabase;
    }

    @Override
    public com.uvc.services.ThreadPoolInterface getThreadPool() {
        return threadPool;
    }

    /** Runs task after delayMillis and, with repeat, every periodMillis (see ThreadPoolInterface.scheduleTimer). */
    public java.util.concurrent.ScheduledFuture<?> scheduleTimer(Runnable task, long delayMillis, long periodMillis,
            boolean repeat, boolean onWorker) {
        return threadPool.scheduleTimer(task, delayMillis, periodMillis, repeat, onWorker);
    }

    /** Runs task once after delayMillis on the session's timer. */
    public java.util.concurrent.ScheduledFuture<?> schedule(Runnable task, long delayMillis) {
        return threadPool.schedule(task, delayMillis);
    }

    /** Runs the task's run() on a worker thread, then its runSwingUpdate() on the event thread. */
    public void invokeInBackground(com.uvc.gui.BackgroundTask task) {
        threadPool.invokeInBackground(task);
    }

    /** Runs the task on a worker thread. */
    public void invokeInBackground(Runnable task) {
        threadPool.invokeInBackground(task);
    }

    @Override
    public com.uvc.database.RemoteProcedureInterface getRemoteProcedure(String name, int paramCount, Object unused) {
        return new RemoteProcedure(this, name, paramCount);
    }

    public ChatResult getSender() {
        return sender;
    }

    /** The session's sender, which also tells about the link to the server. */
    public ChatResult getConnection() {
        return sender;
    }

    /** The session's sender (chat windows and channel replies send through it). */
    public ChatResult getChatResult() {
        return sender;
    }

    /** The session's sender. */
    public ChatResult getChannel() {
        return sender;
    }

    /** The session's sender. */
    public ChatResult getSessionKey() {
        return sender;
    }

    /** This end of the link: its local address and the user's name. */
    public LocalInfo getLocalInfo() {
        return new LocalInfo();
    }

    /** Whether the program is exiting: the Java runtime has begun its shutdown. */
    public boolean isFullExitInProgress() {
        return isShutdownHookActivated();
    }

    /** Whether the Java runtime's shutdown (and so its shutdown hooks) has begun. */
    public boolean isShutdownHookActivated() {
        Thread probe = new Thread(() -> { });
        try {
            Runtime.getRuntime().addShutdownHook(probe);
        } catch (IllegalStateException e) {
            return true;
        }
        Runtime.getRuntime().removeShutdownHook(probe);
        return false;
    }

    /** This end of the link to the server. */
    public final class LocalInfo {

        private LocalInfo() {
        }

        /** The local address of the link to the server, or null when not connected. */
        public String getAddress() {
            ServerConnection c = link;
            return c == null ? null : c.socket().getLocalAddress().getHostAddress();
        }

        /** The user's name as the server gave it at sign-in (the handle before any sign-in). */
        public String getName() {
            String name = userName;
            return name == null ? userHandle : name;
        }
    }

    /** A port-mapping line "cookie\trequestedPort\texternalPort" from the server goes to its cookie's list. */
    private void mapped(String line) {
        int tab = line.indexOf('\t');
        java.util.ArrayList<String> list = tab < 0 ? null : cookies.get(com.uvc.utils.NumberUtils.parseInt(line.substring(0, tab), 0));
        if (list != null) {
            synchronized (list) {
                list.add(line);
            }
        }
    }

    /** What the sender works on: the session's current link to the server. */
    private final class SessionLink implements ChatResult.Link {

        @Override
        public int send(int type, ChannelRequest request, String text, byte[] data, boolean synchronous) {
            return sendToServer(type, request, text, data, synchronous);
        }

        @Override
        public String userName() {
            return userHandle;
        }

        @Override
        public java.net.Socket socket() {
            ServerConnection c = link;
            return c == null ? null : c.socket();
        }

        @Override
        public String serverAddress() {
            return serverHost;
        }

        @Override
        public int externalPort() {
            ServerConnection c = link;
            return c == null ? 0 : c.externalPort;
        }

        @Override
        public java.util.ArrayList<String> registerCookie(int cookie) {
            return cookies.computeIfAbsent(cookie, k -> new java.util.ArrayList<>());
        }

        @Override
        public void releaseCookie(int cookie) {
            cookies.remove(cookie);
        }
    }

    private int sendToServer(int type, ChannelRequest request, String text, byte[] data, boolean synchronous) {
        ServerConnection c = link;
        if (c == null) {
            return -1;
        }
        try {
            java.util.concurrent.CompletableFuture<Integer> status = c.send(type, request, text, data);
            return synchronous ? ServerConnection.await(status) : 0;
        } catch (IOException e) {
            return -1;
        }
    }

    private final LinkKeeper linkKeeper = new LinkKeeper();

    /** The keep-alive and reconnection of the link to the server (the contact list's connection monitor drives it). */
    public LinkKeeper getClient() {
        return linkKeeper;
    }

    /** When the link was last known to be alive (see LinkKeeper.getLastUpdate). */
    public LinkKeeper getStatus() {
        return linkKeeper;
    }

    /**
     * Keeps the link to the server alive: a probe (command 100) that the server answers shows the
     * link is alive; command 1 drops a link that stopped answering, and connect signs in again.
     */
    public final class LinkKeeper {

        private volatile ServerConnection seenLink;
        private volatile long lastAlive = System.currentTimeMillis();
        private volatile boolean connecting;

        private LinkKeeper() {
        }

        /** 7 while a sign-in runs, 1 while connected, 0 otherwise. */
        public int getStatusCode() {
            return connecting ? 7 : connected ? 1 : 0;
        }

        /** Signs in again in the background unless a sign-in runs already. */
        public void connect(boolean quiet) {
            synchronized (this) {
                if (connecting) {
                    return;
                }
                connecting = true;
            }
            threadPool.invokeInBackground(() -> {
                try {
                    signIn();
                } finally {
                    connecting = false;
                }
            });
        }

        /** As sendCommand(cmd, null, synchronous). */
        public void sendCommand(int cmd, boolean synchronous) {
            sendCommand(cmd, null, synchronous);
        }

        /**
         * Command 100 probes the link (a message to the server that it answers; an answer counts
         * as the link being alive); command 1 closes the link, so that the session works offline
         * until it signs in again. The payload has no part in either.
         */
        public void sendCommand(int cmd, Object payload, boolean synchronous) {
            if (cmd == 1) {
                ServerConnection c = link;
                if (c != null) {
                    c.close();
                }
                return;
            }
            if (cmd == 100) {
                Runnable probe = () -> {
                    ChannelRequest request = new ChannelRequest("", userHandle, userIDCode, 309370, 100);
                    if (sendToServer(200, request, "", null, true) >= 0) {
                        lastAlive = System.currentTimeMillis();
                    }
                };
                if (synchronous) {
                    probe.run();
                } else {
                    threadPool.invokeInBackground(probe);
                }
            }
        }

        /** When the link was last known alive: its sign-in, or the last probe the server answered. */
        public java.util.Calendar getLastUpdate() {
            ServerConnection c = link;
            if (c != seenLink) {
                seenLink = c;
                lastAlive = System.currentTimeMillis();
            }
            java.util.Calendar time = java.util.Calendar.getInstance();
            time.setTimeInMillis(lastAlive);
            return time;
        }
    }

    /** What this client tells contacts about itself with its status: its version and its picture index. */
    public LocalPresence getLocalPresence() {
        return new LocalPresence();
    }

    public static final class LocalPresence {

        private LocalPresence() {
        }

        /** The client's version (contacts read it to know what the client supports, e.g. ports from 320 on). */
        public int getStatus() {
            return ChannelRequest.MESSAGE_VERSION;
        }

        /** The index of the user's status picture: this client shows none of its own (0). */
        public int getSubStatus() {
            return 0;
        }
    }

    /** The server's clock now, as measured at sign-in (this machine's clock when never signed in). */
    public java.util.Calendar getServerTime() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis() + serverClockOffset);
        return now;
    }

    /** A time the server gave (an instant; the server keeps GMT) on a calendar of this machine's time zone. */
    public java.util.Calendar convertServerTimeToLocalTime(java.util.Date serverTime) {
        java.util.Calendar local = java.util.Calendar.getInstance();
        local.setTime(serverTime);
        return local;
    }

    /**
     * Hands a relayed message to the messenger module on the dispatcher thread: presence and
     * request commands (50-89) to newIMPresenceMessage, chat-line commands (10-29, 90-99) to
     * newChatlineMessage, everything else to newMessage.
     */
    private void deliver(ServerConnection.Delivery d) {
        dispatcher.execute(() -> {
            MessengerInterface m = messenger;
            if (m == null) {
                return;
            }
            int cmd = d.request.getCmd();
            String text = d.text == null ? "" : d.text;
            if (cmd >= 50 && cmd < 90) {
                m.newIMPresenceMessage(d.request, text);
            } else if (cmd >= 10 && cmd < 30 || cmd >= 90 && cmd < 100) {
                m.newChatlineMessage(d.request, text);
            } else {
                m.newMessage(d.request, text, d.data);
            }
        });
    }
}
