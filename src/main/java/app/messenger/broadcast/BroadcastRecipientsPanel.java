/*
 * Lets the user pick who receives a broadcast: all online users, users checked in a list, or the
 * users of a given chat line. It also offers options for attendee list visibility, an invite
 * message and private broadcast. The constructor starts a background UserListLoader to fill the
 * checkbox list while a wait cursor shows, then builds the layout. Radio changes show the user
 * list only for the selected-users choice and repack the owning dialog that initialize stores.
 * doOk copies the controls into fields, so the getters report the user's choices only after doOk
 * has run.
 */
package app.messenger.broadcast;

import com.uvc.AppContext;
import com.uvc.data.ModuleItemData;
import com.uvc.data.UserInfoData;
import com.uvc.ui.StyledCheckBox;
import com.uvc.ui.SearchPanel;
import com.uvc.ui.WarningLabel;
import com.uvc.gui.LabelStyle;
import com.uvc.widgets.StyledRadioButton;
import com.uvc.gui.list.CheckBoxList;
import com.uvc.gui.model.ListItem;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.module.PluggablePanelInterface.IconType;

import client.session.ClientSession;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

import resources.BundleLoader;

public class BroadcastRecipientsPanel extends SearchPanel implements PluggablePanelInterface, ItemListener {

    private ButtonGroup accessGroup;
    private JCheckBox attendeeListCheck;
    private JLabel instructionLabel;
    private JLabel privateInfoLabel;
    /**
     * Package visible so that UserListLoader can fill it from the background task's Swing update.
     */
    JList userList;
    private JPanel accessPanel;
    private JPanel privatePanel;
    private JPanel privateInner;
    private JCheckBox privateCheck;
    private JRadioButton allOnlineRadio;
    private JRadioButton selectedRadio;
    private JRadioButton chatLineRadio;
    private JCheckBox inviteCheck;
    private JScrollPane userScroll;
    private Dialog dialog;
    private ResourceBundle messages = BundleLoader.load("Resources/Messenger/LocaleInfo");
    /**
     * Set by doOk to "0" for all online users, to the chat line name for the chat line choice, or
     * to a comma-separated list of user codes.
     */
    private String recipients;
    /**
     * Set by doOk to 0 for all online users, 1 for selected users and 2 for the chat line;
     * isChatLineComponent relies on the value 2.
     */
    private int accessType;
    private boolean attendeeListVisible;
    private boolean privateBroadcast;
    private boolean inviteSent;
    private Component chatLineComponent;
    private String chatLineName;
    /**
     * Package visible because UserListLoader reads the messenger module through it.
     */
    AppContext application;

    public BroadcastRecipientsPanel(ClientSession session, String chatLineName, Component chatLineComponent, AppContext application) {
        // The wait cursor stays until UserListLoader's Swing update clears it once the list is
        // loaded.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        this.application = application;
        this.chatLineComponent = chatLineComponent;
        this.chatLineName = chatLineName;
        // The loader constructor only stores the panel reference; userList is read later, in the
        // loader's Swing update.
        application.getThreadPool().invokeInBackground(new UserListLoader(this));
        buildLayout();
        accessPanel.setBorder(new TitledBorder(messages.getString("Type")));
        privatePanel.setBorder(new TitledBorder(messages.getString("Access_Type_(Available_for_Gold/Corporate_editions)")));
        allOnlineRadio.addItemListener(this);
        selectedRadio.addItemListener(this);
        chatLineRadio.addItemListener(this);
        // Hidden at start because All my Online Users is preselected; itemStateChanged shows it
        // only for Selected Users.
        userScroll.setVisible(false);
        // Private broadcast stays disabled, as buildLayout leaves it, unless the user preference
        // data reports this subscription.
        if(this.application.getUserPreferenceData().isSubscribedUser("GOLD1", false, null, null)) {
            privateCheck.setEnabled(true);
        }
        // The chat line choice is enabled, and preselected over All my Online Users, only when a
        // chat line component was passed in. The listeners are already registered, so this
        // selection runs itemStateChanged, which keeps the user list hidden.
        if(chatLineComponent != null) {
            chatLineRadio.setEnabled(true);
            chatLineRadio.setSelected(true);
        }
    }

    public String getRecipients() {
        return recipients;
    }

    public boolean isAttendeeListVisible() {
        return attendeeListVisible;
    }

    public boolean isInviteSent() {
        return inviteSent;
    }

    public void setPrivateBroadcast(boolean isPrivateBroadcast) {
        privateBroadcast = isPrivateBroadcast;
    }

    public boolean isPrivateBroadcast() {
        return privateBroadcast;
    }

    public int getAccessType() {
        return accessType;
    }

    /**
     * True only when the last doOk chose the chat line and the given component is the same
     * instance, compared by reference, as the one passed to the constructor.
     */
    public boolean isChatLineComponent(Component component) {
        return accessType == 2 && chatLineComponent == component;
    }

