// A file attached to a mail message: its file name, where the file lies on this machine, and the
// account it goes out with.
package core.attachments;

public class MessageAttachment {

    private final String name;
    private String localPath;
    private final int accountCode;

    /** An attachment of a local file, sent with the given account. */
    public MessageAttachment(String name, String localPath, int accountCode) {
        this.name = name;
        this.localPath = localPath;
        this.accountCode = accountCode;
    }

    /** Where the file lies on this machine, or null when it has no local copy. */
    public String getLocalPath() {
        return localPath;
    }

    @Override
    public String toString() {
        return name;
    }
}
