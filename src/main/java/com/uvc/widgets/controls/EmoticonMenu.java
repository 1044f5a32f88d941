// The emoticon picker of a chat window's toolbar: fills a popup menu with a grid of emoticon
// pictures and an entry that opens the emoticon theme settings. A choice is told to the listener
// as the property "ActionEvent"; getSelectedIndex() is then the emoticon's index, -1 for the entry.
package com.uvc.widgets.controls;

import client.theme.EmoticonTheme;

import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class EmoticonMenu {

    private final int columns;
    private final EmoticonTheme.Emoticon[] pictures;
    private final EmoticonTheme.Emoticon[] texts;
    private final EmoticonTheme.Emoticon[] names;
    private final String themeText;
    private PropertyChangeListener listener;
    private JPopupMenu popupMenu;
    private int selectedIndex = -1;

    /**
     * columns pictures a row (0: five); the picture, text and name of emoticon i are taken from
     * pictures[i], texts[i] and names[i]; themeText is the label of the theme settings entry.
     */
    public EmoticonMenu(int columns, EmoticonTheme.Emoticon[] pictures, EmoticonTheme.Emoticon[] texts,
                        EmoticonTheme.Emoticon[] names, String themeText, PropertyChangeListener listener) {
        this.columns = columns > 0 ? columns : 5;
        this.pictures = pictures;
        this.texts = texts;
        this.names = names;
        this.themeText = themeText;
        this.listener = listener;
    }

    /** Fills menu (the popup about to show) with the emoticons and the theme entry. */
    public void populate(JPopupMenu menu) {
        this.popupMenu = menu;
        menu.removeAll();
        JPanel grid = new JPanel(new GridLayout(0, columns, 2, 2));
        grid.setOpaque(false);
        int count = Math.min(pictures.length, Math.min(texts.length, names.length));
        for (int i = 0; i < count; i++) {
            // one button per picture: the same face under several texts shows once
            boolean shown = false;
            for (int j = 0; j < i; j++) {
                if (names[j].name.equals(names[i].name)) {
                    shown = true;
                    break;
                }
            }
            if (shown) {
                continue;
            }
            final int index = i;
            JButton button = new JButton(pictures[i].getIcon(0));
            button.setToolTipText(names[i].name + "  " + texts[i].text);
            button.setBorderPainted(false);
            button.setContentAreaFilled(false);
            button.setFocusable(false);
            button.addActionListener(e -> choose(index));
            grid.add(button);
        }
        menu.add(grid);
        menu.addSeparator();
        JMenuItem theme = new JMenuItem(themeText);
        theme.addActionListener(e -> choose(-1));
        menu.add(theme);
    }

    private void choose(int index) {
        selectedIndex = index;
        if (popupMenu != null) {
            popupMenu.setVisible(false);
        }
        if (listener != null) {
            listener.propertyChange(new PropertyChangeEvent(this, "ActionEvent", null, index));
        }
    }

    /** The index of the emoticon last chosen, -1 for the theme entry. */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** The popup menu last filled, or null. */
    public JPopupMenu getPopupMenu() {
        return popupMenu;
    }

    /** Lets go of the popup and the listener (the menu is replaced by a new one). */
    public void dispose() {
        if (popupMenu != null) {
            popupMenu.setVisible(false);
            popupMenu.removeAll();
        }
        popupMenu = null;
        listener = null;
    }
}
