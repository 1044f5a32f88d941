package client.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.mail.ops.ChatContactCache;

import com.uvc.AppContext;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.services.MessengerInterface;
import com.uvc.services.MessengerMessageInterface;

import common.UserPreferences;

import crypto.cipher.MessageCipher;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import messenger.protocol.ChannelRequest;

import network.packet.DirectPacket;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/** Sign-in, a stored procedure and a message between two users, through the client classes and the server stand-in. */
class ClientSessionRoundTripTest {

    private static ClientSession session(int port, String handle, String password) {
        Properties p = new Properties();
        p.setProperty("server.host", "localhost");
        p.setProperty("server.port", Integer.toString(port));
        p.setProperty("user.handle", handle);
        p.setProperty("user.password", password);
        p.setProperty("local.caching", "false");
        return new ClientSession(p);
    }

    @Test
    void signInProcedureAndMessage() throws Exception {
        File data = Files.createTempDirectory("standin").toFile();
        try (StandInServer server = new StandInServer(0, data, new File("stubs/users.txt"), new int[] {0})) {
            ClientSession intruder = session(server.getPort(), "ann", "wrong");
            assertFalse(intruder.signIn());
            assertTrue(intruder.isWorkingOffline());

            ClientSession ann = session(server.getPort(), "ann", "secret");
            ClientSession bob = session(server.getPort(), "bob", "secret");
            BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
            bob.setMessengerModule(new MessengerInterface() {
                public void newMessage(MessengerMessageInterface m, String text, byte[] d) {
                    received.add(new Object[] {"message", m, text});
                }

                public void newIMPresenceMessage(MessengerMessageInterface m, String text) {
                    received.add(new Object[] {"presence", m, text});
                }

                public void newChatlineMessage(MessengerMessageInterface m, String text) {
                    received.add(new Object[] {"chat", m, text});
                }
            });
            assertTrue(ann.signIn());
            assertTrue(bob.signIn());
            assertFalse(ann.isWorkingOffline());
            assertTrue(ann.getSubscriptions().isEmpty(), "the stand-in answers unpaid");

            // ann's contacts through the contact-list query; without local caching it calls the server
            ResultSetInterface contacts = new ChatContactCache(ChatContactCache.CONTACTS, 0, 0, 0,
                new AppContext(ann, new UserPreferences(data))).getResultSet();
            List<String> mine = new ArrayList<>();
            int rows = 0;
            while (contacts.moveNext()) {
                rows++;
                if (contacts.getShort(0) == 0) {
                    mine.add(contacts.getString(2) + " " + contacts.getString(16) + " " + contacts.getLong(1));
                }
            }
            contacts.close();
            assertEquals(List.of("bob Bob " + bob.getUserIDCode(), "carl Carl 3"), mine.stream().sorted().toList());
            assertEquals(4, rows, "bob and carl also have ann as a contact");

            // ann's groups of contacts, one row per batch
            RemoteProcedureInterface groups = ann.getRemoteProcedure("GV_SelectUserChatCategory_380", 3, null);
            groups.setRecordReqCount(1);
            groups.setParamValue(0, (short) 0);
            groups.setParamValue(1, 0);
            groups.setParamValue(2, 0);
            assertEquals(0, groups.executeQuery(false));
            List<Integer> grouped = new ArrayList<>();
            while (groups.moveNext()) {
                grouped.add(groups.getLong(1));
            }
            groups.close();
            assertEquals(List.of(bob.getUserIDCode(), 3), grouped.stream().sorted().toList());

            // bob hears at sign-in that ann (signed in before him) is online
            Object[] first = received.poll(5, TimeUnit.SECONDS);
            assertEquals("presence", first[0]);
            assertEquals(ann.getUserIDCode(), ((MessengerMessageInterface) first[1]).getSrcUserIDCode());

            String secret = MessageCipher.encrypt("hello bob", ann.getUserIDCode(), 0, 0);
            ChannelRequest request = new ChannelRequest("Hi", "ann", ann.getUserIDCode(), bob.getUserIDCode(), 5, 0, (byte) 1, (byte) 0, 512, 16, 0);
            request.setRecipients(new String[][] {{bob.getUserIDCode() + "\tbob"}, null, {"0\t7\tx@example.org", "3\tcarl"}});
            assertTrue(ann.getSender().send(200, secret, false, request, true));
            Object[] message = received.poll(5, TimeUnit.SECONDS);
            MessengerMessageInterface header = (MessengerMessageInterface) message[1];
            assertEquals("message", message[0]);
            assertEquals("Hi", header.getSubject());
            assertEquals("hello bob", MessageCipher.decrypt((String) message[2], header.getSrcUserIDCode(), 0, 128));
            byte[] blob = ((ChannelRequest) header).recipientsBlob.getBytes("UTF-8");
            assertEquals(List.of("0\t7\tx@example.org", "3\tcarl"), List.of(ChannelRequest.readRecipients(2, blob)));
            assertEquals(null, ChannelRequest.readRecipients(1, blob));

            ChannelRequest toCarl = new ChannelRequest("", "ann", ann.getUserIDCode(), 3, 5);
            assertFalse(ann.getSender().send(200, "x", false, toCarl, true), "carl is not signed in");

            // a peer-chat packet (type 201, short header) reaches bob as a chat line
            assertTrue(ann.getChatResult().sendPacket(201, "typing", false, new DirectPacket(ann.getUserIDCode(), bob.getUserIDCode(), 16, 12), true));
            Object[] chat = received.poll(5, TimeUnit.SECONDS);
            assertEquals("chat", chat[0]);
            assertEquals("typing", chat[2]);

            // the link's own details, and the server's answer to a UDP port probe with a registered cookie
            assertEquals("Ann Archer", ann.getLocalInfo().getName());
            assertEquals(ann.getConnection().getInternalPort(), ann.getConnection().getExternalPort(), "no address translation on loopback");
            List<String> mappings = ann.getConnection().registerCookie(1000);
            int probePort = server.getProbePorts()[0];
            try (DatagramSocket probe = new DatagramSocket(0, ann.getConnection().getSocket().getLocalAddress())) {
                byte[] hello = ("V1\rID: " + ann.getUserIDCode() + "\rCOOKIE: 1000\r").getBytes("US-ASCII");
                probe.send(new DatagramPacket(hello, hello.length, ann.getConnection().getSocket().getInetAddress(), probePort));
                for (int i = 0; i < 50 && mappings.isEmpty(); i++) {
                    Thread.sleep(100);
                }
                synchronized (mappings) {
                    assertEquals(List.of("1000\t" + probePort + "\t" + probe.getLocalPort()), mappings);
                }
            }
            ann.getConnection().releaseCookie(1000);

            ann.signOut();
            Object[] gone = received.poll(5, TimeUnit.SECONDS);
            assertEquals(51, ((MessengerMessageInterface) gone[1]).getCmd());
            bob.signOut();
        }
    }
}
