package app.messenger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.uvc.data.GroupFolderData;
import com.uvc.mail.MessageContent;
import com.uvc.ui.list.IconListItem;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The send/receive summary: the state each account's row shows and the counts in its text. */
class SendRecvSummaryPanelTest {

    private static final MessageContent A = new MessageContent(1, 9, "a@example.org", 1, 0);
    private static final MessageContent B = new MessageContent(2, 9, "b@example.org", 1, 0);
    private static final MessageContent C = new MessageContent(3, 9, "c@example.org", 0, 0);
    private static final MessageContent D = new MessageContent(4, 9, "d@example.org", 1, 0);
    private static final MessageContent E = new MessageContent(5, 9, "e@example.org", 1, 0);

    private static GroupFolderData folder(int code) {
        return new GroupFolderData(code, 9, 0, "F" + code, 0, GroupFolderData.RecordType.INBOX);
    }

    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String icon(JList list, int row) {
        String d = ((ImageIcon) ((IconListItem) list.getModel().getElementAt(row)).getIcon()).getDescription();
        return d.substring(d.lastIndexOf('/') + 1);
    }

    @Test
    void rowsShowEachAccountsStateAndTheTextItsCounts() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            SendRecvSummaryPanel.clearGroups();
            SendRecvSummaryPanel.setAccounts(new MessageContent[] {A, B, C, D, E});
            // A: still sending, 3 of 10 done
            SendRecvSummaryPanel.addMessage(A, null, "Sending", null, false, false, false);
            SendRecvSummaryPanel.setProgress(A, null, 3, 10, new AbstractAction("Stop") {
                @Override
                public void actionPerformed(ActionEvent e) {
                }
            });
            // B: a failed receive, and a sending folder: sending wins
            SendRecvSummaryPanel.addMessage(B, folder(1), "Failed", null, true, true, false);
            SendRecvSummaryPanel.addMessage(B, folder(2), "Sending", null, false, false, false);
            // C: a receive that ended skipped counts as done
            SendRecvSummaryPanel.addMessage(C, null, "Received 4", null, true, false, true);
            // D: a skipped failed send in the first of four folders no longer counts
            SendRecvSummaryPanel.addMessage(D, folder(1), "Failed", null, false, true, true);
            for (int i = 2; i <= 4; i++) {
                SendRecvSummaryPanel.addMessage(D, folder(i), "Done", null, true, false, true);
            }
            // E: the same failure among its last three folders does
            SendRecvSummaryPanel.addMessage(E, folder(1), "Failed", null, false, true, true);
            SendRecvSummaryPanel.addMessage(E, folder(2), "Done", null, true, false, true);
            SendRecvSummaryPanel.getInstance().run();

            SendRecvSummaryPanel panel = SendRecvSummaryPanel.getInstance();
            JList list = find(panel, JList.class);
            assertEquals("refresh.gif", icon(list, 0));
            assertEquals("refresh.gif", icon(list, 1));
            assertEquals("TaskCheck.gif", icon(list, 2));
            assertEquals("TaskCheck.gif", icon(list, 3));
            assertEquals("Warn16.gif", icon(list, 4));

            String text = find(panel, JTextPane.class).getText();
            assertTrue(text.contains("Sending"), text);
            assertTrue(text.contains("3/10"), text);
        });
    }

    @Test
    void removedFolderLeavesTheAccountWithoutState() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            SendRecvSummaryPanel.clearGroups();
            SendRecvSummaryPanel.setAccounts(new MessageContent[] {A});
            SendRecvSummaryPanel.addMessage(A, folder(1), "Failed", null, false, true, false);
            SendRecvSummaryPanel.removeFolder(A, folder(1));
            SendRecvSummaryPanel.getInstance().run();
            assertEquals("empty16.gif", icon(find(SendRecvSummaryPanel.getInstance(), JList.class), 0));
        });
    }
}
