// The send-later choice and the mail-merge field insertion.
package app.messenger.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.uvc.gui.PrintableEditor;

import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import resources.BundleLoader;

class MailDialogsTest {

    @Test
    void sendLaterTakesTheChosenTimeOrNextSync() throws Exception {
        Date inAnHour = new Date(System.currentTimeMillis() + 3600_000L);
        SwingUtilities.invokeAndWait(() -> {
            SendLaterDialog at = new SendLaterDialog(null, false, inAnHour, true);
            assertTrue(at.confirm());
            assertEquals(inAnHour.getTime() / 60000, at.sendDate.getTime() / 60000);
            at.dispose();

            SendLaterDialog nextSync = new SendLaterDialog(null, false, null, true);
            assertTrue(nextSync.confirm());
            assertNull(nextSync.sendDate);
            nextSync.dispose();
        });
    }

    @Test
    void mergeFieldGoesIntoTheEditorInBrackets() throws Exception {
        PrintableEditor editor = new PrintableEditor();
        SwingUtilities.invokeAndWait(() -> {
            MailMergeDialog dialog = new MailMergeDialog(null, editor, null);
            JList fields = findList(dialog.getContentPane());
            dialog.actionPerformed(new ActionEvent(dialog, 0, "AddAction"));
            assertEquals("", editor.getText().trim());
            fields.setSelectedIndex(2);
            dialog.actionPerformed(new ActionEvent(dialog, 0, "AddAction"));
            dialog.dispose();
        });
        assertTrue(editor.getText().contains("[" + BundleLoader.mergeFieldNames[2] + "]"));
    }

    private static JList findList(java.awt.Container container) {
        for (java.awt.Component c : container.getComponents()) {
            if (c instanceof JList) {
                return (JList) c;
            }
            if (c instanceof java.awt.Container) {
                JList found = findList((java.awt.Container) c);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
