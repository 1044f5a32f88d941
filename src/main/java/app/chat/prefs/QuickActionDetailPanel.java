// The editor of one quick action (a saved set of actions the user runs on the selected messages
// from a menu or with a shortcut): its name, its shortcut and its actions. OK puts the input into
// the quick action (changed tells whether anything changed); a new quick action is made when none
// is given.
package app.chat.prefs;

import app.messenger.ui.MailboxController;
import app.messenger.ui.RuleActionsPanel;

import common.FilterType;

import filters.MessageFilter;

import com.uvc.AppContext;
import com.uvc.module.AbstractDetailPanel;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class QuickActionDetailPanel extends AbstractDetailPanel {

    private static final String BUNDLE = "Resources/Messenger/LocaleInfo";
    private final MailboxController mailboxController;
    private final AppContext application;
    private final boolean saveOnOk;
    private final MessageFilter action;
    private RuleActionsPanel actionsPanel;
    private JTextField nameField;
    private JTextField shortcutField;
    private boolean initialized;
    boolean changed;

    QuickActionDetailPanel(MailboxController mailboxController, MessageFilter action, boolean saveOnOk, AppContext application) {
        this.mailboxController = mailboxController;
        this.application = application;
        this.saveOnOk = saveOnOk;
        if (action == null) {
            action = new MessageFilter(0, LocaleUtils.getString(BUNDLE, "New_Action"), FilterType.FLAGGED_SEARCH, "", 0, 0, true);
            action.rules = new ArrayList();
            action.actions = new ArrayList();
            changed = true;
        }
        this.action = action;
        setPreferredSize(new java.awt.Dimension(560, 360));
    }

    MessageFilter getQuickAction() {
        return action;
    }

    @Override
    public void componentShown() {
        if (initialized) {
            return;
        }
        initialized = true;
        setLayout(new BorderLayout(0, 8));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JPanel fields = new JPanel(new GridBagLayout());
        nameField = new JTextField(action.name, 20);
        shortcutField = new JTextField(action.shortcut == null ? "" : action.shortcut, 8);
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(0, 0, 4, 6);
        fields.add(new JLabel(LocaleUtils.getString(BUNDLE, "Quick_Action_Name")), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        fields.add(nameField, c);
        c.gridx = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        fields.add(new JLabel(LocaleUtils.getString("Resources/LocaleInfo", "Shortcut")), c);
        c.gridx = 1;
        fields.add(shortcutField, c);
        add(fields, BorderLayout.NORTH);
        actionsPanel = new RuleActionsPanel(action, mailboxController, application);
        add(actionsPanel, BorderLayout.CENTER);
        validate();
    }

    private boolean hasChanges() {
        return changed || !nameField.getText().equals(action.name)
                || !shortcutField.getText().equals(action.shortcut == null ? "" : action.shortcut)
                || actionsPanel.hasValidActions();
    }

    @Override
    public boolean doOk(boolean apply) {
        if (!apply || !initialized) {
            return true;
        }
        changed = hasChanges();
        action.name = nameField.getText();
        action.shortcut = shortcutField.getText().trim();
        actionsPanel.applyChanges(true);
        if (changed && saveOnOk) {
            action.dirty = true;
        }
        return true;
    }
}
