/*
 * STAND-IN: this is not the program's server (which cannot be had) but a small working replacement
 * for running and testing the client. It listens on loopback only, signs users in from the users
 * file (stubs/users.txt), keeps its data in its own H2 database, does the work of the stored
 * procedures the client calls (Procedures), relays messages and presence between the signed-in
 * sessions, opens the chat-line channels of its channel user 300060 and passes the chats' packets
 * to their members (ChatChannels), answers the clients' UDP port probes with the port it saw, relays the chat's file
 * transfers (Relay), and tells every user that no product is paid for.
 *
 * Start: mvn -B -q compile exec:java@server [-Dexec.args="port=7700 relay=7701 data=stubs/server-data users=stubs/users.txt"]
 */
package standin.server;

import client.session.Wire;

import crypto.cipher.MessageCipher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import messenger.protocol.ChannelRequest;

/** The server stand-in: accepts sessions on a loopback port and serves each on its own thread. */
public final class StandInServer implements AutoCloseable {

    /** Presence commands: the user is online, or has gone offline. */
    static final int ONLINE = 55;
    static final int OFFLINE = 51;
    /** The server's presence service, which answers "who of my contacts is online" (command 85). */
    static final int PRESENCE_SERVICE = 309370;
    /** The server's channel service, which gives a chat opened with command 10 its channel id. */
    static final int CHANNEL_SERVICE = 300060;
    /** A peer-chat packet (ChatResult.sendPacket): a DirectPacket header, passed to the chat's members. */
    static final int PEER_PACKET = 201;

    private final ServerDatabase database;
    private final Procedures procedures = new Procedures();
    private final ChatChannels channels = new ChatChannels();
    private final ServerSocket listener;
    private final Map<Integer, List<Session>> online = new ConcurrentHashMap<>();
    private final List<DatagramSocket> probeSockets = new ArrayList<>();
    private final Relay relay;

    public StandInServer(int port, File dataFolder, File usersFile) throws IOException, SQLException {
        this(port, dataFolder, usersFile, new int[0]);
    }

    /**
     * As above, also listening for the clients' UDP port probes on the given loopback ports (0 for
     * any free port); a port that is taken is left out.
     */
    public StandInServer(int port, File dataFolder, File usersFile, int[] probePorts) throws IOException, SQLException {
        this(port, dataFolder, usersFile, probePorts, -1);
    }

