/*
 * STAND-IN: the mail server of a run, not part of the program. It starts GreenMail (the registry's
 * mail server) on loopback with an SMTP, POP3 and IMAP port and one mailbox for each user of the
 * server stand-in's users file (login the e-mail address, the user's password), so that the
 * accounts the server stand-in gives the users point the program at this machine.
 */
package standin.mail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class MailServer {

    public static final int SMTP_PORT = 3025;
    public static final int POP3_PORT = 3110;
    public static final int IMAP_PORT = 3143;

    private MailServer() {
    }

    /** Starts the server with the mailboxes of the users file, on the given ports (0 for any free one). */
    public static GreenMail start(File usersFile, int smtp, int pop3, int imap) throws IOException {
        GreenMail mail = new GreenMail(new ServerSetup[] {
            new ServerSetup(smtp, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
            new ServerSetup(pop3, "127.0.0.1", ServerSetup.PROTOCOL_POP3),
            new ServerSetup(imap, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
        mail.start();
        for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 6 && !f[0].startsWith("#")) {
                mail.setUser(f[4], f[4], f[1]);
            }
        }
        return mail;
    }

    /** Options users=FILE smtp=PORT pop3=PORT imap=PORT; runs until the process is stopped. */
    public static void main(String[] args) throws Exception {
        String users = "stubs/users.txt";
        int smtp = SMTP_PORT;
        int pop3 = POP3_PORT;
        int imap = IMAP_PORT;
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            if (kv[0].equals("users")) {
                users = kv[1];
            } else if (kv[0].equals("smtp")) {
                smtp = Integer.parseInt(kv[1]);
            } else if (kv[0].equals("pop3")) {
                pop3 = Integer.parseInt(kv[1]);
            } else if (kv[0].equals("imap")) {
                imap = Integer.parseInt(kv[1]);
            }
        }
        GreenMail mail = start(new File(users), smtp, pop3, imap);
        System.out.println("mail server: SMTP " + smtp + ", POP3 " + pop3 + ", IMAP " + imap + " on 127.0.0.1");
        Runtime.getRuntime().addShutdownHook(new Thread(mail::stop));
        Thread.currentThread().join();
    }
}
