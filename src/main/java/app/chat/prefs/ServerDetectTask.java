/*
 * Guesses incoming and outgoing mail servers from an email address off the Swing thread, then
 * copies the results into the dialog's server fields. run asks the dialog for a mail host for the
 * address's domain and probes it. If that fails, it resolves the domain, walks the resolved name
 * for a parent domain that resolves, and tries again. It then picks an SMTP host and tries port
 * 465 with SSL, then 587 without.
 */
package app.chat.prefs;

import com.uvc.mail.MailSession;
import com.uvc.mail.MessageContent;
import com.uvc.ui.SwingTask;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;

class ServerDetectTask implements SwingTask {
	final AccountSettingsDialog owner;
	final String host;
	final MessageContent account;
	boolean found;
	boolean connected;

	ServerDetectTask(AccountSettingsDialog owner, String host, MessageContent account) {
		this.owner = owner;
		this.host = host;
		this.account = account;
		found = false;
		connected = false;
	}

	@Override
	public void run() {
		String dns = null;
		String smtpHost;
		try {
			// The domain is everything after the first '@'; with no '@', indexOf gives -1 and the
			// whole string is used.
			String dom = host.substring(host.indexOf('@') + 1);
			smtpHost = dom;
			String server = owner.findMailHost(dom);
			if (server != null) {
				account.incomingHost = server;
				found = owner.probeServer(account);
			}
			if (!found) {
				// Probe recursively
				dns = owner.lookupDns(dom, true);
				if (dns == null)
					return;
				UVCLogger.log(dns);
				String[] comps = StringUtils.split(dns, '.');
				if (comps.length <= 1)
					return;
				// Starts from the last two labels and prepends one label per pass until a lookup
				// succeeds; for mx1.mail.example.org it tries example.org, then mail.example.org,
				// and if neither resolves it keeps mx1.mail.example.org unchecked.
				dom = comps[comps.length - 2] + '.' + comps[comps.length - 1];
				int m = comps.length - 3;
				do {
					String resolved = owner.lookupDns(dom, false);
					if (resolved != null) {
						UVCLogger.log(resolved);
						break;
					}
					dom = comps[m] + '.' + dom;
				} while (--m >= 0);
				smtpHost = dom;
				server = owner.findMailHost(dom);
				if (server == null)
					return;
				account.incomingHost = server;
				found = owner.probeServer(account);
			}
			// smtp.<domain> is preferred, then mail.<domain>, then the name resolved on the
			// fallback path; otherwise the domain itself is kept.
			if (owner.lookupDns("smtp." + smtpHost, false) != null)
				smtpHost = "smtp." + smtpHost;
			else if (owner.lookupDns("mail." + smtpHost, false) != null)
				smtpHost = "mail." + smtpHost;
			else if (dns != null)
				smtpHost = dns;
			UVCLogger.log(server);
		} catch (Throwable thr) {
			UVCLogger.logError(thr, null, true);
			return;
		}
		if (smtpHost != null && smtpHost.length() != 0) {
			try {
				// Try for SMTPS
				account.outgoingServer = smtpHost;
				account.outgoingPort = 465;
				account.outgoingSsl = true;
				MailSession session = owner.serverProber.connect("smtp", account, false);
				// A null session ends the task with connected false and no retry on 587.
				if (session == null)
					return;
				
				owner.serverProber.disconnect(session);
				
				connected = true;
			} catch (Throwable thr) {
				// Try again with normal SMTP
			}
			if (!connected) {
				try {
					account.outgoingServer = smtpHost;
					account.outgoingPort = 587;
					account.outgoingSsl = false;
					MailSession session = owner.serverProber.connect("smtp", account, false);
					if (session == null)
						return;
					
					owner.serverProber.disconnect(session);
					
					connected = true;
				} catch (Throwable thr) {
				}
			}
		}
	}

	@Override
	public void runSwingUpdate() {
		owner.busyOverlay.setVisible(false);
		if (found) {
			owner.incomingServerField.setText(account.incomingHost);
			owner.incomingSsl.setSelected(account.incomingSsl);
			owner.incomingPortField.setText(Integer.toString(account.incomingPort));
		}
		// Either SMTP attempt sets outgoingServer, so these fields show the last host and port
		// tried even when no connection succeeded.
		if (account.outgoingServer != null) {
			owner.outgoingServerField.setText(account.outgoingServer);
			owner.outgoingSsl.setSelected(account.outgoingSsl);
			owner.outgoingPortField.setText(Integer.toString(account.outgoingPort));
		}
		// Only one option is set: custom SMTP after a successful connect, otherwise the built-in
		// server.
		if (connected)
			owner.useCustomSmtp.setSelected(connected);
		else
			owner.useUvcSmtp.setSelected(!connected);
	}

}
