// The preference page "Change Handle and Public Profile": the handle the user signs in with and is
// shown to contacts under, and the public display name. OK stores both at the server
// (GV_UpdateUserHandle_320) and, once the server took them, in the user's preferences and the session's next sign-in.
package extras;

import com.uvc.AppContext;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.gui.MessageBox;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.utils.LocaleUtils;

import common.UserPreferences;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ChangeHandlePanel extends AbstractPreferencePanel {

    private static final String BUNDLE = "Resources/Messenger/LocaleInfo";

    private final AppContext application;
    private final boolean reloadOnSave;
    private final JTextField handleField = new JTextField(24);
    private final JTextField nameField = new JTextField(24);

    public ChangeHandlePanel(AppContext application, boolean reloadOnSave) {
        this.application = application;
        this.reloadOnSave = reloadOnSave;
    }

    private UserPreferences preferences() {
        return application.getUserPreferenceData();
    }

    @Override
    protected void initializeComponents() {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.LINE_START;
        c.gridy = 0;
        add(new JLabel(LocaleUtils.getString(BUNDLE, "Handle:")), c);
        add(handleField, c);
        c.gridy = 1;
        add(new JLabel(LocaleUtils.getString(BUNDLE, "Display_Name")), c);
        add(nameField, c);
        c.gridy = 2;
        c.weighty = 1;
        add(new JLabel(), c);
        handleField.setText(text(preferences().myName));
        nameField.setText(text(preferences().displayName));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    @Override
    public boolean isModified() {
        return bInitialized && (!handleField.getText().trim().equals(text(preferences().myName))
                || !nameField.getText().trim().equals(text(preferences().displayName)));
    }

    @Override
    public String getTitle() {
        return LocaleUtils.getString(BUNDLE, "Change_Handle_and_Public_Profile...");
    }

    /** Refuses an empty handle; keeps the page open when the server refuses the change. */
    @Override
    public boolean doOk(boolean ok) {
        if (!isModified()) {
            return true;
        }
        String handle = handleField.getText().trim();
        String name = nameField.getText().trim();
        if (handle.isEmpty()) {
            MessageBox.showMessage(this, LocaleUtils.getString(BUNDLE, "Handle"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0);
            return false;
        }
        RemoteProcedureInterface procedure = application.getGlobalPool().getRemoteProcedure("GV_UpdateUserHandle_320", 4, null);
        procedure.setParamValue(0, (short) 0);
        procedure.setParamValue(1, application.getGlobalPool().getUserIDCode());
        procedure.setParamValue(2, handle);
        procedure.setParamValue(3, name);
        int status = procedure.executeSql(2);
        procedure.close();
        if (status != 0) {
            MessageBox.showMessage(this, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Add/Update_Failed"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0);
            return false;
        }
        preferences().myName = handle;
        ((client.session.ClientSession) application.getGlobalPool()).setUserHandle(handle);
        preferences().displayName = name;
        application.savePreferences(reloadOnSave);
        return true;
    }
}
