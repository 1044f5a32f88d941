/*
 * Lets the user pick address book contacts and send them to a chat. Confirming the dialog calls
 * sendInvitation, which records one invitation per chosen contact through the GV_Invitation_710
 * stored procedure. It then sends a single chat message listing all chosen codes and reports
 * success or a network failure in a message box. The dialog closes only when the send succeeds.
 * The contacts array loaded in the constructor is indexed by list positions.
 */
package app.messenger.invite;

import util.ListItemConverter;

import com.uvc.AppContext;
import com.uvc.data.ContactInfoData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.gui.MessageBox;
import com.uvc.gui.BaseDialog;
import com.uvc.gui.list.CheckBoxList;
import com.uvc.ui.buttons.DialogButtonPanel;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.MessengerModuleInterface.MessageFlags;
import com.uvc.services.MessengerModuleInterface.MessageStatus;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import resources.BundleLoader;

public class SendAddressBookDialog extends BaseDialog {

    private final AppContext application;
    private final GlobalPoolInterface globalPool;
    private final ContactInfoData[] contacts;
    private final Frame frame;
    private final ResourceBundle messages = BundleLoader.load("Resources/Messenger/LocaleInfo");
    private final int chatId;
    private JLabel headerLabel;
    private JList contactList;
    private JPanel contentPanel;
    private JScrollPane listScroll;

    public SendAddressBookDialog(Frame frame, boolean modal, AppContext application, int chatId) {
        super(frame, modal);
        // buildLayout runs before the final fields are assigned because it only creates
        // components; contactList must exist before the list data is set below.
        buildLayout();
        this.chatId = chatId;
        this.application = application;
        this.frame = frame;
        globalPool = application.getGlobalPool();
        contacts = application.getAddressBookModule().getContacts(globalPool.getUserIDCode(), -1, false);
        ((CheckBoxList) contactList).setListData(ListItemConverter.toListItems(contacts));
        SwingPluggableExtensions.install(contactList);
        getContentPane().add(new DialogButtonPanel(this, false), BorderLayout.SOUTH);
        PopupMenuUtils.install(this, true, true);
    }

    private void buildLayout() {
        contentPanel = new JPanel();
        headerLabel = new JLabel();
        listScroll = new JScrollPane();
        contactList = new CheckBoxList(false);

        setTitle(messages.getString("SendAddressBookDialog.Form.title"));
        // content panel
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPanel.setLayout(new BorderLayout());
        // header label
        headerLabel.setText(messages.getString("Select_Address_Book_Contacts_to_Send"));
        contentPanel.add(headerLabel, BorderLayout.NORTH);
        // list scroll
        listScroll.setPreferredSize(new Dimension(400,300));
        listScroll.setViewportView(contactList);
        contentPanel.add(listScroll, BorderLayout.CENTER);

        getContentPane().add(contentPanel, BorderLayout.CENTER);
    }

    @Override
    public boolean confirm() {
        return sendInvitation();
    }

    /**
     * Returns false without calling the server when nothing is selected or when more than 100
     * contacts are; only the second case shows a warning.
     */
    public boolean sendInvitation() {
        int[] selectedIndices = contactList.getSelectedIndices();
        if(selectedIndices.length == 0)return false;
        if(selectedIndices.length > 100) {
            MessageBox.show(frame, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "SendContactsTooMany"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 1, true);
            return false;
        }
        // Parameters 0 to 10, except 2, are fixed for every row. Parameter 2 is set per contact
        // inside the loop, and the procedure runs once per contact before it is closed.
        RemoteProcedureInterface remoteProcedureInterface = application.getGlobalPool().getRemoteProcedure("GV_Invitation_710", 11, null);
        remoteProcedureInterface.setParamValue(0, (short)0);
        remoteProcedureInterface.setParamValue(1, (short)0);
        remoteProcedureInterface.setParamValue(3, (short)1);
        remoteProcedureInterface.setParamValue(4, chatId);
        remoteProcedureInterface.setParamValue(5, (String) null);
        remoteProcedureInterface.setParamValue(6, (short)100);
        remoteProcedureInterface.setParamValue(7, Calendar.getInstance().getTime(), false);
        remoteProcedureInterface.setParamValue(8, (short)0);
        remoteProcedureInterface.setParamValue(9, 0);
        remoteProcedureInterface.setParamValue(10, (short)0);
        boolean first = true;
        // The message body starts with the header "V2.00 0" and a newline, followed by the codes
        // separated by commas; for codes A1 and B2 it becomes "V2.00 0\nA1,B2".
        StringBuilder builder = new StringBuilder("V2.00 ");
        builder.append(0);
        builder.append('\n');
        for(int i = 0; i < selectedIndices.length; i++) {
            if(first == false) builder.append( ',');
            else first = false;
            // This indexing requires the list items to be in the same order as the contacts array
            // the list was filled from.
            builder.append(contacts[selectedIndices[i]].getCode());

            remoteProcedureInterface.setParamValue(2, contacts[selectedIndices[i]].getCode());
            // execute stored procedure
            remoteProcedureInterface.executeSql(2);
        }
        // The procedure handle is closed before the chat message is sent, so a failed send still
        // leaves the invitation rows already executed.
        remoteProcedureInterface.close();
        // If the send fails, an error box is shown and false is returned, leaving the dialog open.
        if(!application.getMessengerModule().sendMessageCmd(chatId, 100, MessageFlags.SAVEMESSAGE, MessageStatus.DEFAULT, "", builder.toString(), null, 0, true)) {
            MessageBox.show(this, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Command_Failed(Network_Error)"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 1, true);
            return false;
        }
        MessageBox.show(this.frame, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Request_Message_To_Add_Address_Book_Contact_Has_Been_Sent"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 1, false);
        // Every false return above leaves the dialog open.
        closeDialog();
        return true;
    }
}
