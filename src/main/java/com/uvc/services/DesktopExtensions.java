// Ties to the desktop the application runs on: asking the user's attention for a window, pop-up
// notices in the corner of the screen, the user's idle time, the active frame, and files opened
// with (or shown by the icon of) the desktop's own programs.
package com.uvc.services;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileSystemView;

public class DesktopExtensions {

    private volatile long lastInputTime = System.currentTimeMillis();

    /** Keeps the time of the user's last key or mouse input in any window of the application. */
    public DesktopExtensions() {
        if (!GraphicsEnvironment.isHeadless()) {
            Toolkit.getDefaultToolkit().addAWTEventListener(event -> lastInputTime = System.currentTimeMillis(),
                    AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }
    }

    /** Seconds since the user's last key or mouse input in the application. */
    public int getIdleTime() {
        return (int) ((System.currentTimeMillis() - lastInputTime) / 1000);
    }

    /** Asks the desktop to draw the user's attention to the component's window (null: the application); false where it cannot. */
    public boolean flashWindow(Component component) {
        if (!Taskbar.isTaskbarSupported()) {
            return false;
        }
        Taskbar taskbar = Taskbar.getTaskbar();
        Window window = component == null ? null : component instanceof Window ? (Window) component : SwingUtilities.getWindowAncestor(component);
        if (window != null && taskbar.isSupported(Taskbar.Feature.USER_ATTENTION_WINDOW)) {
            taskbar.requestWindowUserAttention(window);
            return true;
        }
        if (taskbar.isSupported(Taskbar.Feature.USER_ATTENTION)) {
            taskbar.requestUserAttention(true, false);
            return true;
        }
        return false;
    }

    /** The frame that is active on the desktop, when it belongs to the application. */
    public Frame getActiveFrame() {
        Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        while (window != null && !(window instanceof Frame)) {
            window = window.getOwner();
        }
        return (Frame) window;
    }

    /** The root pane whose glass pane shows sheets and drag images over the component. */
    public JRootPane getGlassPaneParent(Component component) {
        return component instanceof JRootPane ? (JRootPane) component : SwingUtilities.getRootPane(component);
    }

    /** The icon the desktop shows for the file, at the given size. */
    public Icon getNativeFileIcon(File file, int size) {
        return FileSystemView.getFileSystemView().getSystemIcon(file, size, size);
    }

    /** Opens the file (or folder) with the desktop's program for it; for editing when edit. */
    public void openNativeFile(File file, boolean edit) throws IOException {
        if (edit) {
            Desktop.getDesktop().edit(file);
        } else {
            Desktop.getDesktop().open(file);
        }
    }

    /**
     * Shows a notice (HTML text after the icon) in the lower right corner of the screen for
     * millis; stack is its place counted upwards from the corner. A click on it closes it and
     * runs onClick.
     */
    public void notifyMessage(Icon icon, String html, int millis, int stack, Runnable onClick) {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            JWindow notice = new JWindow();
            notice.setAlwaysOnTop(true);
            JLabel label = new JLabel("<html>" + html + "</html>", icon, JLabel.LEADING);
            label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(java.awt.Color.gray),
                    BorderFactory.createEmptyBorder(8, 8, 8, 8)));
            label.setOpaque(true);
            notice.getContentPane().add(label, BorderLayout.CENTER);
            notice.pack();
            Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            notice.setLocation(screen.x + screen.width - notice.getWidth() - 8,
                    screen.y + screen.height - (notice.getHeight() + 8) * (stack + 1));
            Timer timer = new Timer(millis, event -> notice.dispose());
            timer.setRepeats(false);
            label.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent event) {
                    timer.stop();
                    notice.dispose();
                    if (onClick != null) {
                        onClick.run();
                    }
                }
            });
            notice.setVisible(true);
            timer.start();
        });
    }
}
