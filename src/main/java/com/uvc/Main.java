package com.uvc;

import app.contacts.AccessService;
import app.messenger.ui.MailboxController;

import client.session.ClientSession;

import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.gui.StatusBar;
import com.uvc.data.ModuleActionComponentData;
import com.uvc.data.UserInfoData;
import com.uvc.module.ModuleActionComponentInterface;
import com.uvc.module.ModuleActionComponentInterface.LoadingPhase;
import com.uvc.module.ModuleActionComponentInterface.ParentType;
import com.uvc.module.PluggableModuleInterface.PreferencePanelType;

import common.UserPreferences;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The program's start: reads the settings, creates the session and the application object,
 * creates the two modules (the contact list and the mail module), joins them, and shows them
 * side by side in the main window, with menus for printing and the preference dialogs.
 *
 * Settings come from DATA/settings.properties (DATA is data.folder, by default ~/.program)
 * and from the command line as key=value, which wins: server.host, server.port, user.handle,
 * user.password, data.folder, local.caching.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Properties settings = readSettings(args);
        SwingUtilities.invokeAndWait(() -> start(settings));
    }

    static Properties readSettings(String[] args) throws IOException {
        Properties line = new Properties();
        for (String arg : args) {
            String pair = arg.startsWith("--") ? arg.substring(2) : arg;
            int eq = pair.indexOf('=');
            if (eq > 0) {
                line.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        File data = new File(line.getProperty("data.folder",
                new File(System.getProperty("user.home"), ".program").getPath()));
        Properties settings = new Properties();
        File file = new File(data, "settings.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        }
        settings.putAll(line);
        settings.setProperty("data.folder", data.getPath());
        return settings;
    }

    static AppContext start(Properties settings) {
        File data = new File(settings.getProperty("data.folder"));
        data.mkdirs();
        JFrame frame = new JFrame("Program");
        frame.setName("main");
        ClientSession session = new ClientSession(settings);
        AppContext ctx = new AppContext(session, new UserPreferences(data));
        // without a server (or with a refused sign-in) the program opens all the same, working offline
        if (session.signIn()) {
            ctx.getUserPreferenceData().setSubscriptions(session.getSubscriptions());
            ctx.getUserPreferenceData().myName = session.getSender().getUserName();
            ctx.getUserPreferenceData().displayName = session.getLocalInfo().getName();
            // the signed-in user is the one user the preferences know of (getMyUserInfoData)
            String handle = session.getSender().getUserName();
            String name = session.getLocalInfo().getName();
            ctx.getUserPreferenceData().setUsers(session.getUserIDCode(), List.of(
                    new UserInfoData(0, session.getUserIDCode(), name, name, handle, handle, 0, name, 0, 0)));
        }
        AccessService messenger = new AccessService(frame, session, ctx);
        MailboxController mail = new MailboxController(frame, session, ctx);
        messenger.setMessageDispatcher(mail);
        mail.setAccessService(messenger);
        messenger.setWindowHandler(new remote.view.PanelHost());
        ctx.setMessengerModule(messenger);
        // the host's address-book module is not in this repository: a stand-in (stubs/standin/addressbook)
        ctx.setAddressBookModule(new standin.addressbook.AddressBook(ctx));
        ctx.addRefreshScreen(ModuleType.MESSENGER, messenger);
        ctx.addRefreshScreen(ModuleType.INBOX, mail);
        ctx.setModuleActive(ModuleType.MESSENGER, true);
        ctx.setModuleActive(ModuleType.INBOX, true);
        // the address book above stands in for the host's started address-book module (contact menu: send contacts)
        ctx.setModuleActive(ModuleType.CONTACT, true);
        // what the session receives goes to the contact list, which hands mail commands on to the mail module
        session.setMessengerModule(messenger);
        // no theme file ships: both modules take the look's defaults
        Properties theme = new Properties();
        messenger.setupTheme(theme, false, false);
        mail.setupTheme(theme, false, false);
        messenger.initialize();
        mail.initialize();

        JSplitPane modules = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, messenger.getPanel(), mail.getPanel());
        modules.setDividerLocation(260);
        JPanel content = new JPanel(new BorderLayout());
        content.add(modules, BorderLayout.CENTER);
        content.add((StatusBar) ctx.getStatusBar(), BorderLayout.SOUTH);
        frame.setContentPane(content);
        frame.setJMenuBar(menuBar(frame, ctx, messenger, mail));
        content.add(toolBar(frame.getJMenuBar(), mail.getModuleActionComponentsInterface()), BorderLayout.NORTH);
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (!mail.canCloseAndExit()) {
                    return;
                }
                close(frame, ctx, session, messenger, mail);
                System.exit(0);
            }
        });
        frame.setSize(1100, 700);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        messenger.refreshScreen(com.uvc.core.RefreshScreenInterface.RefreshType.NORMAL, null);
        return ctx;
    }

    /**
     * File (print, exit), the mail module's own menus, and View, Go and Tools holding the module's
     * items; Tools also opens the mail and messenger preferences. The module updates its items
     * when a menu opens.
     */
    private static JMenuBar menuBar(JFrame frame, AppContext ctx, AccessService messenger, MailboxController mail) {
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File");
        JMenuItem print = new JMenuItem("Print...");
        print.addActionListener(e -> ctx.showPrintDialog(frame, mail.getPrintingPreferencePanels(), false, null));
        file.add(print);
        JMenuItem exit = new JMenuItem("Exit");
        exit.addActionListener(e -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        file.add(exit);
        bar.add(file);
        // the host's Edit menu: Undo takes back the last operation the mail module put on the undo history
        JMenu edit = new JMenu("Edit");
        JMenuItem undo = new JMenuItem("Undo");
        undo.setAccelerator(javax.swing.KeyStroke.getKeyStroke("ctrl Z"));
        undo.addActionListener(e -> {
            if (ctx.getUndoManager().canUndo()) {
                ctx.getUndoManager().undo();
            }
        });
        edit.add(undo);
        edit.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                undo.setEnabled(ctx.getUndoManager().canUndo());
                undo.setText(ctx.getUndoManager().getUndoPresentationName());
            }

            public void menuDeselected(MenuEvent e) {
                undo.setEnabled(true);
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
        bar.add(edit);
        Map<ParentType, JMenu> menus = new EnumMap<>(ParentType.class);
        menus.put(ParentType.DEFAULT, file);
        menus.put(ParentType.VIEW, new JMenu("View"));
        menus.put(ParentType.GO, new JMenu("Go"));
        menus.put(ParentType.TOOLS, new JMenu("Tools"));
        ModuleActionComponentInterface actions = mail.getModuleActionComponentsInterface();
        for (LoadingPhase phase : LoadingPhase.values()) {
            List<?> items = actions.setupMainMenuItems(phase);
            for (Object o : items == null ? List.of() : items) {
                ModuleActionComponentData item = (ModuleActionComponentData) o;
                if (item.getParentID() == ParentType.MENUBAR) {
                    bar.add(item.getComponent());
                } else {
                    JMenu menu = menus.get(item.getParentID());
                    int at = item.getPosition();
                    menu.add(item.getComponent(), at < 0 || at > menu.getMenuComponentCount() ? -1 : at);
                }
            }
        }
        JMenu tools = menus.get(ParentType.TOOLS);
        tools.addSeparator();
        JMenuItem preferences = new JMenuItem("Preferences...");
        preferences.addActionListener(e -> ctx.showPreferenceDialog(frame, mail.getPreferencePanels(PreferencePanelType.NORMAL), null));
        tools.add(preferences);
        JMenuItem accounts = new JMenuItem("Messenger Preferences...");
        accounts.addActionListener(messenger::showPreferences);
        tools.add(accounts);
        for (ParentType type : new ParentType[] {ParentType.VIEW, ParentType.GO, ParentType.TOOLS}) {
            bar.add(menus.get(type));
        }
        for (Map.Entry<ParentType, JMenu> entry : menus.entrySet()) {
            entry.getValue().addMenuListener(new MenuListener() {
                public void menuSelected(MenuEvent e) {
                    actions.updateUIMainMenu(entry.getValue(), entry.getKey());
                }

                public void menuDeselected(MenuEvent e) {
                }

                public void menuCanceled(MenuEvent e) {
                }
            });
        }
        // the contact module's main-menu items; making them also joins the contact menu's e-mail and call submenus
        JMenu contacts = new JMenu("Messenger");
        for (Object item : messenger.getPopupItems()) {
            contacts.add((java.awt.Component) item);
        }
        contacts.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                messenger.addMenuItems(contacts, 0);
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
        bar.add(contacts);
        return bar;
    }

    /**
     * The mail module's tool bar items, in both loading phases, with its quick-link bar (search and navigation) in a
     * row of its own under them: in one row the search field is squeezed to nothing.
     */
    private static JPanel toolBar(JMenuBar bar, ModuleActionComponentInterface actions) {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        JPanel quickLinks = new JPanel();
        quickLinks.setLayout(new BoxLayout(quickLinks, BoxLayout.X_AXIS));
        actions.setupQuickLinks(quickLinks, 0);
        for (LoadingPhase phase : LoadingPhase.values()) {
            List<?> items = actions.setupToolbarItems(phase);
            for (Object o : items == null ? List.of() : items) {
                toolBar.add(((ModuleActionComponentData) o).getComponent());
            }
        }
        JPanel rows = new JPanel(new BorderLayout());
        rows.add(toolBar, BorderLayout.NORTH);
        rows.add(quickLinks, BorderLayout.SOUTH);
        return rows;
    }

    /** Lets both modules save their settings (written to the data folder) and stop their work, then signs out. */
    static void close(JFrame frame, AppContext ctx, ClientSession session, AccessService messenger, MailboxController mail) {
        mail.saveUserProperties(com.uvc.services.UserPreferenceDataInterface.StoreType.LOCALSTORE);
        messenger.saveUserProperties(com.uvc.services.UserPreferenceDataInterface.StoreType.LOCALSTORE);
        ctx.savePreferences();
        mail.cleanup();
        messenger.cleanup();
        session.signOut();
        frame.dispose();
    }
}
