package com.uvc;

import client.session.ClientSession;

import com.uvc.gui.StatusBar;

import common.UserPreferences;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The program's start: reads the settings, creates the session and the application object,
 * and shows the main window.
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
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        ClientSession session = new ClientSession(settings);
        AppContext ctx = new AppContext(session, new UserPreferences(data));
        // without a server (or with a refused sign-in) the program opens all the same, working offline
        if (session.signIn()) {
            ctx.getUserPreferenceData().setSubscriptions(session.getSubscriptions());
            ctx.getUserPreferenceData().myName = session.getSender().getUserName();
            ctx.getUserPreferenceData().displayName = session.getLocalInfo().getName();
        }
        JPanel content = new JPanel(new BorderLayout());
        content.add((StatusBar) ctx.getStatusBar(), BorderLayout.SOUTH);
        frame.setContentPane(content);
        frame.setSize(1100, 700);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        return ctx;
    }
}