    /**
     * As above, also relaying file transfers on the given loopback port (0 for any free port, -1 for
     * no relay).
     */
    public StandInServer(int port, File dataFolder, File usersFile, int[] probePorts, int relayPort) throws IOException, SQLException {
        database = new ServerDatabase(dataFolder);
        database.loadUsers(usersFile);
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        try {
            relay = relayPort < 0 ? null : new Relay(relayPort);
        } catch (IOException e) {
            listener.close();
            throw e;
        }
        for (int probePort : probePorts) {
            try {
                DatagramSocket probes = new DatagramSocket(probePort, InetAddress.getLoopbackAddress());
                probeSockets.add(probes);
                Thread t = new Thread(() -> probes(probes), "stand-in-probes-" + probes.getLocalPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                System.err.println("stand-in: UDP port " + probePort + " not available: " + e.getMessage());
            }
        }
        Thread acceptor = new Thread(this::accept, "stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                settings.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
        int port = Integer.parseInt(settings.getProperty("port", "7700"));
        // the clients reach the relay at the setting relay.port, default 7701
        int relayPort = Integer.parseInt(settings.getProperty("relay", "7701"));
        // the client probes ports 6950, 6952, ... and 6960, 6962, ... when it opens peer channels
        // the users' seeded e-mail accounts point at the mail server of the run (stubs/standin/mail) on these ports
        setMailPorts(Integer.parseInt(settings.getProperty("smtp", "3025")), Integer.parseInt(settings.getProperty("imap", "3143")));
        int[] probePorts = new int[10];
        for (int i = 0; i < probePorts.length; i++) {
            probePorts[i] = 6950 + 2 * i;
        }
        StandInServer server = new StandInServer(port, new File(settings.getProperty("data", "stubs/server-data")),
            new File(settings.getProperty("users", "stubs/users.txt")), probePorts, relayPort);
        System.out.println("Server stand-in listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort()
            + ", file-transfer relay on port " + server.getRelayPort());
        Thread.currentThread().join();
    }

    /** The SMTP and IMAP ports of the mail server that the e-mail accounts seeded from now on point at. */
    public static void setMailPorts(int smtp, int imap) {
        ServerDatabase.smtpPort = smtp;
        ServerDatabase.imapPort = imap;
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** The port of the file-transfer relay; -1 when the server has none. */
    public int getRelayPort() {
        return relay == null ? -1 : relay.getPort();
    }

    /** The UDP ports the port probes are answered on. */
    public int[] getProbePorts() {
        return probeSockets.stream().mapToInt(DatagramSocket::getLocalPort).toArray();
    }

    @Override
    public void close() throws IOException {
        listener.close();
        if (relay != null) {
            relay.close();
        }
        probeSockets.forEach(DatagramSocket::close);
        for (List<Session> sessions : online.values()) {
            for (Session s : sessions) {
                s.socket.close();
            }
        }
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Thread t = new Thread(() -> new Session(socket).run(), "stand-in-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!listener.isClosed()) {
                    System.err.println("stand-in: accept failed: " + e);
                }
            }
        }
    }

    /**
     * Answers each probe "V1\rID: user\rCOOKIE: cookie\r" with a MAPPED line "cookie\tthisPort\tsourcePort"
     * to that user's sessions connected from the probe's source address.
     */
    private void probes(DatagramSocket probes) {
        byte[] buffer = new byte[512];
        while (!probes.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                probes.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                int user = 0;
                String cookie = null;
                for (String field : text.split("\r")) {
                    if (field.startsWith("ID: ")) {
                        user = Integer.parseInt(field.substring(4).trim());
                    } else if (field.startsWith("COOKIE: ")) {
                        cookie = field.substring(8).trim();
                    }
                }
                List<Session> sessions = online.get(user);
                if (cookie == null || sessions == null) {
                    continue;
                }
                String line = cookie + '\t' + probes.getLocalPort() + '\t' + packet.getPort();
                for (Session s : sessions) {
                    if (s.socket.getInetAddress().equals(packet.getAddress())) {
                        s.mapped(line);
                    }
                }
            } catch (NumberFormatException e) {
                // not a probe
            } catch (IOException e) {
                if (!probes.isClosed()) {
                    System.err.println("stand-in: probe port failed: " + e);
                }
            }
        }
    }

    /** One signed-in client connection. */
    private final class Session {

