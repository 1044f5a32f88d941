// FolderTreeBuilder: the folder tree built from a user's folder rows.
package app.messenger.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.mail.MessageContent;
import com.uvc.ui.tree.IconTreeNode;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

class FolderTreeBuilderTest {

    private static GroupFolderData folder(int code, int user, int type, String name, int parent, String url) {
        GroupFolderData f = new GroupFolderData(code, user, type, name, parent, RecordType.INBOX);
        f.setURL(url);
        return f;
    }

    private static MessageContent account(String user, String host, int options) {
        MessageContent a = new MessageContent(1, 5, user + "@" + host, 1, options);
        a.userName = user;
        a.incomingHost = host;
        return a;
    }

    private static Object child(DefaultMutableTreeNode node, int i) {
        return ((DefaultMutableTreeNode) node.getChildAt(i)).getUserObject();
    }

    @Test
    void buildsTreeFromFolderRows() {
        GroupFolderData sent = folder(0, 5, 2, "Sent", 0, null);
        GroupFolderData inbox = folder(0, 5, 0, "Inbox", 0, null);
        GroupFolderData projects = folder(11, 5, 1, "Projects", 1, null);
        GroupFolderData sub = folder(12, 5, 1, "Sub", 11, null);
        GroupFolderData orphan = folder(13, 5, 1, "Orphan", 99, null);
        GroupFolderData otherUser = folder(0, 6, 0, "Inbox", 0, null);
        GroupFolderData workImap = folder(20, 5, 1, "Work", 0, "imap://bob@work");
        GroupFolderData homeImap = folder(21, 5, 1, "Home", 0, "imap://bob@home");
        IconTreeNode root = new IconTreeNode();

        FolderTreeBuilder.buildTree(5,
                new GroupFolderData[] { sent, workImap, sub, inbox, otherUser, projects, homeImap, orphan },
                root, new MessageContent[] { account("bob", "work", 0), account("bob", "home", MessageContent.OPTION_DEFAULT) },
                null);

        // local folders by name, then the default account's folders, then the other account's
        assertEquals(5, root.getChildCount());
        assertSame(inbox, child(root, 0));
        assertSame(orphan, child(root, 1));
        assertSame(sent, child(root, 2));
        assertEquals("imap://bob@home", child(root, 3));
        assertEquals("imap://bob@work", child(root, 4));
        DefaultMutableTreeNode inboxNode = (DefaultMutableTreeNode) root.getChildAt(0);
        assertSame(projects, child(inboxNode, 0));
        assertSame(sub, child((DefaultMutableTreeNode) inboxNode.getChildAt(0), 0));
        assertSame(homeImap, child((DefaultMutableTreeNode) root.getChildAt(3), 0));
    }

    @Test
    void circularParentsDoNotLoop() {
        GroupFolderData a = folder(11, 5, 1, "A", 12, null);
        GroupFolderData b = folder(12, 5, 1, "B", 11, null);
        IconTreeNode root = new IconTreeNode();

        FolderTreeBuilder.buildTree(5, new GroupFolderData[] { a, b }, root, new MessageContent[0], null);

        // A goes under B; B would go under its own child A: it is logged and left out, so neither shows
        assertEquals(0, root.getChildCount());
    }
}
