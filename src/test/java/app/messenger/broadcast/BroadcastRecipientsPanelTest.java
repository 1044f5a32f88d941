package app.messenger.broadcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.session.ClientSession;

import com.uvc.AppContext;
import com.uvc.data.UserInfoData;
import com.uvc.services.MessengerModuleInterface;

import common.UserPreferences;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Who receives a broadcast, and the Gold gate on private broadcasts. */
class BroadcastRecipientsPanelTest {

    private static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton found = button((Container) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void recipientsFollowTheChoiceAndPrivateNeedsGold() throws Exception {
        UserPreferences prefs = new UserPreferences(Files.createTempDirectory("prefs").toFile());
        AppContext ctx = new AppContext(new ClientSession(new Properties()), prefs);
        ctx.setMessengerModule(new MessengerModuleInterface() {
            @Override
            public UserInfoData[] getUserInfoData(UserInfoType type) {
                return new UserInfoData[] {new UserInfoData(0, 11, "bob")};
            }

            @Override
            public UserInfoData getUserInfoDataFromCode(int userCode, String address) {
                return null;
            }

            @Override
            public boolean canSendMessageToUser(int userCode) {
                return false;
            }

            @Override
            public java.util.List getBuddyMenuItems(int userCode, int type, String address) {
                return null;
            }

            @Override
            public com.uvc.data.UserAvailabilityData getUserAvailability(int userCode, int type, String address) {
                return null;
            }

            @Override
            public boolean sendMessageCmd(int dest, int cmd, MessageFlags flags, MessageStatus status, String subject,
                    String message, byte[] data, int length, boolean sync) {
                return false;
            }
        });
        JPanel line = new JPanel();
        SwingUtilities.invokeAndWait(() -> {
            BroadcastRecipientsPanel all = new BroadcastRecipientsPanel(null, "line7", null, ctx);
            assertFalse(button(all, "Private Broadcast").isEnabled());
            assertTrue(all.doOk(true));
            assertEquals("0", all.getRecipients());
            assertEquals(0, all.getAccessType());

            button(all, "Selected Users").setSelected(true);
            assertFalse(all.doOk(true), "no user ticked");

            BroadcastRecipientsPanel chat = new BroadcastRecipientsPanel(null, "line7", line, ctx);
            assertTrue(chat.doOk(true));
            assertEquals("line7", chat.getRecipients());
            assertTrue(chat.isChatLineComponent(line));

            prefs.setSubscriptions(List.of("GOLD1"));
            assertTrue(button(new BroadcastRecipientsPanel(null, "", null, ctx), "Private Broadcast").isEnabled());
        });
    }
}
