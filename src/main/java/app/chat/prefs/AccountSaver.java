/*
 * After the vacation settings page is confirmed, this task runs in the background and saves every
 * account in the table that was marked as modified. For each such account it runs the shared
 * remote procedure with the account's fields. It then sends an encrypted notification to the
 * messenger module. The `changed` flag set in run is read later by runSwingUpdate, which asks for
 * a screen refresh only when at least one account was written.
 */
package app.chat.prefs;

import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.database.DatabaseUtils;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.gui.BackgroundTask;
import com.uvc.services.MessengerModuleInterface.MessageFlags;
import com.uvc.services.MessengerModuleInterface.MessageStatus;
import com.uvc.mail.MessageContent;
import crypto.cipher.MessageCipher;

import java.util.ArrayList;
import java.util.Locale;

class AccountSaver implements BackgroundTask {
    /**
     * Starts false; becomes true once any account has been written, and stays true for the rest of
     * this task.
     */
    boolean changed;
    final VacationResponderPanel panel;

    AccountSaver(final VacationResponderPanel vacationResponderPanel) {
        panel = vacationResponderPanel;
        changed = false;
    }

    public void run() {
        // One procedure object serves every modified account and is closed only once, after the
        // loop.
        final RemoteProcedureInterface rp = panel.application.getGlobalPool()
                .getRemoteProcedure("GV_UserEmailAccounts_730", 55, null);
        for (final MessageContent account : (ArrayList<MessageContent>) panel.accountsModel.accounts) {
            // An account is saved only if it is both in the model's current list and in
            // modifiedAccounts. A modified account that has since left the list is skipped, and an
            // account added to modifiedAccounts twice is still saved once.
            if (panel.modifiedAccounts.contains(account)) {
                rp.setParamValue(0, (short) 6);
                AccountSetupPanel.fillRemoteParams(rp, account);
                rp.executeSql(2);
                // Encrypted notification command sent to the messenger module for the updated account
                final StringBuilder buf = new StringBuilder(128);
                // The fields are separated by carriage returns: a fixed header, the account code,
                // a zero, the default locale, and the last-modified date in database format.
                buf.append("V1\r");
                buf.append(account.accountCode).append('\r');
                buf.append(0).append('\r');
                buf.append(Locale.getDefault().toString()).append('\r');
                buf.append(DatabaseUtils.getDbDateString(account.lastModified, true));
                final String remCmdStr = MessageCipher.encrypt(buf.toString(), account.ownerCode, 0, 4);
                panel.application.getMessengerModule().sendMessageCmd(
                        309374, 321,
                        MessageFlags.ENCRYPTEDREALTIMESERVER, MessageStatus.DEFAULT, "", remCmdStr, null, 0,
                        true);
                changed = true;
            }
        }
        rp.close();
        // Signalled only after the procedure is closed, so a waiter on saveWaitObj resumes once
        // every write has been issued.
        panel.saveWaitObj.signal();
    }

    public void runSwingUpdate() {
        if (changed) {
            panel.screenRefresher.refreshScreen(RefreshType.UPDATEPREF2, null);
        }
    }
}
