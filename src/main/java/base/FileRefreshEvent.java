// What a file refresh (REFRESHFILES) is about: the module, the attachment concerned, whether its
// message must be reloaded, or whether the attachments of a user (or of a comma-separated list of
// user codes) were removed.
package base;

import core.attachments.MessageAttachment;

public class FileRefreshEvent {

    public int moduleCode;
    public MessageAttachment attachment;
    public boolean reloadMessage;
    public boolean attachmentsRemoved;
    public int userCode;
    public String userCodes;
}