    private void buildLayout() {
        accessGroup = new ButtonGroup();
        instructionLabel = new JLabel();
        accessPanel = new SearchPanel();
        allOnlineRadio = new StyledRadioButton();
        selectedRadio = new StyledRadioButton();
        chatLineRadio = new StyledRadioButton();
        userScroll = new JScrollPane();
        // Constructed as a CheckBoxList, since doOk and UserListLoader cast userList back to that
        // type.
        userList = new CheckBoxList(false);
        attendeeListCheck = new StyledCheckBox();
        inviteCheck = new StyledCheckBox();
        privatePanel = new SearchPanel();
        privateInner = new SearchPanel();
        privateCheck = new StyledCheckBox();
        privateInfoLabel = new WarningLabel(LabelStyle.INFO);
        // Grid rows from the top are 0 instruction, 1 type radios, 2 user list, 3 private panel, 5
        // attendee check and 6 invite check; nothing uses row 4, so row 5 sits directly below row
        // 3.
        setLayout(new GridBagLayout());
        // instruction label
        instructionLabel.setText(messages.getString("Select_the_users_that_will_be_able__to_receive_my_broadcast"));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        add(instructionLabel, gridBagConstraints);
        // users panel
        accessPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 5));
        // The three radios share one ButtonGroup, so selecting one deselects the others.
        accessGroup.add(allOnlineRadio);
        allOnlineRadio.setSelected(true);
        allOnlineRadio.setText(messages.getString("All_my_Online_Users"));
        accessPanel.add(allOnlineRadio);
        accessGroup.add(selectedRadio);
        selectedRadio.setText(messages.getString("Selected_Users"));
        accessPanel.add(selectedRadio);
        accessGroup.add(chatLineRadio);
        chatLineRadio.setText(messages.getString("Users_in_Chat_Line"));
        chatLineRadio.setEnabled(false);
        accessPanel.add(chatLineRadio);
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(5, 10, 0, 10);
        add(accessPanel, gridBagConstraints1);
        // List scroll
        userScroll.setPreferredSize(new Dimension(200, 200));
        userScroll.setViewportView(userList);
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 2;
        // This row and the private panel row both have vertical weight 1.0, so extra height is
        // split between them.
        gridBagConstraints2.fill = GridBagConstraints.BOTH;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.weighty = 1.0;
        gridBagConstraints2.insets = new Insets(10, 10, 0, 10);
        add(userScroll, gridBagConstraints2);
        // attendee check
        attendeeListCheck.setSelected(true);
        attendeeListCheck.setText(messages.getString("Allow_users_to_view_attendee_list"));
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 5;
        gridBagConstraints5.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints5.insets = new Insets(5, 10, 0, 10);
        add(attendeeListCheck, gridBagConstraints5);

        // invite check
        inviteCheck.setSelected(true);
        inviteCheck.setText(messages.getString("Send_invite_message_to_receive/view_my_broadcast"));
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 0;
        gridBagConstraints6.gridy = 6;
        gridBagConstraints6.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints6.insets = new Insets(5, 10, 10, 10);
        add(inviteCheck, gridBagConstraints6);
        // private panel
        privatePanel.setLayout(new BorderLayout());
        // private inner panel
        privateInner.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        privateInner.setLayout(new BorderLayout());
        // private check
        privateCheck.setText(messages.getString("Private_Broadcast"));
        privateCheck.setEnabled(false);
        privateInner.add(privateCheck, BorderLayout.NORTH);
        // private info label
        privateInfoLabel.setText(messages.getString("BroadcastWindowPrivateBoxInfo"));
        privateInner.add(privateInfoLabel, BorderLayout.SOUTH);
        privatePanel.add(privateInner, BorderLayout.CENTER);
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 0;
        gridBagConstraints7.gridy = 3;
        gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints7.weightx = 1.0;
        gridBagConstraints7.weighty = 1.0;
        gridBagConstraints7.insets = new Insets(5, 10, 0, 10);
        add(privatePanel, gridBagConstraints7);
    }

    @Override
    public JPanel getPanel() {
        return this;
    }

    public boolean isDefaultPanel() {
        return false;
    }

    public String getTitle() {
        return messages.getString("Users");
    }

    public boolean isModified(int point) {
        return false;
    }

    @Override
    public void itemStateChanged(ItemEvent itemEvent) {
        // Only selection events matter here: 1 is ItemEvent.SELECTED, so the deselection event
        // fired by the previously chosen radio is ignored.
        if(itemEvent.getStateChange() != 1) return;
        // The cast holds because the three radio buttons are the only components registered with
        // this listener.
        JRadioButton radioButton = (JRadioButton)itemEvent.getItem();
        userScroll.setVisible(radioButton == selectedRadio);
        // dialog stays null until initialize runs; after that the window is repacked so it grows
        // or shrinks as the list is shown or hidden.
        if(dialog != null)dialog.pack();
    }

    /**
     * Returns false when Selected Users is chosen but nothing is checked, with accessType already
     * set to 1 and recipients left unchanged. For example, three checked users with codes 12, 40
     * and 7 give recipients "12,40,7".
     */
    public boolean doOk(boolean isOK) {
        attendeeListVisible = attendeeListCheck.isSelected();
        inviteSent = inviteCheck.isSelected();
        privateBroadcast = privateCheck.isSelected();
        if(allOnlineRadio.isSelected()) {
            accessType = 0;
            recipients = "0";
        } else if(chatLineRadio.isSelected()) {
            accessType = 2;
            recipients = chatLineName;
        } else {
            accessType = 1;
            ListItem[] selectedItems = ((CheckBoxList)userList).getCheckedItems();
            if(selectedItems.length == 0) return false;
            // first suppresses the comma before the first code, so the codes are joined by single
            // commas with no trailing separator.
            boolean first = true;
            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < selectedItems.length; i++) {
                if(first == false)
                    builder.append(',');
                else first = false;
                builder.append(((UserInfoData)selectedItems[i].getValue()).getUserCode());
            }
            recipients = builder.toString();
        }
        return true;
    }

    @Override
    public void componentShown() {
    }

    public boolean componentClosing(boolean arg0) {
        return true;
    }

    @Override
    public void initialize(Window owner, Object obj) {
        // The owner must be a Dialog, or this cast throws ClassCastException; it is kept only for
        // repacking in itemStateChanged.
        dialog = (Dialog) owner;
    }

    public ImageIcon getIcon(IconType arg0) {
        return null;
    }

    @Override
    public void setItemData(ModuleItemData obj, Object obj1) {
    }
}
