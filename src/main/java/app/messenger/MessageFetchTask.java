// Base of the mail fetch tasks: the e-mail account being fetched and the folder to fetch into
// (null until an IMAP task has found its inbox).
package app.messenger;

import com.uvc.data.GroupFolderData;
import com.uvc.mail.MessageContent;

abstract class MessageFetchTask {

    final MessageContent account;
    GroupFolderData folder;

    MessageFetchTask(MessageContent account, GroupFolderData folder) {
        this.account = account;
        this.folder = folder;
    }
}
