package app.chat.prefs;

import static com.uvc.ProgramStart.find;
import static org.junit.jupiter.api.Assertions.*;

import app.messenger.ui.TrustedSource;
import client.session.ClientSession;
import com.uvc.AppContext;
import com.uvc.utils.LocaleUtils;
import common.UserPreferences;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

/** Rules of the preference pages: the safe senders table and the message options page saving what it shows. */
class PreferencePagesTest {

    private static AppContext context() throws Exception {
        File folder = Files.createTempDirectory("prefs").toFile();
        return new AppContext(new ClientSession(new Properties()), new UserPreferences(folder));
    }

    @Test
    void safeSendersTakeOnlyAddressesAndKeepDeletedRows() throws Exception {
        SafeSendersModel model = new SafeSendersModel(new SafeSendersPanel(context(), null));
        TrustedSource first = new TrustedSource(5, 0, 0, 0, "old@example.com", 0);
        model.rows.add(first);
        model.rows.add(new TrustedSource(0, 0, 0, 0, "", 0));

        String longAddress = "a".repeat(95) + "@example.com";
        model.setValueAt(longAddress, 1, 0);
        assertEquals(longAddress.substring(0, 100), model.getRow(1).name, "names are cut at 100 characters");
        assertTrue(model.getRow(1).enabled);
        model.setValueAt("", 1, 0);
        assertEquals("", model.getRow(1).name);

        model.removeRow(0);
        assertEquals(1, model.getRowCount());
        assertSame(first, model.deletedRows.get(0));
        assertEquals("", model.getValueAt(5, 0));
    }

    @Test
    void messageOptionsPageSavesWhatItShows() throws Exception {
        AppContext context = context();
        UserPreferences prefs = context.getUserPreferenceData();
        MessageOptionsPanel page = new MessageOptionsPanel(context);
        page.initialize(new JDialog(), null);
        assertTrue(page.doOk(true), "an unbuilt page has nothing to save");
        page.componentShown();

        assertTrue(page.doOk(true));
        assertFalse(page.isModified(1), "nothing changed");

        button(page, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Mark_message_as_read_after")).setSelected(false);
        button(page, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Normal_Text")).setSelected(true);
        page.doOk(true);
        assertTrue(page.isModified(1));
        assertEquals(-1, prefs.markAsReadDelay);
        assertEquals(1, prefs.messageOptions & 3);
    }

    /** An unpaid user who picks a paid item is told so in the window; the gate stays shut. */
    @Test
    void anUnpaidUserIsToldThatTheItemNeedsTheSubscription() throws Exception {
        JDialog owner = new JDialog();
        assertFalse(context().getUserPreferenceData().isSubscribedUser("GOLD1", true, null, owner));
        JDialog told = (JDialog) owner.getOwnedWindows()[0];
        assertEquals("This item needs the subscription", ((javax.swing.JOptionPane) told.getContentPane().getComponent(0)).getMessage());
        owner.dispose();
    }

    /** The preferences open large enough that the signature page, built when its tab is picked, shows its editor. */
    @Test
    void thePreferencesShowTheSignatureEditorOfItsPage() throws Exception {
        AppContext context = context();
        SignaturePanel page = new SignaturePanel(context, null, null);
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            com.uvc.gui.PreferenceDialog dialog = new com.uvc.gui.PreferenceDialog(null,
                new com.uvc.module.PluggablePanelInterface[] {new MessageOptionsPanel(context), page}, null);
            ((javax.swing.JTabbedPane) dialog.getContentPane().getComponent(0)).setSelectedIndex(1);
            dialog.validate();
            javax.swing.JScrollPane editor = (javax.swing.JScrollPane) javax.swing.SwingUtilities.getAncestorOfClass(
                javax.swing.JScrollPane.class, find(page, javax.swing.text.JTextComponent.class));
            assertTrue(editor.getHeight() >= 50, "editor height " + editor.getHeight());
            dialog.dispose();
        });
    }

    private static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
                return (AbstractButton) child;
            if (child instanceof Container) {
                AbstractButton found = button((Container) child, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
