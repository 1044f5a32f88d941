package com.uvc;

import com.uvc.gui.StatusBar;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.StatusBarInterface;
import com.uvc.services.ThreadPool;
import com.uvc.services.ThreadPoolInterface;

import common.UserPreferences;

/**
 * The application object that the modules are handed: the session, the thread pool,
 * the user's preferences and the main window's status bar.
 */
public class AppContext {

    private final GlobalPoolInterface globalPool;
    private final UserPreferences preferences;
    private final ThreadPool threadPool = new ThreadPool(4);
    private final StatusBar statusBar = new StatusBar();

    public AppContext(GlobalPoolInterface globalPool, UserPreferences preferences) {
        this.globalPool = globalPool;
        this.preferences = preferences;
    }

    public GlobalPoolInterface getGlobalPool() {
        return globalPool;
    }

    public ThreadPoolInterface getThreadPool() {
        return threadPool;
    }

    public UserPreferences getUserPreferenceData() {
        return preferences;
    }

    public StatusBarInterface getStatusBar() {
        return statusBar;
    }
}
