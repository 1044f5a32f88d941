package app.chat.prefs;

import static com.uvc.ProgramStart.find;
import static com.uvc.ProgramStart.frame;
import static com.uvc.ProgramStart.standIn;
import static com.uvc.ProgramStart.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.session.ClientSession;

import com.uvc.AppContext;
import com.uvc.ProgramStart;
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
import app.messenger.ui.MessageData;

import com.uvc.accounts.RuleMatcher;

import common.FilterType;

import filters.MessageFilter;
import filters.RuleListPanel;

import model.FilterRule;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/**
 * The accounts list, the e-mail account wizard, rules and filters and the message options of the preferences, against
 * the stand-in.
 */
class PreferenceJobsTest {

    private static AppContext signIn(int port, File data, String dnsServer) {
        return new AppContext(ProgramStart.signIn(port, "ann", null, "dns.server=" + dnsServer), new UserPreferences(data));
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
        try (StandInServer server = standIn(data)) {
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
        try (StandInServer server = standIn(data);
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

    /** The rules page's list as a new run loads it, the run of before (if any) signed out first. */
    private static FilterTableModel rulesPage(StandInServer server, File data, FilterTableModel before) {
        if (before != null) {
            ((ClientSession) before.context.application.getGlobalPool()).signOut();
        }
        FilterTableModel model = new FilterTableModel(new FilterPreferencePanel(signIn(server.getPort(), data, "dns://127.0.0.1:1"), null));
        model.loadFilters(FilterType.FILTER.getCode());
        return model;
    }

    @Test
    void rulesKeepTheirNewOrderAndAnEditedConditionValueAfterARestart() throws Exception {
        File data = Files.createTempDirectory("rules").toFile();
        try (StandInServer server = standIn(data)) {
            FilterTableModel model = rulesPage(server, data, null);
            for (String name : new String[] {"Lunch", "Carl"}) {
                MessageFilter rule = new MessageFilter(0, name, FilterType.FILTER, null, 0, 1, true);
                rule.rules.add(new FilterRule(0, 0, 0, null, 0, name.toLowerCase()));
                model.addFilter(rule);
            }
            assertTrue(FilterPreferencePanel.loadFilterList(model.filters, model.removedFilters, model.context.application, null).waitFor(5000));

            // after a restart: Carl moved up, its condition given another value in the editor's table
            model = rulesPage(server, data, model);
            assertEquals("Lunch", model.getFilter(0).name);
            model.swapFilters(1, 0);
            MessageFilter carl = model.getFilter(0);
            RuleListPanel conditions = new RuleListPanel(carl, new MessageColumnModel(null, false, model.context.application), null, null,
                model.context.application);
            conditions.getTable().getModel().setValueAt("Carl Cole", 0, 2);
            conditions.applyChanges(true);
            assertTrue(FilterPreferencePanel.loadFilterList(model.filters, model.removedFilters, model.context.application, null).waitFor(5000));

            model = rulesPage(server, data, model);
            assertEquals(List.of("Carl", "Lunch"), List.of(model.getFilter(0).name, model.getFilter(1).name));
            assertEquals(1, model.getFilter(0).rules.size(), "the condition was updated, not added");
            assertEquals("Carl Cole", ((FilterRule) model.getFilter(0).rules.get(0)).value);
        }
    }

    @Test
    void aRuleMatchesByItsConditionsAndWithoutAnyMatchesNothing() {
        MessageData lunch = new MessageData("Lunch on Friday?", 0, 0, null, 1, "bob", "bob@example.org", null, null, "Hi Ann",
            null, null, null, null);
        MessageFilter rule = new MessageFilter(0, "Lunch", FilterType.FILTER, null, 0, 0, true);
        assertFalse(RuleMatcher.matches(rule, lunch, null), "a rule with no condition");
        rule.rules.add(new FilterRule(0, 0, 0, null, 0, "LUNCH"));
        rule.rules.add(new FilterRule(0, 0, 0, null, 0, "monday"));
        assertFalse(RuleMatcher.matches(rule, lunch, null), "all conditions must hold");
        rule.matchMode = 1;
        assertTrue(RuleMatcher.matches(rule, lunch, null), "any condition, case ignored");
        rule.rules.remove(1);
        ((FilterRule) rule.rules.get(0)).condition = 1;
        assertFalse(RuleMatcher.matches(rule, lunch, null), "does not contain");
        ((FilterRule) rule.rules.get(0)).condition = 5;
        ((FilterRule) rule.rules.get(0)).value = "friday?";
        assertTrue(RuleMatcher.matches(rule, lunch, null), "ends with");
    }

    @Test
    void anImapFolderFindsItsAccountByTheUrlItCarries() {
        MessageContent account = new MessageContent();
        account.ownerCode = 1;
        account.emailAddress = "ann@example.org";
        account.userName = "ann@example.org";
        account.incomingHost = "127.0.0.1";
        com.uvc.data.GroupFolderData inbox = new com.uvc.data.GroupFolderData(7, 1, 0, "INBOX", 0,
            com.uvc.data.GroupFolderData.RecordType.INBOX);
        inbox.setURL(account.getUrl());
        MessageContent[] accounts = {account};
        // a rule run on the IMAP folder moves its messages through the account found so
        assertSame(account, app.messenger.ui.MailboxController.findAccountForFolder(accounts, inbox));
        account.options = MessageContent.OPTION_DISABLED;
        assertNull(app.messenger.ui.MailboxController.findAccountForFolder(accounts, inbox), "a disabled account");
        account.options = 0;
        account.ownerCode = 2;
        assertNull(app.messenger.ui.MailboxController.findAccountForFolder(accounts, inbox), "another user's account");
    }

    @Test
    void folderCountSettingIsKeptByTheServer() throws Exception {
        File data = Files.createTempDirectory("settings").toFile();
        try (StandInServer server = standIn(data)) {
            AppContext app = signIn(server.getPort(), data, "dns://127.0.0.1:1");
            int ann = app.getGlobalPool().getUserIDCode();
            com.uvc.data.UserColorsAndSettingsData count = new com.uvc.data.UserColorsAndSettingsData(100, ann, 0, "3");
            assertTrue(common.groups.GroupPermissionQuery.send(app.getGlobalPool(), count, ann, false));
            assertTrue(common.groups.GroupPermissionQuery.send(app.getGlobalPool(), count, ann, false), "stored again, replacing it");
        }
    }

    @Test
    void composeWindowTakesTheMessageOptionsOfTheLastRun() throws Exception {
        try (StandInServer server = standIn(null)) {
            app.messenger.ui.MailboxController shown = find(frame(start(server, "ann",
                "MessageFont=Serif,1,4,000000\nDefaultReadReceipt=1\n")), app.messenger.ui.MailboxController.class);
            javax.swing.SwingUtilities.invokeAndWait(() -> shown.actionPerformed(new java.awt.event.ActionEvent(shown, 0, "NewAction")));
            app.messenger.ui.MessageDetailPanel[] compose = new app.messenger.ui.MessageDetailPanel[1];
            for (int i = 0; i < 50 && compose[0] == null; i++) {
                Thread.sleep(100);
                javax.swing.SwingUtilities.invokeAndWait(() -> {
                    for (java.awt.Window w : java.awt.Window.getWindows()) {
                        if (w.isShowing() && !"main".equals(w.getName())) {
                            compose[0] = (app.messenger.ui.MessageDetailPanel) find(w, "MessageDetailPanel");
                        }
                    }
                });
            }
            assertTrue(compose[0] != null, "New opens the compose window");
            java.lang.reflect.Field receipt = app.messenger.ui.MessageDetailPanel.class.getDeclaredField("readReceiptToggle");
            receipt.setAccessible(true);
            java.awt.Font[] font = new java.awt.Font[1];
            javax.swing.SwingUtilities.invokeAndWait(() -> font[0] = find(compose[0], "PasteSafeEditor").getFont());
            assertTrue(((javax.swing.AbstractButton) receipt.get(compose[0])).isSelected(), "a read receipt asked for by default");
            assertEquals("Serif", font[0].getName());
            assertEquals(java.awt.Font.BOLD, font[0].getStyle());
            assertEquals(18, font[0].getSize());
            javax.swing.SwingUtilities.invokeAndWait(() -> {
                javax.swing.SwingUtilities.getWindowAncestor(compose[0]).dispose();
                javax.swing.SwingUtilities.getWindowAncestor(shown).dispose();
            });
        }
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
    @Test
    void yesToDeletingADeletedAccountsFoldersDeletesThemOnTheServer() throws Exception {
        File data = Files.createTempDirectory("imapfolders").toFile();
        try (StandInServer server = standIn(data)) {
            AppContext app = signIn(server.getPort(), data, "dns://127.0.0.1:1");
            MessageContent account = new MessageContent();
            account.userName = "ann@example.org";
            account.incomingHost = "127.0.0.1";
            com.uvc.data.GroupFolderData folder = new com.uvc.data.GroupFolderData(0, app.getGlobalPool().getUserIDCode(), 0,
                "Projects", 0, com.uvc.data.GroupFolderData.RecordType.INBOX);
            folder.setURL(account.getUrl());
            assertTrue(shared.store.FolderStore.saveFolder(app.getGlobalPool(), folder, true, true));
            AccountSetupPanel panel = new AccountSetupPanel("ann", new AccountManager(), null, app, null);
            FolderDeletionHandler handler = new FolderDeletionHandler(panel, new ArrayList(List.of(account)),
                new ArrayList(List.of(new app.messenger.ui.FolderNode(folder))));
            new FolderDeletionWorker(handler, FolderDeletionHandler.ACTION_DELETE_FOLDERS,
                new com.uvc.gui.dialogs.GroupMenuHandler(null, false, "", 0, 1)).run();
            UserPreferences prefs = new UserPreferences(data);
            common.groups.GroupPermissionQuery.loadGroupFolders(app.getGlobalPool(), prefs, folder.getRecordType());
            assertFalse(Arrays.stream(prefs.getGroupFolderData(folder.getRecordType(), true))
                .anyMatch(f -> f.getFolderCode() == folder.getFolderCode()));
        }
    }
    /** Privacy > Delete of bob, then OK, takes ann off bob's list on the server, so the next load lacks bob. */
    @Test
    void privacyDeleteTakesTheUserOffTheContactsListOnTheServer() throws Exception {
        File data = Files.createTempDirectory("privacy").toFile();
        try (StandInServer server = standIn(data)) {
            Properties settings = new Properties();
            settings.setProperty("server.port", Integer.toString(server.getPort()));
            settings.setProperty("user.handle", "ann");
            settings.setProperty("user.password", "secret");
            settings.setProperty("data.folder", data.getPath());
            settings.setProperty("local.caching", "false");
            java.lang.reflect.Method start = com.uvc.Main.class.getDeclaredMethod("start", Properties.class);
            start.setAccessible(true);
            AppContext[] app = new AppContext[1];
            javax.swing.SwingUtilities.invokeAndWait(() -> app[0] = (AppContext) org.junit.jupiter.api.Assertions
                .assertDoesNotThrow(() -> start.invoke(null, settings)));
            // the contact list loads its server connection in the background
            ProgramStart.waitFor(() -> ((app.contacts.AccessService) app[0].getMessengerModule()).getServerConnection() != null);
            PrivacyPanel panel = new PrivacyPanel(0, (app.contacts.AccessService) app[0].getMessengerModule(),
                (UserPreferences) app[0].getUserPreferenceData(), app[0]);
            panel.model = new ContactTableModel(panel);
            panel.model.setRows(panel.model.loadContacts());
            panel.model.markRemoved((ContactEntry) panel.model.getRows().stream().filter(e -> ((ContactEntry) e).userId == 2).findFirst().get());
            panel.saveWaitObj = new com.uvc.WaitObject();
            new SaveTask2(panel).run();
            assertTrue(panel.model.loadContacts().stream().noneMatch(e -> ((ContactEntry) e).userId == 2));
            javax.swing.SwingUtilities.invokeAndWait(() -> Arrays.stream(java.awt.Window.getWindows()).forEach(java.awt.Window::dispose));
        }
    }
}
