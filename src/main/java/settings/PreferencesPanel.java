// The "Emoticons" page of the chat preferences: whether emoticon text shows as pictures, whether
// the pictures follow the text's size, and the emoticons of the theme to look at.
package settings;

import client.theme.EmoticonTheme;

import common.UserPreferences;

import com.uvc.AppContext;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PreferencesPanel extends AbstractPreferencePanel {

    private static final String BUNDLE = "Resources/Messenger/LocaleInfo";
    private final AppContext application;
    private final UserPreferences preferences;
    private JCheckBox picturesBox;
    private JCheckBox scaleBox;

    public PreferencesPanel(AppContext application) {
        this.application = application;
        this.preferences = application.getUserPreferenceData();
    }

    @Override
    protected void initializeComponents() {
        setLayout(new BorderLayout(0, 8));
        JPanel options = new JPanel(new GridLayout(0, 1));
        picturesBox = new JCheckBox(LocaleUtils.getString(BUNDLE, "Show_emoticons_as_pictures"), preferences.emoticonMode == 0);
        scaleBox = new JCheckBox(LocaleUtils.getString(BUNDLE, "Scale_emoticons_with_the_text"), preferences.autoScale);
        options.add(picturesBox);
        options.add(scaleBox);
        add(options, BorderLayout.NORTH);
        JPanel faces = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 4));
        faces.setBorder(BorderFactory.createTitledBorder(LocaleUtils.getString(BUNDLE, "Emotions")));
        EmoticonTheme theme = (EmoticonTheme) application.getEmoticonTheme();
        for (EmoticonTheme.Emoticon e : theme.getEmoticons()) {
            JLabel label = new JLabel(e.text, e.getIcon(0), JLabel.LEADING);
            label.setToolTipText(e.name);
            faces.add(label);
        }
        add(faces, BorderLayout.CENTER);
    }

    @Override
    public boolean isModified() {
        return bInitialized && ((picturesBox.isSelected() != (preferences.emoticonMode == 0))
                || scaleBox.isSelected() != preferences.autoScale);
    }

    @Override
    public boolean doOk(boolean ok) {
        if (bInitialized && ok && isModified()) {
            preferences.emoticonMode = picturesBox.isSelected() ? 0 : 1;
            preferences.autoScale = scaleBox.isSelected();
            application.savePreferences(false);
        }
        return true;
    }

    @Override
    public String getTitle() {
        return LocaleUtils.getString(BUNDLE, "Emotions");
    }
}
