// The job tests' shared start: the stand-ins on free ports, the program signed in, and the small helpers the tests use.
package com.uvc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.messenger.ui.MailboxController;
import client.session.ClientSession;
import com.icegreen.greenmail.util.GreenMail;
import com.uvc.services.MessengerInterface;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import standin.mail.MailServer;
import standin.server.StandInServer;

/** Starts what a job test needs (server stand-in, mail server, sessions, the program) and finds and waits as the tests do. */
public final class ProgramStart {

    /** The users the stand-ins know: ann (1), bob (2), carl (3), each with the password "secret". */
    public static final File USERS = new File("stubs/users.txt");

    private ProgramStart() {
    }

    /** A new temporary folder. */
    public static File temp(String prefix) {
        try {
            return Files.createTempDirectory(prefix).toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The server stand-in on a free port with its data in the folder (a new one when null). */
    public static StandInServer standIn(File data) throws Exception {
        return new StandInServer(0, data != null ? data : temp("standin"), USERS);
    }

    /** The mail server on free ports; the stand-in's seeded mail accounts point at its SMTP and IMAP ports. */
    public static GreenMail mailServer() throws IOException {
        GreenMail mail = MailServer.start(USERS, freePort(), freePort(), freePort());
        StandInServer.setMailPorts(mail.getSmtp().getPort(), mail.getImap().getPort());
        return mail;
    }

    /**
     * A session of the user at the stand-in's port (own data folder, no local cache, plus the "key=value" settings given),
     * the listener (if any) hearing it from its sign-in on; signed in.
     */
    public static ClientSession signIn(int port, String user, MessengerInterface listener, String... settings) {
        Properties p = new Properties();
        p.setProperty("server.port", Integer.toString(port));
        p.setProperty("user.handle", user);
        p.setProperty("user.password", "secret");
        p.setProperty("data.folder", temp(user).getPath());
        p.setProperty("local.caching", "false");
        for (String s : settings) {
            p.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        }
        ClientSession session = new ClientSession(p);
        if (listener != null) {
            session.setMessengerModule(listener);
        }
        assertTrue(session.signIn(), user + " signed in");
        return session;
    }

    /** Starts the program (Main, on the event thread) as the user at the stand-in, its new data folder holding the preferences given. */
    public static AppContext start(StandInServer server, String user, String preferences) throws Exception {
        File data = temp("program");
        if (preferences != null) {
            Files.writeString(new File(data, "preferences.properties").toPath(), preferences);
        }
        Properties settings = Main.readSettings(new String[] {"data.folder=" + data, "user.handle=" + user, "user.password=secret",
            "server.port=" + server.getPort()});
        AppContext ctx = onEdt(() -> Main.start(settings));
        // the contact list ready, as a Send that resolves recipients needs it
        ((app.contacts.AccessService) ctx.getMessengerModule()).waitForForwardList(10000);
        return ctx;
    }

    /** The main window of the program of the context. */
    public static Frame frame(AppContext ctx) {
        return (Frame) SwingUtilities.getWindowAncestor((Component) ctx.getMessengerModule());
    }

    /** Starts the program as the user; its mail module once it shows the user's accounts (waiting up to 10 s). */
    public static MailboxController startMail(StandInServer server, String user, String preferences) throws Exception {
        MailboxController mail = find(frame(start(server, user, preferences)), MailboxController.class);
        for (int i = 0; i < 100 && mail.getVisibleAccounts().length == 0; i++) {
            Thread.sleep(100);
        }
        return mail;
    }

    /** The mail module's folder of the type (0 Inbox). */
    public static app.messenger.ui.FolderNode folder(MailboxController mailbox, int type) {
        for (Object node : mailbox.getFolderNodes()) {
            app.messenger.ui.FolderNode f = (app.messenger.ui.FolderNode) node;
            if (f.getData().getFolderCode() == 0 && f.getData().getType() == type && !f.toString().isEmpty()) {
                return f;
            }
        }
        return null;
    }

    /** Runs the call on the event thread and answers what it gives. */
    public static <T> T onEdt(Callable<T> call) {
        Object[] result = new Object[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result[0] = call.call();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** Waits up to 20 s for the condition; fails with what tells of it. */
    public static void waitFor(BooleanSupplier condition, Supplier<String> what) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        waitFor(condition, () -> "timed out: " + what);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, "in time");
    }

    public static <T> T find(Component c, Class<T> type) {
        return find(c, type, null);
    }

    /** The first component below c (c included) whose class has the simple name; null when none. */
    public static Component find(Component c, String simpleName) {
        return find(c, Component.class, simpleName);
    }

    /** The first component of the type (with the class name or button text when given) below c, c included; null when none. */
    public static <T> T find(Component c, Class<T> type, String name) {
        if (type.isInstance(c) && (name == null || c.getClass().getSimpleName().equals(name)
                || c instanceof AbstractButton && name.equals(((AbstractButton) c).getText()))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
