/*
 * Shows a send/receive summary: a list of accounts on the left, each with an icon for its overall
 * transfer state, and the status messages of the selected account on the right. Static methods
 * called from transfer code record progress and messages into shared AccountGroup and
 * FolderTransfer objects, under groupsLock and the per-list locks, and then ask the single panel
 * instance to redraw. run does the redraw on the event thread, computeState rolls folder flags up
 * into one TransferState per account, and showMessages writes the chosen account's text. While the
 * panel is hidden, updates only set refreshPending, and the redraw waits for componentShown.
 */
package app.messenger;

import com.uvc.data.GroupFolderData;
import com.uvc.mail.MessageContent;
import com.uvc.style.Borders;
import com.uvc.ui.AppDialog;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.gui.PrintableEditor;
import com.uvc.ui.ScrollPanel;
import com.uvc.ui.ScrollTitle;
import com.uvc.ui.SelectionList;
import com.uvc.ui.SplitPanel;
import com.uvc.ui.DialogUtils;
import com.uvc.ui.list.IconListCellRenderer;
import com.uvc.ui.list.IconListItem;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Document;

public class SendRecvSummaryPanel extends JPanel implements ActionListener, ComponentListener, Runnable, ListSelectionListener
{
    /**
     * The one panel used by all static methods; the constructor is private, so createDialog always
     * embeds this same instance.
     */
    private final static SendRecvSummaryPanel instance = new SendRecvSummaryPanel();
    /**
     * Account groups in the same order as rows and the list entries; setAccounts and clearGroups
     * replace the whole array rather than editing it in place.
     */
    private static AccountGroup[] groups = new AccountGroup[0];
    /**
     * Guards reading and replacing groups; the folder lists and message lists have their own
     * locks.
     */
    private final static Object groupsLock = new Object();
    private final Icon successIcon;
    private final Icon refreshIcon;
    private final Icon warningIcon;
    private final Icon emptyIcon;
    /**
     * List rows, one per account; run updates their icons in place and then hands the same array
     * back to the list.
     */
    private IconListItem[] rows = new IconListItem[0];
    /**
     * Set while code replaces the list data, so valueChanged ignores the selection events this
     * causes and does not start another run.
     */
    private boolean updatingList = false;
    private final JButton closeButton;
    /**
     * Starts true, so the first componentShown always redraws; it is set again when an update
     * arrives while the panel is not showing.
     */
    private boolean refreshPending = true;
    /**
     * The action button currently held down, set and cleared by HoverActionButton; while it points
     * at the shown group, showMessages leaves the text unchanged.
     */
    HoverActionButton hoverButton = null;

    private JList groupList;
    private JScrollPane scroll;
    private JPanel jPanel1;
    private JSplitPane jSplitPane1;
    private JTextPane jEditorPane1;
    private JScrollPane jScrollPane1;


