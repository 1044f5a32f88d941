// Menu whose title comes from a resource bundle; a top-level (menu bar) menu also gets the
// mnemonic of its action command.
package com.uvc.ui;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import com.uvc.module.ModuleActionComponentInterface;
import com.uvc.utils.LocaleUtils;

public class MenuAction extends JMenu {

    public MenuAction(String bundle, String nameKey, String command, boolean topLevel) {
        super(LocaleUtils.getString(bundle, nameKey));
        if (command != null) {
            setActionCommand(command);
            if (topLevel) {
                setMnemonic(LocaleUtils.getMnemonic(command, ".MNEMONIC"));
            }
        }
    }

    /** On opening, the menu asks the listener to bring its items up to date. */
    public void setUpdateListener(final ModuleActionComponentInterface listener) {
        addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                listener.updateUIMainMenu(MenuAction.this, ModuleActionComponentInterface.ParentType.DEFAULT);
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
    }
}
