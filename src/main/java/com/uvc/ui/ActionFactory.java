// An action whose texts come from a locale bundle and which hands its command string on to a listener.
// The three flags: take the mnemonic of the command from the bundle, take the accelerator of the command
// from the bundle, track a selected state (for check and radio items).
package com.uvc.ui;

import com.uvc.ui.icons.IconLoader;
import com.uvc.utils.LocaleUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

public class ActionFactory extends AbstractAction {

    /** Key of the longer menu text ("Reply...") next to the short NAME ("Reply"). */
    public static final String LONG_NAME = "LongName";

    private final String command;
    private ActionListener listener;

    public ActionFactory(String bundle, String nameKey, String longKey, String command,
            boolean mnemonic, boolean accelerator, boolean selectable) {
        super(LocaleUtils.getString(bundle, nameKey));
        this.command = command;
        String longText = longKey == null ? (String) getValue(NAME) : LocaleUtils.getString(bundle, longKey);
        putValue(LONG_NAME, longText);
        putValue(SHORT_DESCRIPTION, longText);
        if (command != null) {
            putValue(ACTION_COMMAND_KEY, command);
            if (mnemonic) {
                char key = LocaleUtils.getMnemonic(command, ".MNEMONIC");
                if (key != 0) {
                    putValue(MNEMONIC_KEY, Integer.valueOf(KeyStroke.getKeyStroke(Character.toUpperCase(key), 0).getKeyCode()));
                }
            }
            if (accelerator) {
                String stroke = LocaleUtils.getString(LocaleUtils.DEFAULT_BUNDLE, command + ".ACCELERATOR");
                KeyStroke keyStroke = KeyStroke.getKeyStroke(stroke);
                if (keyStroke != null) {
                    putValue(ACCELERATOR_KEY, keyStroke);
                }
            }
        }
        if (selectable) {
            putValue(SELECTED_KEY, Boolean.FALSE);
        }
    }

    /** Passes the event on to the listener with this action's own command string. */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (listener != null) {
            listener.actionPerformed(new ActionEvent(e.getSource(), e.getID(), command, e.getWhen(), e.getModifiers()));
        }
    }

    public String getCommand() {
        return command;
    }

    public void setIconKey(String name) {
        putValue(SMALL_ICON, IconLoader.getIcon(name));
    }

    /** Same as setIconKey. */
    public void setIconName(String name) {
        setIconKey(name);
    }

    public static ActionFactory createAction(String bundle, String nameKey, String command, ActionListener listener) {
        return createAction(bundle, nameKey, null, command, listener, false, false, false);
    }

    public static ActionFactory createAction(String bundle, String nameKey, String longKey, String command,
            ActionListener listener) {
        return createAction(bundle, nameKey, longKey, command, listener, false, false, false);
    }

    public static ActionFactory createAction(String bundle, String nameKey, String longKey, String command,
            ActionListener listener, boolean mnemonic, boolean accelerator, boolean selectable) {
        ActionFactory action = new ActionFactory(bundle, nameKey, longKey, command, mnemonic, accelerator, selectable);
        action.listener = listener;
        return action;
    }

    public static ActionFactory create(String bundle, String nameKey, String command, ActionListener listener) {
        return createAction(bundle, nameKey, command, listener);
    }

    public static ActionFactory create(String bundle, String nameKey, String longKey, String command,
            ActionListener listener) {
        return createAction(bundle, nameKey, longKey, command, listener);
    }

    public static ActionFactory create(String bundle, String nameKey, String longKey, String command,
            ActionListener listener, boolean mnemonic, boolean accelerator, boolean selectable) {
        return createAction(bundle, nameKey, longKey, command, listener, mnemonic, accelerator, selectable);
    }

    public static ActionFactory createSimpleAction(String bundle, String nameKey, String command, ActionListener listener) {
        return createAction(bundle, nameKey, command, listener);
    }

    public static ActionFactory createSimpleAction(String bundle, String nameKey, String longKey, String command,
            ActionListener listener) {
        return createAction(bundle, nameKey, longKey, command, listener);
    }

    public static ActionFactory createText(String bundle, String nameKey, String command, ActionListener listener) {
        return createAction(bundle, nameKey, command, listener);
    }

    public static ActionFactory createText(String bundle, String nameKey, String longKey, String command,
            ActionListener listener) {
        return createAction(bundle, nameKey, longKey, command, listener);
    }

    public static ActionFactory createTextAction(String bundle, String nameKey, String longKey, String command,
            ActionListener listener, boolean mnemonic, boolean accelerator, boolean selectable) {
        return createAction(bundle, nameKey, longKey, command, listener, mnemonic, accelerator, selectable);
    }

    public static ActionFactory createActionWithTooltip(String bundle, String nameKey, String longKey, String command,
            ActionListener listener) {
        return createAction(bundle, nameKey, longKey, command, listener);
    }

    public static ActionFactory createDialogAction(String bundle, String nameKey, String longKey, String command,
            ActionListener listener) {
        return createAction(bundle, nameKey, longKey, command, listener);
    }

    public static ActionFactory createIconAction(String bundle, String nameKey, String command, ActionListener listener) {
        return createAction(bundle, nameKey, command, listener);
    }

    public static ActionFactory createItemAction(String bundle, String nameKey, String command, ActionListener listener) {
        return createAction(bundle, nameKey, command, listener);
    }

    public static ActionFactory createLinkAction(String bundle, String nameKey, String command, ActionListener listener) {
        return createAction(bundle, nameKey, command, listener);
    }

    /** Menu text of an action: its long text when it has one. */
    static String menuText(Action action) {
        Object text = action.getValue(LONG_NAME);
        return text != null ? text.toString() : (String) action.getValue(NAME);
    }
}
