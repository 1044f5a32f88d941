// A connection to an account's SMTP server (JavaMail Transport), opened by SmtpConnector.
package com.uvc.mail;

import javax.mail.Session;
import javax.mail.Transport;

public class SmtpConnection {

    final MessageContent account;
    final Session session;
    final Transport transport;

    SmtpConnection(MessageContent account, Session session, Transport transport) {
        this.account = account;
        this.session = session;
        this.transport = transport;
    }
}
