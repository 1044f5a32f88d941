// Keeps the windows of one kind that are open (for example the file requests of a chat): each
// registered window is placed in a cascade over the last one, shown, and dropped from the registry
// when it closes. With modal false the windows stay independent of each other.
package com.uvc.widgets.support;

import com.uvc.gui.event.DialogCloseListener;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

public class WindowRegistry implements DialogCloseListener {

    private final String name;
    private final boolean modal;
    private final List<Window> windows = new ArrayList<>();

    /** name names the kind of windows kept; modal: the windows block their owner while shown. */
    public WindowRegistry(String name, boolean modal) {
        this.name = name;
        this.modal = modal;
    }

    public String getName() {
        return name;
    }

    /**
     * Adds window: it is put cascade pixels (0: 24) below and right of the newest window kept and,
     * with show, made visible.
     */
    public synchronized void register(Window window, int cascade, boolean show) {
        int step = cascade > 0 ? cascade : 24;
        if (!windows.isEmpty()) {
            Point last = windows.get(windows.size() - 1).getLocation();
            window.setLocation(last.x + step, last.y + step);
        } else {
            window.setLocationRelativeTo(window.getOwner());
        }
        windows.add(window);
        window.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                unregister(window);
            }
        });
        if (window instanceof java.awt.Dialog) {
            ((java.awt.Dialog) window).setModal(modal);
        }
        if (show) {
            window.setVisible(true);
        }
    }

    public synchronized void unregister(Window window) {
        windows.remove(window);
    }

    /** The windows open now, oldest first. */
    public synchronized List<Window> getWindows() {
        return new ArrayList<>(windows);
    }

    public void dialogClosed(Window dialog, int result) {
        unregister(dialog);
    }
}
