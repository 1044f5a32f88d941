/*
 * Lets the user pick one of the controller's selected messages as a template and merge it with
 * chosen contacts. setItemData() supplies the contacts and the mode, componentShown() fills the
 * list once, and doOk() does the work. In one mode it builds a message addressed to each contact's
 * email and schedules it to send seven minutes after server time. In the other it builds the
 * message and prints it for the contacts. The rest supplies the fixed answers that
 * PluggablePanelInterface needs.
 */
package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.data.ContactInfoData;
import com.uvc.data.ContactInfoNodeData;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.ModuleItemData;
import com.uvc.mail.MessageContent;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.WindowInterface;
import com.uvc.ui.DialogUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class MailMergePanel extends com.uvc.ui.SearchPanel implements PluggablePanelInterface {

    private final AppContext session;

    private final MailboxController controller;

    /**
     * Template chosen at the last doOk() call.
     */
    private MessageData selectedMessage;

    /**
     * Set by setItemData(): true when the item type is 1, which makes doOk() print instead of
     * send.
     */
    private boolean multiRecipient = false;
    /**
     * Contacts from the last setItemData() call that passed a ContactInfoData array; other
     * parameter types leave the earlier value in place.
     */
    private ContactInfoData selectedContacts[];
    /**
     * Stops componentShown() from reloading the list, so the templates are those selected when the
     * panel was first shown.
     */
    private boolean loaded = false;


    /**
     * initComponents() runs first because the list header attaches to listScroll, which it
     * creates.
     */
    public MailMergePanel(AppContext _session, MailboxController _controller) {
        initComponents();
        session = _session;
        controller = _controller;

        com.uvc.ui.TitleHeader messageListModel = new com.uvc.ui.TitleHeader(false, null, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Templates"));
        messageListModel.attachTo(listScroll);

        messageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    }


    public void initialize(Window parent, Object data) {
    }

    public void componentShown() {
        if (loaded)
            return;
        loaded = true;
        java.util.List list = java.util.Arrays.asList(controller.getSelectedMessages());
        messageList.setListData(list.toArray());
    }


    /**
     * Only overwrites selectedContacts when given a ContactInfoData[], while the mode is updated
     * from data on every call.
     */
    public void setItemData(ModuleItemData data, Object selectedContactParameter) {
        if (selectedContactParameter instanceof ContactInfoData[]) {
            selectedContacts = (ContactInfoData[]) selectedContactParameter;
        }
        multiRecipient = data.getType() == 1;
    }


    /**
     * Returns false and keeps the dialog open when no template is chosen or no contact is usable,
     * and true after the message has been sent or printed.
     */
    public boolean doOk(boolean checkOnly) {
        selectedMessage = (MessageData) messageList.getSelectedValue();
        if (selectedMessage == null)
            return false;
        if (!multiRecipient) {
            ArrayList selectedRecipients = new ArrayList();
            if (selectedContacts != null) {
                // Each contact adds one recipient from its email detail; contacts with no such
                // detail are left out, e.g. 3 contacts of which one has no email give 2
                // recipients.
                for (int i = 0; i < selectedContacts.length; i++) {
                    ContactInfoNodeData en = session.getAddressBookModule().getContactItemDetail(
                            selectedContacts[i], ContactInfoNodeData.ContactInfoNodeType.EMAIL, 1);
                    if (en != null) {
                        selectedRecipients.add(new MessageRecipientData(
                                7, selectedContacts[i].getUserCode(),
                                selectedContacts[i].getCode(), en.getValue().toString()));
                    }
                }
            }
            // Checked after filtering, so a list made only of contacts without email is refused as
            // well.
            if (selectedRecipients.isEmpty()) {
                DialogUtils.showMessage(this,
                        LocaleUtils.getString("Resources/Contact/LocaleInfo", "You_must_select_at_least_one_contact_first..."),
                        LocaleUtils.getDefaultString("Warning"), JOptionPane.INFORMATION_MESSAGE, true);
                return false;
            }
            // Flags are updated and content cleared on the template before the message window is
            // built from it.
            controller.updateMessageFlags(selectedMessage, 0, false);
            controller.setMessageContent(selectedMessage, (MessageContent) null);
            WindowInterface window = controller.createMessageWindow(selectedRecipients, false, false);

            ((MessageDetailPanel) window.getDetailPanel()).buildMessage(selectedMessage, false, false, null, null, true);

            // The send time is server time plus 7 minutes, converted to local time in milliseconds
            // before being passed to sendMessage.
            Calendar now = session.getGlobalPool().getServerTime();
            now.add(Calendar.MINUTE, 7);
            ((MessageDetailPanel) window.getDetailPanel()).sendMessage(true, false, true,
                    session.getGlobalPool().convertServerTimeToLocalTime(now.getTime()).getTime(), false, true);

            String infoMessage = LocaleUtils.getString("Resources/Contact/LocaleInfo", "MailMergeResults");
            // "%1" in the localized result text becomes the recipient count, e.g. "2".
            infoMessage = StringUtils.replace(infoMessage, "%1", Integer.toString(selectedRecipients.size()));
            DialogUtils.showMessage(DialogUtils.getFrameForComponent(controller),
                    infoMessage, LocaleUtils.getDefaultString("Info"), JOptionPane.INFORMATION_MESSAGE, false);
        } else {
            // Only null is refused here; an empty array passes on to printing.
            if (selectedContacts == null) {
                DialogUtils.showMessage(this,
                        LocaleUtils.getString("Resources/Contact/LocaleInfo", "You_must_select_at_least_one_contact_first..."),
                        LocaleUtils.getDefaultString("Warning"), JOptionPane.INFORMATION_MESSAGE, true);
                return false;
            }
            controller.updateMessageFlags(selectedMessage, 0, false);
            controller.setMessageContent(selectedMessage, (MessageContent) null);
            // The print path opens the window with no recipients; the contacts go to
            // printMessage() instead.
            WindowInterface window = controller.createMessageWindow((List) null, false, false);
            ((MessageDetailPanel) window.getDetailPanel()).buildMessage(selectedMessage, false, false, null, null, true);
            ((MessageDetailPanel) window.getDetailPanel()).printMessage(selectedContacts);
        }
        return true;
    }

    private JPanel mainPanel;
    private JPanel buttonPanel;
    private JScrollPane listScroll;
    private JList messageList;

    /**
     * Single-selection template list in a 400x300 scroll pane in the centre, with an empty
     * left-aligned button row above it.
     */
    private void initComponents() {
        mainPanel = new JPanel();
        listScroll = new JScrollPane();
        messageList = new JList();
        buttonPanel = new JPanel();
        setLayout(new BorderLayout());

        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
        mainPanel.setLayout(new BorderLayout());

        listScroll.setPreferredSize(new Dimension(400, 300));
        listScroll.setViewportView(messageList);

        mainPanel.add(listScroll, BorderLayout.CENTER);

        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        mainPanel.add(buttonPanel, BorderLayout.NORTH);

        add(mainPanel, BorderLayout.CENTER);

    }

    /**
     * Fixed answers for PluggablePanelInterface: not the default panel, the panel itself as
     * content, no title or icon, closing always allowed, and never reported as modified.
     */
    public boolean isDefaultPanel() {
        return false;
    }

    public JPanel getPanel() {
        return this;
    }

    public String getTitle() {
        return "";
    }

    public ImageIcon getIcon(PluggablePanelInterface.IconType iconType) {
        return null;
    }

    public boolean componentClosing(boolean bf) {
        return true;
    }

    public boolean isModified(int modificationType) {
        return false;
    }


}
