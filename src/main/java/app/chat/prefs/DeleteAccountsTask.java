/*
 * Saves the account table's edits to the server on a background thread, then updates the UI on the
 * Swing thread. run walks the table rows and sends each modified address row (type 5 or below)
 * through one remote procedure and each modified email row through another. New primary keys are
 * written back into the rows. It then sends a delete call for each row the model recorded as
 * removed, closes both procedures and signals the manager's save wait object. runSwingUpdate reads
 * the dirty and hadRows flags and the folder list that run filled in, and hands any queued
 * accounts to a FolderDeletionHandler through a yes/no dialog.
 */
package app.chat.prefs;

import com.uvc.mail.MessageContent;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.gui.BackgroundTask;
import com.uvc.ui.DialogUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.SystemUtils;
import crypto.cipher.MessageCipher;
import app.mail.ops.EmailAccountCache;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;

/**
 * Task to update the user's accounts.
 * <p/>
 * The work is done in a background thread that's used to make database calls.
 * The updates to the UI are done in the swing update method which runs in
 * the Swing thread.
 */
@SuppressWarnings("unchecked")
class DeleteAccountsTask implements BackgroundTask
{
    /**
     * Both flags start false, so if no row qualifies in run, runSwingUpdate does nothing.
     */
    DeleteAccountsTask(AccountSetupPanel manager)
    {
        this.manager = manager;
        dirty = false;
        hadRows = false;
    }

    @Override
    public void run()
    {
        // One procedure object serves address rows and is reused for both updates and deletions;
        // it is closed only at the end of run.
        RemoteProcedureInterface domainRpi = manager.globalPool.getRemoteProcedure(
                "GV_UVAddress_730", 10, null);
        RemoteProcedureInterface accountRpi = manager.globalPool.getRemoteProcedure(
                "GV_UserEmailAccounts_730", 55, null);
        // Rows are read by index through the table model, and the modified flag that setValueAt
        // sets picks which ones are sent.
        for (int i = 0; i < manager.accountTable.getRowCount(); i++)
        {
            DomainAccount domain = manager.tableModel.getRow(i);
            // See if the row was updated
            if (domain.modified && domain.accountType <= 5)
            {
                // hadRows is set for any modified address row, even one that turns out to need no
                // call, which makes runSwingUpdate refresh the whole session.
                boolean enabled = domain.enabled.booleanValue();
                hadRows = true;
                // A disabled type 0 row with no network id is skipped, since there is nothing
                // stored to change. Example: type 0, networkId 0, enabled false gives no call.
                if (enabled || domain.networkId != 0 || domain.accountType != 0)
                {
                    dirty = true;

                    // encrypt the domain passwords
                    String password = "";
                    // Type 0 rows send an empty password. Other types send the row's password,
                    // encrypted unless the platform is restricted or its version is below 142, in
                    // which case it is sent as is.
                    if (domain.accountType != 0)
                    {
                        if (SystemUtils.isRestrictedPlatform() || SystemUtils.getPlatformVersion()<142)
                            password = domain.encryptedPassword;
                        else
                            password = MessageCipher.encrypt(domain.encryptedPassword, manager.userId, 0, 2);
                    }

                    // Parameter 0 is 0 for a row with no network id and 1 otherwise; the deletion
                    // loop below sends 2.
                    domainRpi.setParamValue(0, (domain.networkId == 0) ? (short) 0
                            : (short) 1);
                    domainRpi.setParamValue(1, domain.networkId);

                    // set the address
                    if (domain.accountType == 0)
                        domainRpi.setParamValue(2, manager.moduleName + '@' + domain.address);
                    else
                        domainRpi.setParamValue(2, domain.displayName);

                    domainRpi.setParamValue(3, domain.accountId);
                    // Parameter 4 is the inverse of enabled: 0 when enabled, 1 when disabled.
                    domainRpi.setParamValue(4, (enabled) ? (short) 0 : (short) 1);
                    domainRpi.setParamValue(5, (short) domain.accountType);
                    domainRpi.setParamValue(6, password);
                    domainRpi.setParamValue(7, domain.serverAddress);
                    domainRpi.setParamValue(8, manager.userId);
                    domainRpi.setParamValue(9, (String) null);
                    // A zero accountId means the row was never stored, so the insert's returned
                    // key is kept in the row and the next save updates it instead of inserting
                    // again.
                    if (domain.accountId == 0)
                        domain.accountId = domainRpi.executeSqlWithPKey();
                    else
                        domainRpi.executeSql(2);
                }
            }
            else if (domain.modified)
            {
                // update an email account
                boolean enabled = domain.enabled.booleanValue();
                // get the other values before modifying them
                boolean defaultAccount = domain.defaultAccount.booleanValue();

                // Every modified email row counts as a change, with no extra check.
                dirty = true;
                MessageContent mc = domain.account;
                // Without a cached descriptor, one is built from the row with the type shifted
                // down by 10 (type 11 becomes 1) and parameter 0 set to 5. Otherwise parameter 0
                // is 0 for unstored accounts and 1 for stored ones.
                if (mc == null)
                {
                    // no account descriptor yet, so build one from the row
                    mc = new MessageContent(domain.accountId, manager.userId, domain.address,
                                            domain.accountType - 10, domain.options);
                    accountRpi.setParamValue(0, (short) 5);
                }
                else
                    accountRpi.setParamValue(0, (domain.accountId == 0) ? (short) 0
                            : (short) 1);

                // The two low option bits are rebuilt from the table, matching how DomainAccount
                // reads them: bit 1 means disabled and bit 2 means default. Example: options 0x07
                // on an enabled, non-default row becomes 0x04. The mask also clears any bits above
                // the low byte.
                mc.options &= 0xfc;
                if (!enabled)
                    mc.options |= 1;
                if (defaultAccount)
                    mc.options |= 2;

                // Parameter 0 is already set, and fillRemoteParams fills in the rest from the
                // descriptor.
                AccountSetupPanel.fillRemoteParams(accountRpi, mc);
                if (domain.accountId == 0)
                    domain.accountId = accountRpi.executeSqlWithPKey();
                else
                    accountRpi.executeSql(2);
            }
        }

        // process the deleted rows
        Iterator iter = manager.tableModel.getDeletedRows().iterator();
        // The deleted rows come from the model's list, which removeRow fills; the list is only
        // read here, never cleared.
        while (iter.hasNext())
        {
            DomainAccount domain = (DomainAccount) iter.next();
            // A stored address row is deleted with parameter 0 set to 2; only the network id and
            // user id carry values. Address rows with no network id were never stored and are
            // skipped.
            if (domain.networkId != 0 && domain.accountType <= 5)
            {
                dirty = true;
                // UVC address
                domainRpi.setParamValue(0, (short) 2);
                domainRpi.setParamValue(1, domain.networkId);
                domainRpi.setParamValue(2, (String) null);
                domainRpi.setParamValue(3, 0);
                domainRpi.setParamValue(4, (short) 0);
                domainRpi.setParamValue(5, (short) 0);
                domainRpi.setParamValue(6, (String) null);
                domainRpi.setParamValue(7, (String) null);
                domainRpi.setParamValue(8, manager.userId);
                domainRpi.setParamValue(9, (String) null);
                domainRpi.executeSql(2);
            }
            else if (domain.accountId != 0 && domain.accountType >= 10)
            {
                // delete an email account, but only if it was stored
                dirty = true;
                // The descriptor is taken from the row, or else looked up by account id, or else
                // rebuilt from the row's server address and shifted type.
                MessageContent mc = domain.account != null ? domain.account : manager.context.findAccountByCode(domain.accountId, false);
                if (mc == null)
                {
                    mc = new MessageContent(domain.accountId, manager.userId, domain.serverAddress,
                                            domain.accountType - 10, domain.options);
                }

                accountRpi.setParamValue(0, (short) 2);
                AccountSetupPanel.fillRemoteParams(accountRpi, mc);
                // An account joins the folder prompt only if the delete call returns 0 and it
                // supports folders.
                if (accountRpi.executeSql(2) == 0)
                {
                    // check if any folders need to be deleted
                    if (mc.hasFolderSupport())
                        foldersToDelete.add(mc);
                }
            }
        }

        // Both procedures are closed before the signal, so whatever waits on saveWaitObj resumes
        // only after every call is done.
        domainRpi.close();
        accountRpi.close();
        manager.saveWaitObj.signal();
    }

