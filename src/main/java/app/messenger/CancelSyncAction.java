/*
 * Cancel button for a running sync. It disables itself and cancels the session. If the session had
 * started an interactive sync, which sets sharedComputer, it also sends the server an encrypted
 * request. That request is a carriage-return separated text message sent through the messenger
 * module.
 */
package app.messenger;

import com.uvc.database.DatabaseUtils;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.ui.ActionFactory;

import crypto.cipher.MessageCipher;

import java.awt.event.ActionEvent;
import java.util.Locale;

class CancelSyncAction extends ActionFactory
{
  final MessageSyncTask session;

  CancelSyncAction(MessageSyncTask session)
  {
    super("Resources/MainPackage/LocaleInfo", "Cancel", null, null, false, false, false);

    this.session = session;
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    // Disabling first keeps repeated clicks from cancelling again or sending a second request.
    setEnabled(false);
    session.cancel();

    if (session.sharedComputer) {
      int clientReqId = session.syncRegistry.nextRequestId(false);
      // Fields in order: "V1", account id, current folder code (0 when there is none), two zeros,
      // an empty field, another zero, client version, this request id, default locale, and the
      // account's last sync date.
      StringBuilder initRequest = new StringBuilder();
      initRequest.append("V1").append('\r');
      initRequest.append(session.account.accountCode).append('\r');
      initRequest.append(session.currentFolder == null ? 0 : session.currentFolder.getFolderCode()).append('\r');
      initRequest.append(0).append('\r');
      initRequest.append(0).append('\r');
      initRequest.append('\r');
      initRequest.append(0).append('\r');
      initRequest.append(session.syncRegistry.getClientVersion()).append('\r');
      initRequest.append(clientReqId).append('\r');
      initRequest.append(Locale.getDefault().toString()).append('\r');
      initRequest.append(DatabaseUtils.getDbDateString(session.account.lastSyncDate, true));
      int userCode = session.userAccount.getUserIDCode();

      // The plain request is encrypted with the user's ID code, and only the ciphertext is sent.
      initRequest = new StringBuilder(MessageCipher.encrypt(initRequest.toString(), userCode, 0, 4));
      session.messenger.getMessengerModule().sendMessageCmd(309374, 319, MessengerModuleInterface.MessageFlags.ENCRYPTEDREALTIMESERVER, MessengerModuleInterface.MessageStatus.DEFAULT, "", initRequest.toString(), null, 0, true);
    }
  }
}
