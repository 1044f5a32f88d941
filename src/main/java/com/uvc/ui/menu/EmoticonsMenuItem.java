// A submenu of emoticons (for a context menu): one item per emoticon picture and an entry that
// opens the emoticon theme settings. Action listeners hear each choice; getSelectedIndex() is then
// the emoticon's index, -1 for the entry.
package com.uvc.ui.menu;

import client.theme.EmoticonTheme;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class EmoticonsMenuItem extends JMenu {

    private int selectedIndex = -1;

    /**
     * text is the submenu's label; columns items a row (0: five); the picture, text and name of
     * emoticon i are taken from pictures[i], texts[i] and names[i]; themeText labels the theme entry.
     */
    public EmoticonsMenuItem(String text, int columns, EmoticonTheme.Emoticon[] pictures, EmoticonTheme.Emoticon[] texts,
                             EmoticonTheme.Emoticon[] names, String themeText) {
        super(text);
        getPopupMenu().setLayout(new GridLayout(0, columns > 0 ? columns : 5));
        int count = Math.min(pictures.length, Math.min(texts.length, names.length));
        for (int i = 0; i < count; i++) {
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
            JMenuItem item = new JMenuItem(pictures[i].getIcon(0));
            item.setToolTipText(names[i].name + "  " + texts[i].text);
            item.addActionListener(e -> choose(index, e));
            add(item);
        }
        JMenuItem theme = new JMenuItem(themeText);
        theme.addActionListener(e -> choose(-1, e));
        add(theme);
    }

    private void choose(int index, ActionEvent source) {
        selectedIndex = index;
        fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, source.getActionCommand()));
    }

    /** The index of the emoticon last chosen, -1 for the theme entry. */
    public int getSelectedIndex() {
        return selectedIndex;
    }
}
