/*
 * A preference panel for media connection settings: a forced IP address, fixed ports with a start
 * port and a derived end port of start plus 20, a connection-speed choice, a capture-device detect
 * button and a help button. initializeComponents builds the grid, wires the listeners and fills
 * the fields from the UserPreferences object. doOk copies the edited values back into that object
 * and records whether anything changed. The panel listens to the start-port document and to the
 * two buttons, while the two check boxes have their own listeners that enable or disable fields.
 */
package app.chat.prefs;

import common.UserPreferences;

import com.uvc.gui.LabelStyle;
import com.uvc.ui.MessageDialogs;
import com.uvc.ui.SearchPanel;
import com.uvc.ui.SectionHeader;
import com.uvc.gui.StyledTextField;
import com.uvc.ui.WarningLabel;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import dialogs.HelpDialog;
import remote.view.PanelHost;
import resources.BundleLoader;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Widgets are created in buildLayout, not in the constructor, so every component field stays null
 * until initializeComponents has run.
 */
public class MediaOptionsPanel extends AbstractPreferencePanel
    implements ActionListener, DocumentListener
{

    /**
     * Only stores its arguments and loads the string bundle. A null panelhost leaves the detect
     * button disabled. s is the address put into the forced-IP field when forcing is switched on
     * while the field is empty.
     */
    public MediaOptionsPanel(PanelHost panelhost, UserPreferences userpreferences, String s)
    {
        strings = BundleLoader.getBundle("Resources/Messenger/LocaleInfo");
        modified = false;
        host = panelhost;
        settings = userpreferences;
        defaultAddress = s;
    }

    /**
     * Places the controls on one GridBagLayout, in rows by gridy: 0 firewall header, 1 force IP, 2
     * fixed ports, 3 start port, 4 end port, 5 connection type, 7 detect button, 11 warning text,
     * 12 FAQ button. Labels and check boxes start at column 0, and the fields they control sit at
     * column 2.
     */
    private void buildLayout()
    {
        topPanel = new SearchPanel();
        gridPanel = new SearchPanel();
        forceIpCheck = new com.uvc.ui.StyledCheckBox();
        forceIpField = new StyledTextField();
        startPortLabel = new JLabel();
        startPortField = new StyledTextField();
        endPortLabel = new JLabel();
        endPortField = new JTextField();
        unsureLabel = new WarningLabel(LabelStyle.WARNING);
        faqButton = new JButton();
        fixedPortsCheck = new com.uvc.ui.StyledCheckBox();
        connectionTypeLabel = new JLabel();
        connectionType = new com.uvc.ui.StyledComboBox();
        firewallSection = new SectionHeader();
        detectButton = new JButton();
        setLayout(new BorderLayout());
        // Axis 2 is BoxLayout.LINE_AXIS, which lays the grid panel out along the text line.
        topPanel.setLayout(new BoxLayout(topPanel, 2));
        gridPanel.setLayout(new GridBagLayout());
        forceIpCheck.setText(strings.getString("Force_IP:"));
        java.awt.GridBagConstraints gridbagconstraints = new java.awt.GridBagConstraints();
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = 1;
        gridbagconstraints.gridwidth = 2;
        // Anchor 21 is GridBagConstraints.LINE_START and is used for most cells here, so controls
        // sit at the leading edge, which follows component orientation.
        gridbagconstraints.anchor = 21;
        gridbagconstraints.insets = new Insets(10, 20, 0, 0);
        gridPanel.add(forceIpCheck, gridbagconstraints);
        forceIpField.setColumns(10);
        // The IP and start-port fields start disabled, and updateFieldStates enables them from
        // their check boxes.
        forceIpField.setEnabled(false);
        java.awt.GridBagConstraints gridbagconstraints1 = new java.awt.GridBagConstraints();
        gridbagconstraints1.gridx = 2;
        gridbagconstraints1.gridy = 1;
        gridbagconstraints1.anchor = 21;
        gridbagconstraints1.insets = new Insets(10, 10, 0, 10);
        gridPanel.add(forceIpField, gridbagconstraints1);
        startPortLabel.setLabelFor(startPortField);
        startPortLabel.setText(strings.getString("Starting_port_number:"));
        java.awt.GridBagConstraints gridbagconstraints2 = new java.awt.GridBagConstraints();
        gridbagconstraints2.gridx = 0;
        gridbagconstraints2.gridy = 3;
        gridbagconstraints2.gridwidth = 2;
        gridbagconstraints2.anchor = 21;
        gridbagconstraints2.insets = new Insets(11, 40, 0, 0);
        gridPanel.add(startPortLabel, gridbagconstraints2);
        startPortField.setColumns(5);
        startPortField.setEnabled(false);
        java.awt.GridBagConstraints gridbagconstraints3 = new java.awt.GridBagConstraints();
        gridbagconstraints3.gridx = 2;
        gridbagconstraints3.gridy = 3;
        gridbagconstraints3.anchor = 21;
        gridbagconstraints3.insets = new Insets(10, 10, 0, 10);
        gridPanel.add(startPortField, gridbagconstraints3);
        endPortLabel.setLabelFor(endPortField);
        endPortLabel.setText(strings.getString("Ending_port_number:"));
        java.awt.GridBagConstraints gridbagconstraints4 = new java.awt.GridBagConstraints();
        gridbagconstraints4.gridx = 0;
        gridbagconstraints4.gridy = 4;
        gridbagconstraints4.gridwidth = 2;
        gridbagconstraints4.anchor = 21;
        gridbagconstraints4.insets = new Insets(10, 40, 0, 0);
        gridPanel.add(endPortLabel, gridbagconstraints4);
        endPortField.setColumns(5);
        // The end port cannot be typed into: it is read-only and is filled from the start port.
        endPortField.setEditable(false);
        endPortField.setEnabled(false);
        java.awt.GridBagConstraints gridbagconstraints5 = new java.awt.GridBagConstraints();
        gridbagconstraints5.gridx = 2;
        gridbagconstraints5.gridy = 4;
        gridbagconstraints5.anchor = 21;
        gridbagconstraints5.insets = new Insets(10, 10, 0, 10);
        gridPanel.add(endPortField, gridbagconstraints5);
        unsureLabel.setText(strings.getString("If_you're_unsure_about_the_settings_in_this_panel_please"));
        java.awt.GridBagConstraints gridbagconstraints6 = new java.awt.GridBagConstraints();
        gridbagconstraints6.gridx = 0;
        gridbagconstraints6.gridy = 11;
        gridbagconstraints6.gridwidth = 3;
        gridbagconstraints6.anchor = 21;
        gridbagconstraints6.insets = new Insets(10, 20, 0, 10);
        gridPanel.add(unsureLabel, gridbagconstraints6);
        faqButton.setText(strings.getString("click_here_for_Media_FAQ"));
        faqButton.setMargin(new Insets(1, 7, 1, 7));
        java.awt.GridBagConstraints gridbagconstraints7 = new java.awt.GridBagConstraints();
        gridbagconstraints7.gridx = 0;
        gridbagconstraints7.gridy = 12;
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the button takes the rest of its
        // row.
        gridbagconstraints7.gridwidth = 0;
        gridbagconstraints7.anchor = 21;
        gridbagconstraints7.insets = new Insets(4, 20, 0, 0);
        gridPanel.add(faqButton, gridbagconstraints7);
        fixedPortsCheck.setText(strings.getString("Use_Fixed_Ports"));
        java.awt.GridBagConstraints gridbagconstraints8 = new java.awt.GridBagConstraints();
        gridbagconstraints8.gridx = 0;
        gridbagconstraints8.gridy = 2;
        gridbagconstraints8.anchor = 21;
        gridbagconstraints8.insets = new Insets(10, 20, 0, 0);
        gridPanel.add(fixedPortsCheck, gridbagconstraints8);
        connectionTypeLabel.setLabelFor(connectionType);
        connectionTypeLabel.setText(strings.getString("Connection_Type"));
        java.awt.GridBagConstraints gridbagconstraints9 = new java.awt.GridBagConstraints();
        gridbagconstraints9.gridx = 0;
        gridbagconstraints9.gridy = 5;
        gridbagconstraints9.anchor = 21;
        gridbagconstraints9.insets = new Insets(10, 20, 0, 0);
        gridPanel.add(connectionTypeLabel, gridbagconstraints9);
        java.awt.GridBagConstraints gridbagconstraints10 = new java.awt.GridBagConstraints();
        gridbagconstraints10.gridx = 2;
        gridbagconstraints10.gridy = 5;
        // Fill 2 is GridBagConstraints.HORIZONTAL, which widens the combo box to fill its cell.
        gridbagconstraints10.fill = 2;
        gridbagconstraints10.anchor = 21;
        gridbagconstraints10.insets = new Insets(10, 10, 0, 10);
        gridPanel.add(connectionType, gridbagconstraints10);
        firewallSection.setTitle(strings.getString("Firewall_(Advanced)"));
        java.awt.GridBagConstraints gridbagconstraints11 = new java.awt.GridBagConstraints();
        gridbagconstraints11.gridx = 0;
        gridbagconstraints11.gridy = 0;
        gridbagconstraints11.gridwidth = 0;
        gridbagconstraints11.fill = 2;
        // Only the header has weightx 1, so it takes all the spare width while spanning the row.
        gridbagconstraints11.weightx = 1.0D;
        gridbagconstraints11.insets = new Insets(15, 10, 0, 10);
        gridPanel.add(firewallSection, gridbagconstraints11);
        detectButton.setText(LocaleUtils.getString("Resources/LocaleInfo", "Detect_capture_devices..."));
        java.awt.GridBagConstraints gridbagconstraints12 = new java.awt.GridBagConstraints();
        gridbagconstraints12.gridx = 2;
        gridbagconstraints12.gridy = 7;
        gridbagconstraints12.anchor = 21;
        gridbagconstraints12.insets = new Insets(10, 10, 0, 10);
        gridPanel.add(detectButton, gridbagconstraints12);
        topPanel.add(gridPanel);
        add(topPanel, "North");
    }

    private void updateFieldStates()
    {
        // The default address goes in only when the box is checked and the field is empty, so an
        // address that was typed or loaded from settings is kept.
        if(forceIpCheck.isSelected() && forceIpField.getText().length() == 0)
        {
            forceIpField.setText(defaultAddress);
        }
        forceIpField.setEnabled(forceIpCheck.isSelected());
        // The end-port field is not touched here, so it stays disabled.
        startPortField.setEnabled(fixedPortsCheck.isSelected());
    }

    protected void initializeComponents()
    {
        buildLayout();
        // Both check boxes call updateFieldStates, so toggling either one at once enables or
        // disables its field.
        forceIpCheck.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionevent)
            {
                updateFieldStates();
            }
        });
        ActionListener actionlistener = new ActionListener() {

            public void actionPerformed(ActionEvent actionevent)
            {
                updateFieldStates();
            }
        };
        fixedPortsCheck.addActionListener(actionlistener);
        com.uvc.gui.ListComboBoxModel model = new com.uvc.gui.ListComboBoxModel(BundleLoader.getStrings("ConnectionSpeedText"), true);
        connectionType.setModel(model);
        // The listener is added before the start-port text is set, so the setText below already
        // runs updateEndPort. The explicit end-port text then writes the same value; for example,
        // start 7000 gives 7020.
        startPortField.getDocument().addDocumentListener(this);
        try
        {
            startPortField.setText(Integer.toString(settings.mediaStartPort));
            endPortField.setText(Integer.toString(settings.mediaStartPort + 20));
        }
        catch(Throwable throwable) { }
        // The check boxes and the IP text are loaded before updateFieldStates runs, so the stored
        // address takes priority over defaultAddress unless it is empty.
        forceIpCheck.setSelected(settings.forceMediaIp);
        fixedPortsCheck.setSelected(settings.useFixedMediaPorts);
        forceIpField.setText(settings.forcedMediaIp);
        // The stored speed is used as an index into the combo list built from the
        // ConnectionSpeedText strings.
        connectionType.setSelectedIndex(settings.connectionSpeed);
        updateFieldStates();
        faqButton.addActionListener(this);
        detectButton.addActionListener(this);
        // Detection needs a host, so with none the button is disabled.
        detectButton.setEnabled(host != null);
        // parentDialog must already be set, because its orientation is applied to the whole panel.
        applyComponentOrientation(parentDialog.getComponentOrientation());
        validate();
    }

    public boolean doOk(boolean flag)
    {
        // Before the widgets exist there is nothing to read, so the panel accepts without touching
        // settings.
        if(!bInitialized)
            return true;
        // 6970 is passed to parseInt as the fallback for start-port text.
        int i = NumberUtils.parseInt(startPortField.getText(), 6970);
        boolean flag1 = forceIpCheck.isSelected();
        boolean flag2 = fixedPortsCheck.isSelected();
        // s stays null when forcing is off. The address test below is then skipped, and if
        // anything else changed, forcedMediaIp is stored as null.
        String s = null;
        if(flag1)
            s = forceIpField.getText();
        int j = connectionType.getSelectedIndex();
        // All five values are written together as soon as any one of them differs. Example: only
        // the speed changes from 1 to 2 with forcing off, so settings get speed 2 and a null
        // forcedMediaIp.
        if(settings.mediaStartPort != i || settings.useFixedMediaPorts != flag2 || settings.forceMediaIp != flag1 || settings.connectionSpeed != j || s != null && !s.equals(settings.forcedMediaIp))
        {
            // After the constructor, only doOk writes this flag, and only to true; isModified
            // reports it.
            modified = true;
            settings.mediaStartPort = i;
            settings.useFixedMediaPorts = flag2;
            settings.forceMediaIp = flag1;
            settings.forcedMediaIp = s;
            settings.connectionSpeed = j;
        }
        // Returns true on every path.
        return true;
    }

    public String getTitle()
    {
        return strings.getString("Media\\Media_Options");
    }

    private void updateEndPort()
    {
        // Recomputes the end port as start plus 20 on every start-field edit; for example, text
        // 7000 shows 7020.
        int i = NumberUtils.parseInt(startPortField.getText(), 6970);
        int j = i + 20;
        endPortField.setText(Integer.toString(j));
    }

    public void removeUpdate(DocumentEvent documentevent)
    {
        updateEndPort();
    }

    public void insertUpdate(DocumentEvent documentevent)
    {
        updateEndPort();
    }

    public void changedUpdate(DocumentEvent documentevent)
    {
        updateEndPort();
    }

    public boolean isModified(int i)
    {
        // Only the argument 2 can report a change; any other value gives false.
        return i == 2 ? modified : false;
    }

    public ImageIcon getIcon(PluggablePanelInterface.IconType icontype)
    {
        // Only the LARGE icon type has an image; every other type returns null.
        if(icontype == PluggablePanelInterface.IconType.LARGE)
            return new ImageIcon(getClass().getResource("/Icons/WebCam24.png"));
        else
            return null;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        // Handles only the two buttons this panel registered itself on, since the check boxes have
        // their own listeners.
        if(actionevent.getSource() == faqButton)
            showHelp(actionevent);
        else
        if(actionevent.getSource() == detectButton)
            detectDevices(actionevent);
    }

    private void showHelp(ActionEvent actionevent)
    {
        // The help dialog is built on first use and then reused: a later click shows it again or
        // brings it to the front. parentDialog must be a JDialog for this cast to succeed.
        if(helpDialog == null)
            helpDialog = new HelpDialog((JDialog)parentDialog, false, "/HTMLPages/MediaPlayer/", strings.getString("Help"), true);
        if(!helpDialog.isVisible())
            helpDialog.setVisible(true);
        else
            helpDialog.toFront();
    }

    private void detectDevices(ActionEvent actionevent)
    {
        // The completion message is shown once detectCaptureDevices returns.
        host.detectCaptureDevices(true, null);
        MessageDialogs.show(this, LocaleUtils.getString("Resources/LocaleInfo", "Detection_process_completed_successfully..."), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 1, false);
    }

    private boolean modified;
    private PanelHost host;
    private UserPreferences settings;
    private String defaultAddress;
    private ResourceBundle strings;
    private HelpDialog helpDialog;
    private JComboBox connectionType;
    private JButton detectButton;
    private JTextField endPortField;
    private JCheckBox fixedPortsCheck;
    private JCheckBox forceIpCheck;
    private JTextField forceIpField;
    private JLabel unsureLabel;
    private JLabel startPortLabel;
    private JLabel endPortLabel;
    private JLabel connectionTypeLabel;
    private JButton faqButton;
    private JPanel topPanel;
    private JPanel gridPanel;
    private JTextField startPortField;
    private SectionHeader firewallSection;
}
