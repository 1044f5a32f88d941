package app.chat.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.session.ClientSession;

import com.uvc.AppContext;
import com.uvc.data.AccountManager;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.mail.MessageContent;

import common.UserPreferences;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JTextField;

import app.mail.ops.EmailAccountCache;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/** The accounts list and the e-mail account wizard of the preferences, against the stand-in. */
class PreferenceJobsTest {

    private static AppContext signIn(int port, File data, String dnsServer) {
        Properties p = new Properties();
        p.setProperty("server.port", Integer.toString(port));
        p.setProperty("user.handle", "ann");
        p.setProperty("user.password", "secret");
        p.setProperty("local.caching", "false");
        p.setProperty("dns.server", dnsServer);
        ClientSession session = new ClientSession(p);
        assertTrue(session.signIn());
        return new AppContext(session, new UserPreferences(data));
    }

    private static List<String> domains(AccountSetupPanel panel) {
        DomainTableModel model = new DomainTableModel(panel);
        model.loadDomains(false);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < model.getRowCount(); i++) {
            DomainAccount d = model.getRow(i);
            rows.add(d.displayName + ":" + d.accountType + (d.enabled ? "" : ":off") + (d.defaultAccount ? ":default" : ""));
        }
        return rows;
    }

    private static int save(AppContext app, int action, MessageContent account) {
        RemoteProcedureInterface rpi = app.getGlobalPool().getRemoteProcedure("GV_UserEmailAccounts_730", 55, null);
        rpi.setParamValue(0, (short) action);
        AccountSetupPanel.fillRemoteParams(rpi, account);
        int result = action == 0 ? rpi.executeSqlWithPKey() : rpi.executeSql(2);
        rpi.close();
        return result;
    }

    private static void set(Object dialog, String field, String text) throws Exception {
        java.lang.reflect.Field f = AccountSettingsDialog.class.getDeclaredField(field);
        f.setAccessible(true);
        ((JTextField) f.get(dialog)).setText(text);
    }

    @Test
    void accountsListAddsEditsAndDeletesEmailAccounts() throws Exception {
        File data = Files.createTempDirectory("accounts").toFile();
        try (StandInServer server = new StandInServer(0, data, new File("stubs/users.txt"))) {
            AppContext app = signIn(server.getPort(), data, "dns://127.0.0.1:1");
            int ann = app.getGlobalPool().getUserIDCode();
            AccountSetupPanel panel = new AccountSetupPanel("ann", new AccountManager(), null, app, null);
            assertEquals(List.of("ann:0", "ann@example.org:11"), domains(panel));

            // the wizard's Finish applies what the pages show (a POP account of 4 steps)
            AccountSettingsDialog wizard = new AccountSettingsDialog(new JDialog(), false, null, new AccountManager(), 0,
                new ArrayList(), app, app);
            set(wizard, "emailNameField", "Team");
            set(wizard, "emailAddressField", "team@example.org");
            set(wizard, "userNameField", "team@example.org");
            set(wizard, "incomingServerField", "127.0.0.1");
            set(wizard, "incomingPortField", "3110");
            wizard.advance(wizard.getStepCount());
            assertTrue(wizard.isConfirmed());
            MessageContent account = wizard.getAccount();
            assertEquals("team@example.org", account.emailAddress);
            assertEquals(0, account.accountType);

            account.ownerCode = ann;
            account.options = 2;
            account.accountCode = save(app, 0, account);
            assertTrue(account.accountCode > 0);
            assertEquals(List.of("ann:0", "ann@example.org:11", "team@example.org:10:default"), domains(panel));

            // an edit is read back with the account's settings; only the options change with action 5
            account.incomingPort = 3995;
            account.options = 1;
            assertEquals(0, save(app, 1, account));
            // read as the wizard's edit reads it (AccountLoadTask)
            MessageContent stored = new MessageContent();
            com.uvc.database.ResultSetInterface rs = new EmailAccountCache(0, account.accountCode, 0, ann, 0, app).query();
            assertTrue(rs.moveNext());
            stored.loadFrom(rs);
            rs.close();
            assertEquals(3995, stored.incomingPort);
            assertEquals("127.0.0.1", stored.incomingHost);
            assertEquals(List.of("ann:0", "ann@example.org:11", "team@example.org:10:off"), domains(panel));

            // another user's account is not the caller's to change
            MessageContent foreign = new MessageContent(account);
            foreign.ownerCode = ann + 1;
            assertNotEquals(0, save(app, 2, foreign));
            assertEquals(0, save(app, 2, account));
            assertEquals(List.of("ann:0", "ann@example.org:11"), domains(panel));
        }
    }

    @Test
    void wizardAsksTheDnsServerOfTheSetting() throws Exception {
        File data = Files.createTempDirectory("dns").toFile();
        try (StandInServer server = new StandInServer(0, data, new File("stubs/users.txt"));
             DatagramSocket dns = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> answerA(dns));
            answer.setDaemon(true);
            answer.start();
            AppContext app = signIn(server.getPort(), data, "dns://127.0.0.1:" + dns.getLocalPort());
            AccountSettingsDialog wizard = new AccountSettingsDialog(new JDialog(), false, null, new AccountManager(), 1,
                new ArrayList(), app, app);
            assertEquals("127.0.0.1", wizard.lookupDns("imap.example.org", false));
            assertEquals("imap.example.org", wizard.findMailHost("example.org"));
        }
    }

    @Test
    void optionsApplyOnOkAndAreThereAfterARestart() throws Exception {
        File data = Files.createTempDirectory("options").toFile();
        AppContext app = new AppContext(new ClientSession(new Properties()), new UserPreferences(data));
        app.getUserPreferenceData().messageOptions = 1;
        javax.swing.SwingUtilities.invokeLater(() -> app.showPreferenceDialog(null,
            new com.uvc.module.PluggablePanelInterface[] {new MessageOptionsPanel(app)}, null));
        javax.swing.JButton ok = null;
        for (int i = 0; i < 100 && ok == null; i++) {
            Thread.sleep(50);
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof com.uvc.gui.PreferenceDialog && w.isShowing()) {
                    ok = ((javax.swing.JDialog) w).getRootPane().getDefaultButton();
                }
            }
        }
        javax.swing.JButton button = ok;
        javax.swing.SwingUtilities.invokeAndWait(button::doClick);
        javax.swing.SwingUtilities.invokeAndWait(() -> { });
        assertEquals(1, new UserPreferences(data).messageOptions, "the page's options written when the dialog closed");
    }

    /** Answers each A query with 127.0.0.1 (one answer, a pointer to the question's name). */
    private static void answerA(DatagramSocket dns) {
        byte[] buf = new byte[512];
        try {
            while (true) {
                DatagramPacket q = new DatagramPacket(buf, buf.length);
                dns.receive(q);
                int end = 12;
                while (buf[end] != 0) {
                    end += buf[end] + 1;
                }
                end += 5;
                byte[] r = Arrays.copyOf(buf, end + 16);
                r[2] = (byte) 0x81;
                r[3] = (byte) 0x80;
                r[7] = 1;
                r[9] = 0;
                r[11] = 0;
                byte[] a = {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1};
                System.arraycopy(a, 0, r, end, a.length);
                dns.send(new DatagramPacket(r, r.length, q.getSocketAddress()));
            }
        } catch (java.io.IOException closed) {
            // the socket closes when the test ends, which ends this thread
            return;
        }
    }
}
