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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import messenger.protocol.ChannelRequest;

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
        try (StandInServer server = new StandInServer(0, data, new File("stubs/users.txt"))) {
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
            assertTrue(ann.getSender().send(200, secret, false, request, true));
            Object[] message = received.poll(5, TimeUnit.SECONDS);
            MessengerMessageInterface header = (MessengerMessageInterface) message[1];
            assertEquals("message", message[0]);
            assertEquals("Hi", header.getSubject());
            assertEquals("hello bob", MessageCipher.decrypt((String) message[2], header.getSrcUserIDCode(), 0, 128));

            ChannelRequest toCarl = new ChannelRequest("", "ann", ann.getUserIDCode(), 3, 5);
            assertFalse(ann.getSender().send(200, "x", false, toCarl, true), "carl is not signed in");

            ann.signOut();
            Object[] gone = received.poll(5, TimeUnit.SECONDS);
            assertEquals(51, ((MessengerMessageInterface) gone[1]).getCmd());
            bob.signOut();
        }
    }
}
