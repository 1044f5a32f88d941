/*
 * Checks a filled-in account against its servers off the Swing thread. It tests the incoming
 * server first, using POP3 when the dialog's protocol is 0 and IMAP otherwise, then tests SMTP.
 * Afterwards it hides the busy overlay and shows the outcome as an info or error message.
 */
package app.chat.prefs;

import com.uvc.mail.MessageContent;
import com.uvc.ui.MessageDialogs;
import com.uvc.ui.SwingTask;
import com.uvc.utils.LocaleUtils;

class ConnectionTestTask implements SwingTask {
	final AccountSettingsDialog owner;
	final MessageContent account;
	String errorMessage;
	boolean success;

	ConnectionTestTask(AccountSettingsDialog owner, MessageContent account) {
		this.owner = owner;
		this.account = account;
		errorMessage = null;
		success = false;
	}

	@Override
	public void run() {
		try {
			owner.serverProber.verify(owner.protocol == 0 ? "pop3" : "imap", false, account);
			owner.serverProber.verify("smtp", true, account);
			success = true;
			errorMessage = owner.messengerBundle.getString("EmailConnectionSuccess");
		} catch (Throwable thr) {
			errorMessage = owner.messengerBundle.getString("EmailFailedWarning") + ' ';
			errorMessage += account.describeError(thr.toString());
		}
	}

	@Override
	public void runSwingUpdate() {
		owner.setCursor(null);
		owner.busyOverlay.setVisible(false);
		if (success)
			MessageDialogs.show(owner, errorMessage,
					LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"),
					1, true);
		else
			MessageDialogs.show(owner, errorMessage,
					LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"),
					0, true);
	}

}
