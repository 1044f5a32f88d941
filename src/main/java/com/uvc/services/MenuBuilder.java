// Builds the menus that all the application's windows share; for now the "Window" menu, which
// lists every window that has one.
package com.uvc.services;

import com.uvc.utils.LocaleUtils;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class MenuBuilder {

    private final List<WindowMenu> menus = new CopyOnWriteArrayList<>();

    /**
     * A Window menu for the window, which from now on is listed in every window's menu.
     * withStayOnTop adds the window's "Always on Top" item; reserved is not used.
     */
    public WindowMenuInterface getWindowMenuHandler(Window window, boolean reserved, boolean withStayOnTop) {
        WindowMenu menu = new WindowMenu(window, withStayOnTop);
        menus.add(menu);
        return menu;
    }

    /** The "Help" menu of the application's windows: its "About" item tells the program's name and Java version. */
    public JMenu getHelpMenu() {
        JMenu help = new JMenu(LocaleUtils.getString("Help"));
        javax.swing.JMenuItem about = new javax.swing.JMenuItem(LocaleUtils.getString("About"));
        about.addActionListener(e -> javax.swing.JOptionPane.showMessageDialog(
                javax.swing.SwingUtilities.getWindowAncestor(help), LocaleUtils.getString("About") + "\n"
                        + "Java " + System.getProperty("java.version"), LocaleUtils.getString("About"),
                javax.swing.JOptionPane.INFORMATION_MESSAGE));
        help.add(about);
        return help;
    }

    private static String titleOf(Window window) {
        String title = window instanceof Frame ? ((Frame) window).getTitle()
                : window instanceof Dialog ? ((Dialog) window).getTitle() : null;
        return title == null ? "" : title;
    }

    private class WindowMenu implements WindowMenuInterface, MenuListener {

        private final Window window;
        private final JMenu menu = new JMenu(LocaleUtils.getString("Window"));
        private final JCheckBoxMenuItem stayOnTop;

        WindowMenu(Window window, boolean withStayOnTop) {
            this.window = window;
            if (withStayOnTop) {
                stayOnTop = new JCheckBoxMenuItem(LocaleUtils.getString("Resources/LocaleInfo", "Always_on_Top"));
                stayOnTop.setActionCommand("StayOnTopAction");
                stayOnTop.addActionListener(e -> window.setAlwaysOnTop(stayOnTop.isSelected()));
            } else {
                stayOnTop = null;
            }
            menu.addMenuListener(this);
            rebuild();
        }

        /** Fills the menu: the stay-on-top item, then one item per listed window (this one checked). */
        private void rebuild() {
            menu.removeAll();
            if (stayOnTop != null) {
                stayOnTop.setSelected(window.isAlwaysOnTop());
                menu.add(stayOnTop);
                menu.addSeparator();
            }
            for (WindowMenu other : menus) {
                Window target = other.window;
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(titleOf(target), target == window);
                item.addActionListener(e -> {
                    if (target instanceof Frame && ((Frame) target).getState() == Frame.ICONIFIED) {
                        ((Frame) target).setState(Frame.NORMAL);
                    }
                    target.toFront();
                    target.requestFocus();
                });
                menu.add(item);
            }
        }

        @Override
        public JMenu getWindowMenu() {
            return menu;
        }

        @Override
        public JCheckBoxMenuItem getStayOnTopMenuItem() {
            return stayOnTop;
        }

        @Override
        public void updateWindowMenuName() {
            for (WindowMenu other : menus) {
                other.rebuild();
            }
        }

        @Override
        public void releaseWindowMenu() {
            menu.removeMenuListener(this);
            menus.remove(this);
        }

        @Override
        public void menuSelected(MenuEvent e) {
            rebuild();
        }

        @Override
        public void menuDeselected(MenuEvent e) {
        }

        @Override
        public void menuCanceled(MenuEvent e) {
        }
    }
}
