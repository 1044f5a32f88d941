/*
 * Shows a dialog that lists online contacts who are not already in the chat and whose accounts are
 * connected, then adds the ones the user selects as invitees of the chat line. The constructor
 * builds the widgets, styles them and fills the list through populateUsers. populateUsers also
 * stores the current chat participants in owners. When confirm runs, addSelectedUsers reads that
 * array to decide whether a lone selection is the chat target itself, adds the other selections
 * and closes the dialog.
 */
package app.chat;

import app.contacts.AccessService;
import app.contacts.ContactNode;

import com.uvc.AppContext;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.gui.BaseDialog;
import com.uvc.ui.TitleHeader;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.buttons.DialogButtonPanel;
import com.uvc.gui.model.ListItem;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JList;

class AddUserDialog extends BaseDialog
{
    private final AppContext session;
    private final AccessService chatContext;
    private final ChatLinePanel chatClient;

    private ContactNode[] groups;
    /**
     * Current chat participants as captured by populateUsers; addSelectedUsers reads it, so
     * populateUsers must have run first, which the constructor guarantees.
     */
    private BubbleStyle[] owners;
    private final Frame parent;

    AddUserDialog(
            java.awt.Frame parent,
            boolean modal,
            AccessService chatContext,
            ChatLinePanel chatClient, AppContext session)
    {
        super(parent, modal);
        // initComponents must come first because it creates scrollPane, which is styled below; the
        // fields must be assigned before populateUsers, which reads chatClient, chatContext and
        // session.
        initComponents();
        this.parent = parent;
        this.session = session;
        this.chatContext = chatContext;
        this.chatClient = chatClient;

        /* frame the content */
        com.uvc.style.ScrollPaneStyler.apply(scrollPane, true, false, true, false, null, 160);

        /* set the title */
        setTitle(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ChatLineAddUserDialog.Form.title"));

        /* add a hint */
        TitleHeader intro = new TitleHeader(false, null,
                LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Select_users_you_want_added_to_this_conversation"));
        intro.attachTo(scrollPane);

        /* populate */
        populateUsers();
    }

    private void populateUsers()
    {
        /* get the owners */
        this.owners = chatClient.getLines();

        /* get the contacts list */
        groups = chatContext.getOnlineContacts();
        // When no contact list comes back, the list stays empty, but the dialog still gets its
        // size, buttons and packing below.
        if (groups != null)
        {
            ArrayList cells = new ArrayList();

            for (ContactNode member : groups)
            {
                /* find the contact in the owners */
                boolean exists = false;

                // A contact counts as present when any participant matches it: by user id if that
                // participant's id is nonzero, otherwise by display name, so a participant with id
                // 0 hides every contact sharing its display name, whatever that contact's id.
                for (BubbleStyle owner : owners)
                {
                    if (owner.owner.getUserId() != 0)
                        exists = owner.owner.getUserId() == member.getUserId();
                    else
                        exists = owner.owner.getDisplayName().equals(member.getDisplayName());

                    if (exists)
                        break;
                }

                /* skip this contact if it's already in the chat */
                if (exists)
                    continue;

                /* skip this contact if its account is disconnected */
                if (!member.getAccount().isConnected())
                    continue;

                /* create the row */
                final ListItem row = new ListItem(member.toString(), member);

                /* set the icon */
                Icon icon = member.loadIcon(chatContext.getRecipientList(false), session.getGlobalPool().getUserIDCode(), true, () ->
                {
                    // Runs when the asynchronous icon load finishes and swaps in the icon the
                    // contact has cached.
                    row.setIcon(member.getCachedIcon());
                });
                // If loadIcon returns no icon, the recipient list's default avatar is shown until
                // the callback above replaces it.
                if (icon == null)
                    icon = chatContext.getRecipientList(false).getDefaultAvatar();
                row.setIcon(icon);
                cells.add(row);
            }

            /* set the user list */
            ((com.uvc.ui.controls.CellList) userList).setItems(cells);
            SwingPluggableExtensions.installExtensions(userList);
        }

        /* set the preferred size */
        scrollPane.setPreferredSize(PopupMenuUtils.isLargeDisplay() ? new Dimension(700, 600) : new Dimension(500, 400));

        /* prepare the buttons */
        getContentPane().add(new DialogButtonPanel(this, false), BorderLayout.SOUTH);

        /* pack */
        PopupMenuUtils.packWindow(this, true, true);
    }

    private void initComponents()
    {
        listPanel = new javax.swing.JPanel();
        scrollPane = new javax.swing.JScrollPane();
        userList = new com.uvc.ui.controls.CellList(false);

        listPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 0, 10, 0));
        listPanel.setLayout(new java.awt.BorderLayout());

        scrollPane.setViewportView(userList);

        listPanel.add(scrollPane, java.awt.BorderLayout.CENTER);

        getContentPane().add(listPanel, java.awt.BorderLayout.CENTER);
    }

    /** The OK button (DialogButtonPanel) adds the selected users; none selected keeps the dialog open. */
    @Override
    public boolean confirm()
    {
        return addSelectedUsers();
    }

    /**
     * Adds each selected contact as an invitee, then closes the dialog and returns true. A contact
     * is skipped only when the chat has no participants, it is the only selection, and its nonzero
     * user id equals the chat target's id.
     */
    public boolean addSelectedUsers()
    {
        /* check the list selection and bail if no items are selected */
        int[] selection = userList.getSelectedIndices();
        if (selection.length == 0)
            return false;

        /* add the selected users */
        for (int i = 0; i < selection.length; i++)
        {
            // Model elements are the ListItem rows built in populateUsers, and their values are
            // ContactNode instances.
            ListItem item = (ListItem) userList.getModel().getElementAt(selection[i]);

            /* determine if the user is the owner */
            boolean isOwner = false;
            ContactNode user = (ContactNode) item.getValue();

            /* skip the owner */
            if (owners.length == 0 && selection.length == 1 && user.getUserId() != 0
                    && user.getUserId() == chatClient.getChatTarget().getUserId())
                isOwner = true;

            /* add the invitee */
            if (!isOwner)
                chatClient.addInvitee(user);
        }

        closeDialog();
        return true;
    }

    private javax.swing.JScrollPane scrollPane;
    private javax.swing.JPanel listPanel;
    private JList userList;
}
