/*
 * Status-bar click handler: it shows the mailbox window's parent frame and, when an account was
 * given, selects that account in the send/receive summary panel.
 */
package app.messenger;

import app.messenger.ui.MailboxController;

import com.uvc.mail.MessageContent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class StatusCallback
  implements ActionListener
{
  MailboxController window;
  MessageContent account;

  public StatusCallback(MailboxController window)
  {
    this(window, null);
  }

  public StatusCallback(MailboxController window, MessageContent account) {
    this.window = window;
    this.account = account;
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    // The one-argument constructor leaves account null, so only the frame is shown.
    this.window.getParentFrame().setVisible(true);
    if (this.account != null)
      SendRecvSummaryPanel.selectAccount(this.account);
  }
}