        final Socket socket;
        DataInputStream in;
        DataOutputStream out;
        int userCode;
        String handle;
        /** The presence the user announced last (Online, Away, ...) with its text; null text: Online since sign-in. */
        int presenceCmd = ONLINE;
        String presenceLine;
        final Map<Integer, List<Object[]>> cursors = new HashMap<>();

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket) {
                in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                if (!signIn()) {
                    return;
                }
                while (true) {
                    byte type = in.readByte();
                    if (type == Wire.CALL) {
                        call();
                    } else if (type == Wire.FETCH) {
                        int id = in.readInt();
                        sendRows(id, Procedures.OK, 0, cursors.remove(id), in.readInt());
                    } else if (type == Wire.CLOSE) {
                        cursors.remove(in.readInt());
                    } else if (type == Wire.SEND) {
                        relay();
                    } else {
                        throw new IOException("bad frame " + type);
                    }
                }
            } catch (IOException | SQLException e) {
                // the client went away
            } finally {
                signOut();
            }
        }

        private boolean signIn() throws IOException, SQLException {
            if (in.readByte() != Wire.SIGN_IN) {
                return false;
            }
            handle = Wire.readString(in);
            String password = MessageCipher.decrypt(Wire.readString(in), 0, 0, 2);
            String stored = null;
            String name = "";
            try (Connection c = database.open()) {
                userCode = ServerDatabase.userCode(c, handle);
                if (userCode != 0) {
                    try (var p = ServerDatabase.prepare(c, "SELECT Password FROM Users WHERE Code = ?", userCode);
                         var r = p.executeQuery()) {
                        r.next();
                        stored = r.getString(1);
                    }
                    try (var p = ServerDatabase.prepare(c, "SELECT Name, Surname FROM UserContact WHERE TableRef = 1 AND TableRefCode = ?", userCode);
                         var r = p.executeQuery()) {
                        if (r.next()) {
                            name = (Objects.toString(r.getString(1), "") + " " + Objects.toString(r.getString(2), "")).trim();
                        }
                    }
                }
            }
            boolean ok = userCode != 0 && Objects.equals(stored, password);
            // one sign-in or sign-out at a time, the reply within it: a user whose sign-in was answered is online to the next
            // one, and each watcher hears of a user going online once
            synchronized (online) {
                synchronized (out) {
                    out.writeByte(Wire.SIGNED_IN);
                    out.writeInt(ok ? 0 : 1);
                    out.writeInt(ok ? userCode : 0);
                    out.writeLong(System.currentTimeMillis());
                    Wire.writeString(out, ok ? "Welcome " + handle : "Unknown handle or wrong password");
                    // no product is paid for, whoever asks
                    out.writeInt(0);
                    out.writeInt(socket.getPort());
                    Wire.writeString(out, ok ? name : "");
                    out.flush();
                }
                System.out.println("stand-in: " + handle + (ok ? " signed in as user " + userCode : " refused"));
                if (!ok) {
                    userCode = 0;
                    return false;
                }
                // signed in, the user's own addresses are Online: the client takes its account's status from them (GV_SelectUserActiveProfiles)
                try (Connection c = database.open(); var p = ServerDatabase.prepare(c, "UPDATE UVAddress SET OnlineStatus = ? WHERE UserCode = ? AND IMType = 0", ONLINE, userCode)) {
                    p.executeUpdate();
                }
                boolean first = !online.containsKey(userCode);
                online.computeIfAbsent(userCode, k -> new CopyOnWriteArrayList<>()).add(this);
                for (int contact : contacts()) {
                    if (online.containsKey(contact) && contact != userCode) {
                        deliver(200, presence(contact, userCode, ONLINE), presenceText(ONLINE), null);
                    }
                }
                if (first) {
                    announce(ONLINE);
                }
            }
            return true;
        }

        private void signOut() {
            if (userCode == 0) {
                return;
            }
            synchronized (online) {
                List<Session> sessions = online.get(userCode);
                if (sessions != null) {
                    sessions.remove(this);
                    if (sessions.isEmpty()) {
                        online.remove(userCode);
                        channels.leave(userCode);
                        announce(OFFLINE);
                    }
                }
            }
        }

        /** The users whose contact lists hold this user: they see its presence (not those it denied: status 2). */
        private List<Integer> watchers() {
            return codes("SELECT UserCode FROM User_ChatContactProfileInstance WHERE ContactUserCode = ? AND Status < 128 AND Status <> 2" + NOT_BLOCKED);
        }

        private List<Integer> contacts() {
            return codes("SELECT ContactUserCode FROM User_ChatContactProfileInstance WHERE UserCode = ? AND Status < 128 AND Status <> 2" + NOT_BLOCKED);
        }

        /** Leaves out an entry whose contact hides itself from the entry's owner (GV_UpdateBlockUserFlag_380). */
        private static final String NOT_BLOCKED = " AND NOT EXISTS (SELECT 1 FROM User_ChatContactPermissions B WHERE B.UserCode"
            + " = User_ChatContactProfileInstance.ContactUserCode AND B.ContactUserCode = User_ChatContactProfileInstance.UserCode AND B.isBlocked <> 0)";

        private List<Integer> codes(String sql) {
            List<Integer> codes = new ArrayList<>();
            try (Connection c = database.open(); var p = ServerDatabase.prepare(c, sql, userCode); var r = p.executeQuery()) {
                while (r.next()) {
                    codes.add(r.getInt(1));
                }
            } catch (SQLException e) {
                System.err.println("stand-in: " + e);
            }
            return codes;
        }

        private void announce(int cmd) {
            for (int watcher : watchers()) {
                // going online is told as command 50 with the status in its text, the one the contacts read the client version from
                deliverTo(watcher, 200, presence(userCode, watcher, cmd == ONLINE ? 50 : cmd), presenceText(cmd), null);
            }
        }

        private ChannelRequest presence(int from, int to, int cmd) {
            return new ChannelRequest("", handleOf(from), from, to, cmd);
        }

        /** The presence text the clients read: status, extra status, client version (the clients here are this program's). */
        private String presenceText(int cmd) {
            return cmd + "\t0\t" + ChannelRequest.MESSAGE_VERSION;
        }

        private String handleOf(int code) {
            try (Connection c = database.open(); var p = ServerDatabase.prepare(c, "SELECT Handle FROM Users WHERE Code = ?", code);
                 var r = p.executeQuery()) {
                return r.next() ? r.getString(1) : "";
            } catch (SQLException e) {
                return "";
            }
        }

        private void call() throws IOException, SQLException {
            int id = in.readInt();
            String name = Wire.readString(in);
            int mode = in.readInt();
            int recordCount = in.readInt();
            Object[] params = new Object[in.readInt()];
            for (int i = 0; i < params.length; i++) {
                params[i] = Wire.readValue(in);
            }
            Procedures.Result result;
            try (Connection c = database.open()) {
                result = procedures.call(c, userCode, name, params);
            }
            if (result.status == Procedures.OK && name.equals("GV_UserChatContact_380") && Procedures.intValue(params[0]) == 1) {
                // the user whose request the caller approved hears of it (66) and moves the caller to its contacts
                deliverTo(Procedures.intValue(params[3]), 200, presence(userCode, Procedures.intValue(params[3]), 66), "", null);
            }
            if (result.status == Procedures.OK && name.equals("GV_UpdateBlockUserFlag_380") && params[0] != null) {
                // the contacts the caller hides from see it go offline; shown again, they see its current status (Online as at sign-in: 50 with the client version)
                int cmd = Procedures.intValue(params[2]) != 0 ? OFFLINE : presenceCmd;
                String line = cmd == presenceCmd && cmd != ONLINE && presenceLine != null ? presenceLine : presenceText(cmd);
                for (String code : params[0].toString().split(String.valueOf(params[1]))) {
                    if (!code.isBlank()) {
                        deliverTo(Integer.parseInt(code.trim()), 200, presence(userCode, Integer.parseInt(code.trim()), cmd == ONLINE ? 50 : cmd), line, null);
                    }
                }
            }
            sendRows(id, result.status, result.key, result.rows, mode == Wire.QUERY ? recordCount : 0);
        }

        /** Sends up to recordCount rows (all when 0) and keeps the rest for FETCH. */
        private void sendRows(int id, int status, int key, List<Object[]> rows, int recordCount) throws IOException {
            List<Object[]> all = rows == null ? List.of() : rows;
            int n = recordCount > 0 ? Math.min(recordCount, all.size()) : all.size();
            boolean more = n < all.size();
            if (more) {
                cursors.put(id, new ArrayList<>(all.subList(n, all.size())));
            }
            synchronized (out) {
                out.writeByte(Wire.ROWS);
                out.writeInt(id);
                out.writeInt(status);
                out.writeInt(key);
                out.writeBoolean(more);
                out.writeInt(all.isEmpty() ? 0 : all.get(0).length);
                out.writeInt(n);
                for (int r = 0; r < n; r++) {
                    for (Object v : all.get(r)) {
                        Wire.writeValue(out, v);
                    }
                }
                out.flush();
            }
        }

        /**
         * A message to a user goes to all its sessions; a presence command to user 0 or to the presence service (a status
         * change, ChatContactList.notifyContactStatus) goes to the watchers.
         */
        private void relay() throws IOException {
            int id = in.readInt();
            int type = in.readInt();
            ChannelRequest request = Wire.readRequest(in);
            String text = Wire.readString(in);
            byte[] data = Wire.readBytes(in);
            request.srcUserId = userCode;
            if (type == 200) {
                // a request to a user (100-199) is kept in the recipient's Inbox; the packet names that copy
                ContactProcedures.requestCopy(database, request, text);
                // a message to users is kept in each user recipient's Inbox; the others of a message to several get their packet
                for (ChannelRequest copy : MailSendProcedures.messageCopies(database, request)) {
                    deliverTo(copy.destUserId, type, copy, text, data);
                }
            }
            int status;
            if (request.destUserId == PRESENCE_SERVICE && request.cmd == 85) {
                // who of my contacts is online: one row each, "0, status, extra, client version, video, audio, user code"
                StringBuilder rows = new StringBuilder();
                for (int contact : contacts()) {
                    // each as its session announced itself last (Away, Busy, ...); an invisible one is not online
                    List<Session> theirs = online.get(contact);
                    if (theirs != null && !theirs.isEmpty() && theirs.get(0).presenceCmd != 58) {
                        rows.append("0\t").append(theirs.get(0).presenceCmd).append("\t0\t").append(ChannelRequest.MESSAGE_VERSION).append("\t0\t0\t").append(contact).append('\r');
                    }
                }
                deliver(200, presence(PRESENCE_SERVICE, userCode, 85), rows.toString(), null);
                status = 0;
            } else if (new MailCommands(database).handle(userCode, handle, request, text, (u, r, t) -> {
                // the session that sent a change notice has made the change itself: the user's other sessions hear of it
                online.getOrDefault(u, List.of()).stream().filter(s -> s != this).forEach(s -> s.deliver(200, r, t, null));
                return true;
            })) {
                status = 0;
            } else if ((request.destUserId == 0 || request.destUserId == PRESENCE_SERVICE) && request.cmd >= 50 && request.cmd <= 60) {
                presenceCmd = request.cmd;
                presenceLine = text;
                for (int watcher : watchers()) {
                    ChannelRequest copy = new ChannelRequest();
                    copy.load(request);
                    copy.destUserId = watcher;
                    deliverTo(watcher, type, copy, text, data);
                }
                status = 0;
            } else if (type == 200 && (request.cmd == 10 || request.cmd == 17) && request.channelId == 0 && request.destUserId != userCode) {
                status = openChannel(request);
            } else if (type == PEER_PACKET && channels.find(userCode, request.destUserId) != null) {
                status = toChannel(channels.find(userCode, request.destUserId), request, text, data);
            } else if (type == 200 && request.channelId != 0 && channels.get(request.channelUserId, request.channelId) != null
                    && channels.get(request.channelUserId, request.channelId).members.contains(userCode)) {
                // a chat's request on the server link names its channel (holder and id); an invitation (13) makes its user a member
                ChatChannels.Channel channel = channels.get(request.channelUserId, request.channelId);
                if (request.cmd == 13 && online.containsKey(request.destUserId)) {
                    channel.members.add(request.destUserId);
                }
                status = toChannel(channel, request, text, data, 200);
                if (request.cmd == 12) {
                    // a member who leaves the chat (12) is told to the others and is then no member
                    channel.members.remove(userCode);
                }
            } else if (deliverTo(request.destUserId, type, request, text, data)) {
                status = 0;
            } else if ((request.flags & 0x80000) != 0 && !handleOf(request.destUserId).isEmpty()) {
                // a stored message marked for later delivery (MessageData.sendInstantMessage: no recipient online)
                // waits in the recipient's folders, so the offline recipient gets it when it signs in
                status = 0;
            } else {
                status = handleOf(request.destUserId).isEmpty() ? 2 : 1;
            }
            if (type == 200 && (request.cmd == 30 || request.cmd == 31) && status != 2) {
                // a chat line's note to a user who is not signed in is kept for it (offline chat messages)
                try (Connection c = database.open()) {
                    status = ContactProcedures.offlineLine(c, userCode, request.destUserId, request.cmd, text, status == 0) ? 0 : status;
                } catch (SQLException e) {
                    System.err.println("stand-in: " + e);
                }
            }
            synchronized (out) {
                out.writeByte(Wire.SENT);
                out.writeInt(id);
                out.writeInt(status);
                out.flush();
            }
        }

        /**
         * A chat opened with a contact (command 10, or 17 from a client of version 300 on: the contact's
         * code in the text): the channel service opens a channel held by this user and answers it with
         * command 10 (the join over the server link, as there is no session server) from the channel
         * user, the channel id and, as the message's size (hash), the contact its chat window waits
         * for; the contact gets the command from this user with the channel (holder and id) and joins
         * it. The stand-in has no session server for the contact to connect to (media.session is a
         * stand-in that carries no message headers), so the text names no host:port and the contact
         * joins over its server link (ChannelMessageTask), where the chat's requests (naming the
         * channel) go as well; a member's invitation (13) there adds the invited user.
         */
        private int openChannel(ChannelRequest request) {
            int contact = request.destUserId;
            if (!online.containsKey(contact)) {
                return handleOf(contact).isEmpty() ? 2 : 1;
            }
            int channel = channels.open(userCode, contact);
            deliver(200, new ChannelRequest("", "", CHANNEL_SERVICE, userCode, 10, contact, userCode, channel, 0, 16), "", null);
            ChannelRequest invitation = new ChannelRequest();
            invitation.load(request);
            invitation.channelUserId = userCode;
            invitation.channelId = channel;
            deliverTo(contact, 200, invitation, "V2\r", null);
            return 0;
        }

        /**
         * A peer-chat packet (or a chat's request, type 200) within a channel goes out marked with the
         * channel (holder and id): one sent to the whole chat (flag 8) and addressed to the channel's
         * holder goes to every other member, any other to the member it names.
         */
        private int toChannel(ChatChannels.Channel channel, ChannelRequest request, String text, byte[] data) {
            return toChannel(channel, request, text, data, PEER_PACKET);
        }

        private int toChannel(ChatChannels.Channel channel, ChannelRequest request, String text, byte[] data, int type) {
            request.channelUserId = channel.owner;
            request.channelId = channel.id;
            boolean delivered = false;
            if ((request.flags & 8) != 0 && request.destUserId == channel.owner) {
                for (int member : channel.members) {
                    if (member != userCode) {
                        delivered |= deliverTo(member, type, request, text, data);
                    }
                }
            } else {
                delivered = deliverTo(request.destUserId, type, request, text, data);
            }
            return delivered ? 0 : 1;
        }

        private boolean deliverTo(int user, int type, ChannelRequest request, String text, byte[] data) {
            List<Session> sessions = online.get(user);
            if (sessions == null || sessions.isEmpty()) {
                return false;
            }
            for (Session s : sessions) {
                s.deliver(type, request, text, data);
            }
            return true;
        }

        void mapped(String line) {
            try {
                synchronized (out) {
                    out.writeByte(Wire.MAPPED);
                    Wire.writeString(out, line);
                    out.flush();
                }
            } catch (IOException e) {
                // that session is going away; its own thread signs it out
            }
        }

        void deliver(int type, ChannelRequest request, String text, byte[] data) {
            try {
                synchronized (out) {
                    out.writeByte(Wire.DELIVER);
                    out.writeInt(type);
                    Wire.writeRequest(out, request);
                    Wire.writeString(out, text);
                    Wire.writeBytes(out, data);
                    out.flush();
                }
            } catch (IOException e) {
                // that session is going away; its own thread signs it out
            }
        }
    }
}