    @Override
    public void runSwingUpdate()
    {
        // If run sent no call, the cache, the screen and the prompt are all left alone.
        if (dirty)
        {
            // refresh the cached email accounts
            EmailAccountCache.markEmailAccountsDirty(manager.globalPool, manager.userId);

            // get the folders before refreshing the screen
            ArrayList folders = manager.context.getFolderNodes();

            // Address changes refresh the whole session; email-only changes refresh just the
            // screen. The handler below gets the folder list taken before this refresh.
            if (hadRows)
                manager.session.refresh();
            else
                manager.context.refreshScreen(RefreshScreenInterface.RefreshType.NORMAL, null);

            // The prompt appears only when at least one deleted account was queued, and the
            // handler runs with ACTION_DELETE_FOLDERS.
            if (!foldersToDelete.isEmpty())
            {
                DialogUtils.showOptionMessage(DialogUtils.getFrameForComponent(manager.context),
                                              LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                                                                     "IMAPAccountDeletedAskDeleteFolder"),
                                              LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"),
                                              JOptionPane.YES_NO_OPTION,
                                              JOptionPane.QUESTION_MESSAGE,
                                              FolderDeletionHandler.ACTION_DELETE_FOLDERS,
                                              new FolderDeletionHandler(manager,
                                                                                   foldersToDelete, folders), true);
            }
        }
    }

    /** True if anything in the table was modified. */
    boolean dirty;

    /** True if an address row was modified. */
    boolean hadRows;

    /** Accounts whose IMAP folders may be deleted. */
    ArrayList foldersToDelete = new ArrayList(1);

    /**
     * The shared panel that supplies the pool, the user id, the table model and the context.
     */
    final AccountSetupPanel manager;
};
