// Icons load by logical name, by literal path and from an IM client's theme properties.
package com.uvc.ui.icons;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

class IconLoaderTest {

    @Test
    void logicalNameAndLiteralPathGiveAnIcon() {
        ImageIcon reply = IconLoader.getIcon("Messenger/Reply", true);
        assertTrue(reply.getIconWidth() > 0);
        assertSame(reply, IconLoader.getIcon("Messenger/Reply"));
        assertTrue(IconLoader.load("empty16").getIconWidth() > 0);
        assertTrue(IconLoader.loadIcon("/Icons/Cancel16.gif").getIconWidth() > 0);
        assertNull(IconLoader.getIcon(""));
        assertNull(IconLoader.getIcon("No/SuchIcon"));
    }

    @Test
    void themePropertiesPickTheLargeImage() {
        Properties props = new Properties();
        props.setProperty("MessengerIconAway", "/Icons/away.png");
        props.setProperty("MessengerIconAway.LARGE", "/Icons/ArtisticMan32.png");
        assertTrue(IconLoader.loadIcon("MessengerIconAway", IconLoaderTest.class, props, true).getIconWidth() == 32);
        assertTrue(IconLoader.loadIcon("MessengerIconAway", IconLoaderTest.class, props, false).getIconWidth() == 16);
        assertNotNull(IconLoader.loadIcon("MessengerIconBusy", IconLoaderTest.class, new Properties(), false));
    }
}
