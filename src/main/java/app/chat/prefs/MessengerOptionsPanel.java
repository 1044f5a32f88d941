// The "Messenger" page of the preferences: how instant messages are shown (a window of its own for
// each incoming message), whether the message toolbar offers "Claim Ticket", and after how many idle
// minutes the user shows as away. OK stores the choices in the user's preferences.
package app.chat.prefs;

import com.uvc.AppContext;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.utils.LocaleUtils;

import common.UserPreferences;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class MessengerOptionsPanel extends AbstractPreferencePanel {

    private final AppContext application;
    private final UserPreferences preferences;
    private JCheckBox openWindowsCheck;
    private JCheckBox claimTicketCheck;
    private JSpinner idleMinutes;

    public MessengerOptionsPanel(AppContext application) {
        this.application = application;
        this.preferences = application.getUserPreferenceData();
    }

    @Override
    protected void initializeComponents() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        openWindowsCheck = new JCheckBox(LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                "Open_a_window_for_each_instant_message"), preferences.openMessageWindows);
        claimTicketCheck = new JCheckBox(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Claim_Ticket"),
                preferences.showClaimTicketButton);
        idleMinutes = new JSpinner(new SpinnerNumberModel(Math.max(1, Math.min(240, preferences.idleMinutes)), 1, 240, 1));
        JPanel idleRow = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        idleRow.add(new JLabel(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Show_me_as_away_after") + " "));
        idleRow.add(idleMinutes);
        idleRow.add(new JLabel(" " + LocaleUtils.getString("Resources/LocaleInfo", "minutes")));
        openWindowsCheck.setAlignmentX(LEFT_ALIGNMENT);
        claimTicketCheck.setAlignmentX(LEFT_ALIGNMENT);
        idleRow.setAlignmentX(LEFT_ALIGNMENT);
        add(openWindowsCheck);
        add(claimTicketCheck);
        add(idleRow);
    }

    @Override
    public String getTitle() {
        return LocaleUtils.getString("Resources/LocaleInfo", "Messenger");
    }

    @Override
    public boolean isModified() {
        return bInitialized && (openWindowsCheck.isSelected() != preferences.openMessageWindows
                || claimTicketCheck.isSelected() != preferences.showClaimTicketButton
                || ((Integer) idleMinutes.getValue()).intValue() != preferences.idleMinutes);
    }

    @Override
    public boolean doOk(boolean ok) {
        if (!ok || !bInitialized || !isModified()) {
            return true;
        }
        preferences.openMessageWindows = openWindowsCheck.isSelected();
        preferences.showClaimTicketButton = claimTicketCheck.isSelected();
        preferences.idleMinutes = ((Integer) idleMinutes.getValue()).intValue();
        preferences.setSetting("OpenMessageWindows", Boolean.toString(preferences.openMessageWindows));
        preferences.setSetting("ShowClaimTicketButton", Boolean.toString(preferences.showClaimTicketButton));
        application.savePreferences();
        return true;
    }
}
