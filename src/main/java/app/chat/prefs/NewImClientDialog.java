/*
 * A dialog for entering an instant-messaging account: network, user name, password and server
 * address. The constructor builds the form, lists only networks whose client library is available,
 * and keeps the server field enabled only while network 3 is selected. populate preselects values
 * for an existing entry. confirm delegates to validateInput, which copies the form into the public
 * fields, rejects an empty name or password or a name the network's client refuses, and closes the
 * dialog on success. Callers read the public fields once the dialog is confirmed.
 */
package app.chat.prefs;

import app.contacts2.ImClientBase;
import com.uvc.gui.BaseDialog;
import com.uvc.ui.DialogUtils;
import com.uvc.gui.InputTextField;
import com.uvc.ui.LimitedDocument;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.WarningLabel;
import com.uvc.ui.dialogs.BannerPanel;
import com.uvc.ui.dialogs.ButtonPanel;
import com.uvc.utils.LocaleUtils;
import resources.BundleLoader;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class NewImClientDialog extends BaseDialog
{
    public NewImClientDialog(
            Dialog owner, boolean modal)
    {
        super(owner, modal);

        // The form must be built first, because the listener and the items below need networkCombo
        // to exist.
        initComponents();

        // The listener is attached before any networks are added, and it runs on every selection
        // change.
        networkCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                updateServerFieldState();
            }
        });

        // set up the networks
        if (ImClientBase.isLibraryAvailable(getClass(), 1))
            networkCombo.addItem(new NetworkItem(1));
        // Each network is offered only when its client library is present; with none, the combo
        // stays empty.
        if (ImClientBase.isLibraryAvailable(getClass(), 2))
            networkCombo.addItem(new NetworkItem(2));
        if (ImClientBase.isLibraryAvailable(getClass(), 3))
            networkCombo.addItem(new NetworkItem(3));
        if (ImClientBase.isLibraryAvailable(getClass(), 4))
            networkCombo.addItem(new NetworkItem(4));

        // The banner goes in the north, the buttons in the south, and initComponents has already
        // put the form in the center.
        BannerPanel bannerPanel = new BannerPanel(null,
                                                  messages.getString("AddPublicNetworkBanner"),
                                                  null);
        
        getContentPane().add( bannerPanel, java.awt.BorderLayout.NORTH );
        bannerPanel.setCompact(true);

        getContentPane().add(new ButtonPanel(this,false), java.awt.BorderLayout.SOUTH);

        PopupMenuUtils.setupDialog(this, false, false);
        PopupMenuUtils.configureDialog(this, true, true);
    }

    /**
     * The network is chosen by equality with a new NetworkItem. A number not in the combo leaves
     * the selection as it was. The password is put into the field as given. The server field state
     * is updated explicitly, because reselecting the current item may not fire the listener.
     */
    public void populate( int networkId, String user, String password, String server)
    {
        networkCombo.setSelectedItem( new NetworkItem( networkId ) );
        userNameField.setText( user );
        passwordField.setText( password );
        serverField.setText( server );
        updateServerFieldState();
    }

    /**
     * getSelectedItem returns null when the combo is empty, and the server field is then disabled.
     */
    private void updateServerFieldState()
    {
        NetworkItem item = (NetworkItem) networkCombo.getSelectedItem();
        // only Jabber/XMPP takes a server address
        serverField.setEnabled(item != null && item.network == 3);
    }

    /**
     * Lays out a two-column grid with labels in column 0 and inputs in column 1. Rows 0 to 3 hold
     * network, user name, password and server; the warning spans both columns at row 5.
     */
    private void initComponents()
    {
        formPanel = new JPanel();
        networkLabel = new JLabel();
        networkCombo = new JComboBox();
        userNameLabel = new JLabel();
        userNameField = new InputTextField();
        passwordLabel = new JLabel();
        passwordField = new JPasswordField();
        warningLabel = new WarningLabel();
        serverLabel = new JLabel();
        serverField = new InputTextField();


        setTitle(messages.getString( "New_IM_Client" ));
        formPanel.setLayout(new java.awt.GridBagLayout());

        networkLabel.setLabelFor(networkCombo);
        networkLabel.setText(messages.getString( "IM_Network" ));
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new java.awt.Insets(20, 10, 0, 0);
        formPanel.add(networkLabel, gridBagConstraints1);

        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(20, 20, 0, 10);
        formPanel.add(networkCombo, gridBagConstraints2);

        userNameLabel.setLabelFor(userNameField);
        userNameLabel.setText(messages.getString( "User_Name" ));
        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 1;
        gridBagConstraints3.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints3.insets = new java.awt.Insets(10, 10, 0, 0);
        formPanel.add(userNameLabel, gridBagConstraints3);

        userNameField.setColumns(20);
        // The user name and the server address are each limited to 255 characters.
        userNameField.setDocument(new LimitedDocument(255, false));
        java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
        gridBagConstraints4.gridx = 1;
        gridBagConstraints4.gridy = 1;
        gridBagConstraints4.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints4.insets = new java.awt.Insets(10, 20, 0, 10);
        formPanel.add(userNameField, gridBagConstraints4);

        passwordLabel.setLabelFor(passwordField);
        passwordLabel.setText(messages.getString( "Password" ));
        java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 2;
        gridBagConstraints5.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints5.insets = new java.awt.Insets(10, 10, 0, 0);
        formPanel.add(passwordLabel, gridBagConstraints5);

        java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
        gridBagConstraints6.gridx = 1;
        gridBagConstraints6.gridy = 2;
        gridBagConstraints6.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints6.insets = new java.awt.Insets(10, 20, 0, 10);
        formPanel.add(passwordField, gridBagConstraints6);

        // The warning text is set once here and does not depend on the selected network.
        warningLabel.setText(messages.getString("AIMPluginNotInstalledWarning"));
        java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
        gridBagConstraints7.gridx = 0;
        gridBagConstraints7.gridy = 5;
        gridBagConstraints7.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints7.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints7.insets = new java.awt.Insets(10, 10, 10, 10);
        formPanel.add(warningLabel, gridBagConstraints7);

        serverLabel.setLabelFor(serverField);
        serverLabel.setText(messages.getString( "Server_Address:" ));
        java.awt.GridBagConstraints gridBagConstraints8 = new java.awt.GridBagConstraints();
        gridBagConstraints8.gridx = 0;
        gridBagConstraints8.gridy = 3;
        gridBagConstraints8.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints8.insets = new java.awt.Insets(10, 10, 0, 0);
        formPanel.add(serverLabel, gridBagConstraints8);

        serverField.setColumns(20);
        serverField.setDocument(new LimitedDocument(255, false));
        java.awt.GridBagConstraints gridBagConstraints9 = new java.awt.GridBagConstraints();
        gridBagConstraints9.gridx = 1;
        gridBagConstraints9.gridy = 3;
        gridBagConstraints9.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints9.insets = new java.awt.Insets(10, 20, 0, 10);
        formPanel.add(serverField, gridBagConstraints9);

        getContentPane().add(formPanel, java.awt.BorderLayout.CENTER);

    }

    /** The OK button applies the input (validateInput). */
    @Override
    public boolean confirm()
    {
        return validateInput();
    }

    public boolean validateInput()
    {
        NetworkItem item = (NetworkItem) networkCombo.getSelectedItem();
        // With no selection, selectedNetwork keeps its earlier value, which is 0 on a new dialog.
        if (item != null)
            this.selectedNetwork = item.network;
        // The user name is trimmed, but the password and the server address are kept exactly as
        // typed. The fields are filled even when validation then fails.
        this.userName = userNameField.getText().trim();
        this.password = new String(passwordField.getPassword());
        this.serverAddress = serverField.getText();

        // An empty name or password is rejected with no message, and the dialog stays open.
        if (this.userName.length() == 0 || this.password.length() == 0)
            return false;
        // The client is created only to ask whether this network accepts the user name.
        ImClientBase client = ImClientBase.createClient(getClass(),
                                                                       this.selectedNetwork);
        if (!client.isAllowed(userName))
        {
            DialogUtils.showMessage(this,
                                                       messages.getString(
                                                               "Invalid_User_Name"),
                                                       LocaleUtils.getString(
                                                               "Resources/MainPackage/LocaleInfo",
                                                               "Error"),
                                                       0,
                                                       false);
            return false;
        }

        // The dialog is marked confirmed before closing, so callers can tell acceptance from
        // cancel.
        setConfirmed(true);
        close();
        return true;

    }

    /**
     * This field initializer runs before the constructor body, so initComponents can already read
     * the bundle.
     */
    private final ResourceBundle messages =
            BundleLoader.load("Resources/Messenger/LocaleInfo");

    private JTextField serverField;
    private JLabel warningLabel;
    private JLabel serverLabel;
    private JPasswordField passwordField;
    private JLabel networkLabel;
    private JComboBox networkCombo;
    private JTextField userNameField;
    private JLabel userNameLabel;
    private JLabel passwordLabel;
    private JPanel formPanel;

    /**
     * These public results are written by validateInput, which also runs on failed attempts.
     */
    public String userName;
    public int selectedNetwork;
    public String password;
    public String serverAddress;
}
