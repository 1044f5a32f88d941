// The "Advanced" page of the chat preferences: how file transfers reach the other side
// (automatically, direct connections only, or always through the server's relay), whether this
// client asks its peers to use the relay, and whether it asks for encrypted transfers.
package settings;

import common.UserPreferences;

import com.uvc.AppContext;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.utils.LocaleUtils;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class AdvancedPreferencesPanel extends AbstractPreferencePanel {

    private static final String BUNDLE = "Resources/Messenger/LocaleInfo";
    private final AppContext application;
    private final boolean reloadOnSave;
    private final UserPreferences preferences;
    private JRadioButton automaticButton;
    private JRadioButton directButton;
    private JRadioButton relayButton;
    private JCheckBox proxyBox;
    private JCheckBox encryptBox;

    /** reloadOnSave: the preferences are read back after OK writes them. */
    public AdvancedPreferencesPanel(AppContext application, boolean reloadOnSave) {
        this.application = application;
        this.reloadOnSave = reloadOnSave;
        this.preferences = application.getUserPreferenceData();
    }

    @Override
    protected void initializeComponents() {
        setLayout(new java.awt.BorderLayout());
        JPanel content = new JPanel(new GridLayout(0, 1, 0, 4));
        content.setBorder(BorderFactory.createTitledBorder(LocaleUtils.getString(BUNDLE, "File_Transfers")));
        automaticButton = new JRadioButton(LocaleUtils.getString(BUNDLE, "Connect_automatically"));
        directButton = new JRadioButton(LocaleUtils.getString(BUNDLE, "Direct_connections_only"));
        relayButton = new JRadioButton(LocaleUtils.getString(BUNDLE, "Always_send_through_the_server"));
        ButtonGroup group = new ButtonGroup();
        group.add(automaticButton);
        group.add(directButton);
        group.add(relayButton);
        proxyBox = new JCheckBox(LocaleUtils.getString(BUNDLE, "Ask_others_to_send_files_through_the_server"));
        encryptBox = new JCheckBox(LocaleUtils.getString(BUNDLE, "Ask_for_encrypted_file_transfers"));
        content.add(automaticButton);
        content.add(directButton);
        content.add(relayButton);
        content.add(proxyBox);
        content.add(encryptBox);
        add(content, java.awt.BorderLayout.NORTH);
        switch (preferences.transferMode) {
            case 1:
                directButton.setSelected(true);
                break;
            case 2:
                relayButton.setSelected(true);
                break;
            default:
                automaticButton.setSelected(true);
        }
        proxyBox.setSelected(preferences.proxyEnabled);
        encryptBox.setSelected(preferences.encryptionEnabled);
    }

    private int selectedMode() {
        return directButton.isSelected() ? 1 : relayButton.isSelected() ? 2 : 0;
    }

    @Override
    public boolean isModified() {
        return bInitialized && (selectedMode() != preferences.transferMode
                || proxyBox.isSelected() != preferences.proxyEnabled
                || encryptBox.isSelected() != preferences.encryptionEnabled);
    }

    @Override
    public boolean doOk(boolean ok) {
        if (!bInitialized || !ok) {
            return true;
        }
        if (isModified()) {
            preferences.transferMode = selectedMode();
            preferences.proxyEnabled = proxyBox.isSelected();
            preferences.encryptionEnabled = encryptBox.isSelected();
            application.savePreferences(reloadOnSave);
        }
        return true;
    }

    @Override
    public String getTitle() {
        return LocaleUtils.getString(BUNDLE, "Advanced");
    }
}