    private SendRecvSummaryPanel()
    {
        // Builds the components first, because the borders, titles and listeners below need
        // scroll, jScrollPane1 and groupList to exist.
        buildLayout();
        this.successIcon = new ImageIcon(this.getClass().getResource("/Icons/TaskCheck.gif"));
        this.warningIcon = new ImageIcon(this.getClass().getResource("/Icons/Warn16.gif"));
        this.emptyIcon = new ImageIcon(this.getClass().getResource("/Icons/empty16.gif"));
        this.refreshIcon = new ImageIcon(this.getClass().getResource("/Icons/refresh.gif"));
        Borders.applyTo(this.scroll, true, false, true, false, null, 480);
        Borders.applyTo(this.jScrollPane1, true, false, true, false, null, 480);
        new ScrollTitle(false, null, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Select_email_account")).installOn(this.scroll);
        new ScrollTitle(false, null, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Status_Messages")).installOn(this.jScrollPane1);
        this.groupList.getSelectionModel().addListSelectionListener(this);
        this.groupList.setCellRenderer(new IconListCellRenderer());
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(4, 10, 10));
        this.closeButton = new JButton();
        this.closeButton.setText(LocaleUtils.getString("Resources/LocaleInfo", "Close"));
        // actionPerformed matches on this command to close the dialog.
        this.closeButton.setActionCommand("CancelAction");
        this.closeButton.addActionListener(this);
        panel.add(this.closeButton);
        this.add(panel, "South");
        // Large displays get a bigger panel and move the divider from 210 to 300 pixels; smaller
        // ones keep the divider set in buildLayout.
        if(PopupMenuUtils.isLargeDisplay())
        {
            this.setPreferredSize(new Dimension(900, 450));
            this.jSplitPane1.setDividerLocation(300);
        }else
        {
            this.setPreferredSize(new Dimension(620, 350));
        }
    }

    public static SendRecvSummaryPanel getInstance()
    {
        return instance;
    }

    /**
     * Puts the shared panel in the centre of a new dialog and registers the panel for the dialog's
     * component events, which is how componentShown runs a pending refresh when the dialog
     * appears.
     */
    public static AppDialog createDialog(Frame parent)
    {
        AppDialog adialog = new AppDialog(parent, false);
        adialog.setTitle(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Send/Recv_Summary"));
        adialog.getContentPane().setLayout(new BorderLayout());
        adialog.getContentPane().add(instance, "Center");
        adialog.setCloseOnEscape(true);
        adialog.setDefaultCloseOperation(1);
        PopupMenuUtils.setupDialog(adialog, true, true);
        adialog.addComponentListener(instance);
        return adialog;
    }

    /**
     * Drops all accounts and their transfers and empties the list; updatingList keeps the emptied
     * selection from triggering a redraw.
     */
    public static void clearGroups()
    {
        groups = new AccountGroup[0];
        instance.rows = new IconListItem[0];
        instance.updatingList = true;
        instance.groupList.setListData(instance.rows);
        instance.updatingList = false;
    }

    /**
     * Rebuilds groups in the order of accounts. For each account equal to one already known, the
     * existing group is reused, keeping its folders and messages, and the new account object is
     * stored in it. Rows are rebuilt with the empty icon. The first account is selected when there
     * is one, and because updatingList is false here, that selection starts a redraw through
     * valueChanged.
     */
    public static void setAccounts(MessageContent[] accounts)
    {
        synchronized(groupsLock)
        {
            AccountGroup[] newGroups = new AccountGroup[accounts.length];
            for(int i = 0; i < newGroups.length; i++)
            {
                // findGroup searches the old array here, since groups is only replaced after the
                // loop; taking groupsLock again inside it works because Java monitors are
                // reentrant.
                AccountGroup group = findGroup(accounts[i]);
                if(group == null)
                    newGroups[i] = new AccountGroup(accounts[i]);
                else
                {
                    newGroups[i] = group;
                    group.account = accounts[i];
                }
            }

            groups = newGroups;
        }
        // Icons start empty; the next run sets them from computeState.
        instance.rows = new IconListItem[accounts.length];
        for(int i = 0; i < instance.rows.length; i++)
            instance.rows[i] = new IconListItem(instance.emptyIcon, accounts[i]);

        instance.groupList.setListData(instance.rows);
        if(accounts.length > 0)
            instance.groupList.setSelectedIndex(0);
    }

    /**
     * Selects the row with the account's index in groups, which equals its list row because both
     * are built from the same accounts array; an unknown account selects nothing, and account must
     * not be null.
     */
    public static void selectAccount(MessageContent account)
    {
        synchronized(groupsLock)
        {
            for(int i = 0; i < groups.length; i++)
                if(account.equals(groups[i].account))
                {
                    instance.groupList.setSelectedIndex(i);
                    return;
                }

        }
    }

    /**
     * With a null account, every group's folders are cleared; otherwise only the matching folder
     * is removed from that account's group. The panel then redraws now or, if hidden, when it is
     * next shown.
     */
    public static void removeFolder(MessageContent account, GroupFolderData folder)
    {
        synchronized(groupsLock)
        {
            AccountGroup arr_group[] = groups;

            for (AccountGroup group : arr_group) {

                if (account == null) {
                    synchronized (group.folders) {
                        group.folders.clear();
                    }
                } else if (account.equals(group.account)) {
                    group.removeFolder(folder);
                }
            }
        }
        if(instance.isShowing())
            instance.run();
        else
            instance.refreshPending = true;
    }

    /**
     * Linear search by equals over groups that returns null for an unknown account; account must
     * not be null, since equals is called on it.
     */
    private static AccountGroup findGroup(MessageContent account)
    {
        synchronized(groupsLock)
        {
            for(int i = 0; i < groups.length; i++)
                if(account.equals(groups[i].account))
                    return groups[i];

        }
        return null;
    }

    @Override
    public void componentShown(ComponentEvent e)
    {
        // Redraws only if an update came in while the panel was hidden.
        if(this.refreshPending)
        {
            this.refreshPending = false;
            run();
        }
    }

    @Override
    public void componentMoved(ComponentEvent componentevent)
    {
    }

    @Override
    public void componentResized(ComponentEvent componentevent)
    {
    }

    @Override
    public void componentHidden(ComponentEvent componentevent)
    {
    }

    /**
     * Records done, total and the action to offer for one folder, creating the folder entry on
     * first use; updates for accounts not passed to setAccounts are dropped.
     */
    public static void setProgress(MessageContent account, GroupFolderData group, int done, int total, Action action)
    {
        AccountGroup g = findGroup(account);
        if(g == null)
            return;
        FolderTransfer folder = g.getOrCreateFolder(group);
        folder.total = total;
        folder.done = done;
        folder.action = action;
        if(instance.isShowing())
            instance.run();
        else
            instance.refreshPending = true;
    }

    /**
     * Appends one status message to the folder's list under that list's lock. recv separates
     * receiving from sending, and fail and skipped become the message's error and warning flags,
     * which computeState reads; unknown accounts are ignored.
     */
    public static void addMessage(MessageContent account, GroupFolderData group, String message, Component component, boolean recv, boolean fail, boolean skipped)
    {
        AccountGroup g = findGroup(account);
        if(g == null)
        {
            return;
        } else
        {
            FolderTransfer folder = g.getOrCreateFolder(group);
            synchronized(folder.messages)
            {
                folder.messages.add(new StatusMessage(message, component, recv, fail, skipped));
            }
            if(instance.isShowing())
                instance.run();
            else
                instance.refreshPending = true;
            return;
        }
    }

    @Override
    public void run()
    {
        // Calls from transfer threads are handed to the event thread, because the list and the
        // text pane are Swing components; the method then runs again there.
        if(!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(this);
            return;
        }
        // With no selection, the text is cleared and the icons are left as they are.
        if(this.groupList.getSelectedIndex() < 0)
        {
            this.jEditorPane1.setText("");
            return;
        }
        // Each row's icon follows its account's rolled-up state; NORMAL, or any other value, shows
        // the empty icon.
        for(int i = 0; i < this.groupList.getModel().getSize(); i++)
        {
            IconListItem row = (IconListItem)this.groupList.getModel().getElementAt(i);
            AccountGroup group = findGroup((MessageContent)row.getValue());
            if(group != null)
            {
                TransferState state = computeState(group);
                if(state == TransferState.SUCCESS)
                    row.setIcon(this.successIcon);
                else if(state == TransferState.WARNING)
                    row.setIcon(this.warningIcon);
                else if(state == TransferState.INPROGRESS)
                    row.setIcon(this.refreshIcon);
                else
                    row.setIcon(this.emptyIcon);
            }
        }

        // Setting the same rows again makes the list show the changed icons but drops the
        // selection, so the selection is restored by index while updatingList stops the resulting
        // events from re-entering run.
        this.updatingList = true;
        int selected = this.groupList.getSelectedIndex();
        this.groupList.setListData(this.rows);
        IconListItem selectedRow = null;
        // The index check covers rows having been replaced by a shorter array.
        if(selected != -1 && selected < this.rows.length)
        {
            this.groupList.setSelectedIndex(selected);
            selectedRow = (IconListItem)this.groupList.getModel().getElementAt(selected);
        }
        this.updatingList = false;
        if(selectedRow == null)
            return;
        AccountGroup group = findGroup((MessageContent)selectedRow.getValue());
        if(group != null)
            showMessages(group);
    }

    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        // Only settled selection changes that run itself did not cause lead to a redraw.
        if(!this.updatingList && !e.getValueIsAdjusting())
        {
            run();
            return;
        } else
        {
            return;
        }
    }

    /**
     * Recomputes each folder's flags and state from its messages, then folds them into one account
     * state in folder order. A folder with failures is WARNING, one still sending or receiving
     * without skips is INPROGRESS, other folders with messages are SUCCESS, and empty ones are
     * NORMAL. In the fold, INPROGRESS overrides anything, WARNING overrides all but INPROGRESS,
     * and SUCCESS only replaces NORMAL.
     */
    private TransferState computeState(AccountGroup group)
    {
        TransferState outbox = TransferState.NORMAL;
        synchronized(group.folders)
        {
            // i counts folders from 0 so the test against size - 3 can pick out the last three.
            // For example, with four folders where only the first has a sent message flagged both
            // failed and skipped, index 0 is below 1 and that folder is not active, so its WARNING
            // is ignored and the account shows SUCCESS.
            int i = -1;
            for(Iterator iterator = group.folders.iterator(); iterator.hasNext();)
            {
                i++;
                FolderTransfer folder = (FolderTransfer)iterator.next();
                // Flags are reset before each scan, so they reflect only the messages present now.
                folder.hasSkippedMessages = false;
                folder.hasFailedMessages = false;
                folder.hasReceiveSkipped = false;
                folder.hasReceiveFailures = false;
                folder.hasSent = false;
                folder.hasReceived = false;
                boolean empty;
                synchronized(folder.messages)
                {
                    empty = folder.messages.isEmpty();
                    for(Iterator iterator1 = folder.messages.iterator(); iterator1.hasNext();)
                    {
                        StatusMessage message = (StatusMessage)iterator1.next();
                        if(message.received)
                        {
                            folder.hasReceived = true;
                            if(message.error)
                                folder.hasReceiveFailures = true;
                            if(message.warning)
                                folder.hasReceiveSkipped = true;
                        } else
                        {
                            folder.hasSent = true;
                            if(message.error)
                                folder.hasFailedMessages = true;
                            if(message.warning)
                                folder.hasSkippedMessages = true;
                        }
                    }

                    // A folder with a skipped sent message loses its action, so showMessages
                    // offers no button for it.
                    if(folder.hasSkippedMessages)
                        folder.action = null;
                }
                // newState starts as the current account state, so a folder that does not outrank
                // that state leaves it unchanged.
                TransferState newState = outbox;
                if(empty)
                    folder.state = TransferState.NORMAL;
                else
                if(folder.hasFailedMessages || folder.hasReceiveFailures)
                {
                    folder.state = TransferState.WARNING;
                    if(outbox != TransferState.INPROGRESS)
                        newState = TransferState.WARNING;
                } else
                if(folder.isSending() || folder.isReceiving())
                {
                    folder.state = TransferState.INPROGRESS;
                    newState = TransferState.INPROGRESS;
                } else
                {
                    folder.state = TransferState.SUCCESS;
                    if(outbox == TransferState.NORMAL)
                        newState = TransferState.SUCCESS;
                }
                // only active folders and the last three folders count for the account state
                if(folder.isSending() || folder.isReceiving() || i >= group.folders.size() - 3)
                    outbox = newState;
            }

        }
        return outbox;
    }

    /**
     * Rewrites the text pane with the messages of folders that are sending or receiving and of the
     * last three folders, in folder order. Each sending folder is followed by a progress line and,
     * when it has an action, a button for that action.
     */
    private void showMessages(AccountGroup group)
    {
        // leave the text untouched while an action button of this group is being pressed
        if (hoverButton != null && ((HoverActionButton)hoverButton).isForGroup(group)) return;

        Document doc = this.jEditorPane1.getDocument();
        try
        {
            // Clearing the document also removes any components inserted earlier, including a
            // previous action button.
            doc.remove(0, doc.getLength());
            synchronized(group.folders)
            {
                int i = -1;
                for(Iterator iterator = group.folders.iterator(); iterator.hasNext();)
                {
                    i++;
                    FolderTransfer folder = (FolderTransfer)iterator.next();
                    // This is the same filter computeState uses for the account state, so the text
                    // shows the folders that decide the icon.
                    if(!folder.isSending() && !folder.isReceiving() && i < group.folders.size() - 3)
                        continue;
                    synchronized(folder.messages)
                    {
                        for(Iterator messages = folder.messages.iterator(); messages.hasNext();)
                        {
                            StatusMessage msg = (StatusMessage)messages.next();
                            doc.insertString(doc.getLength(), msg.text + '\n', null);
                            if(msg.component != null)
                            {
                                // Each inserted component is followed by a blank line, so the next
                                // message starts below it.
                                this.jEditorPane1.insertComponent(msg.component);
                                doc.insertString(doc.getLength(), "\n\n", null);
                            }
                            if(!msg.received && msg.warning && folder.hasFailedMessages)
                                doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Failed_to_receive_from:") + ' ' + group.account.toString() + "\n\n", null);
                        }

                        if(folder.isSending())
                        {
                            // With total 0 only an ellipsis is shown; otherwise, for example with
                            // done 3 and total 10, the line ends in 3/10.
                            if(folder.total == 0)
                                doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Processing:") + " ...\n\n", null);
                            else
                                doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Processing:") + ' ' + Integer.toString(folder.done) + '/' + Integer.toString(folder.total) + "\n\n", null);
                            if(folder.action != null)
                            {
                                // A new button is made on each redraw and tied to this group, so
                                // pressing it holds off the next redraw of this group's text.
                                HoverActionButton button = new HoverActionButton(SendRecvSummaryPanel.this, folder.action,group);
                                jEditorPane1.insertComponent(button);
                                doc.insertString(doc.getLength(), "\n", null);
                            }
                        }
                    }
                }
            }
        }
        catch(Throwable t)
        {
            // Errors while building the text, such as BadLocationException from the document, are
            // logged here instead of leaving run.
            UVCLogger.log(t, null, true);
        }
    }

    /**
     * Places the account list in the left pane and the read-only status text in the right pane of
     * a split pane that fills the centre; the constructor adds the close button strip to the south
     * afterwards.
     */
    private void buildLayout()
    {
        this.jSplitPane1 = new SplitPanel(3, false);
        this.scroll = new ScrollPanel();
        this.groupList = new SelectionList();
        this.jPanel1 = new JPanel();
        this.jScrollPane1 = new ScrollPanel();
        this.jEditorPane1 = new PrintableEditor();

        this.setLayout(new BorderLayout());

        this.jSplitPane1.setDividerLocation(210);
        this.jSplitPane1.setContinuousLayout(true);
        this.scroll.setHorizontalScrollBarPolicy(31);
        this.scroll.setViewportView(this.groupList);
        this.jSplitPane1.setLeftComponent(this.scroll);

        this.jPanel1.setLayout(new BorderLayout());
        this.jEditorPane1.setEditable(false);
        this.jScrollPane1.setViewportView(this.jEditorPane1);
        this.jPanel1.add(this.jScrollPane1, "Center");
        this.jSplitPane1.setRightComponent(this.jPanel1);
        this.add(this.jSplitPane1, "Center");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if(e.getActionCommand() == "CancelAction")
            close();
    }

    /**
     * Hides the window that holds the panel, and only when that window is a JDialog.
     */
    public void close()
    {
        Window window = DialogUtils.getWindow(this);
        if(window instanceof JDialog)
            window.setVisible(false);
    }
}
