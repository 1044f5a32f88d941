// SenderImageCache: loaded pictures are kept, newest first, and the oldest dropped past the cache size.
package app.messenger.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.session.ClientSession;
import com.uvc.AppContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class SenderImageCacheTest {

    private static byte[] picture() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    void keepsLoadedPicturesNewestFirst() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("local.caching", "false");
        // never signed in: the session is down, so only cached pictures can be had
        SenderImageCache cache = new SenderImageCache(32, 1, new AppContext(new ClientSession(settings), null));
        Recipient first = Recipient.fromUserCode(1);
        Recipient second = Recipient.fromUserCode(2);
        Recipient third = Recipient.fromUserCode(3);
        Recipient none = Recipient.fromUserCode(4);
        first.buffer = picture();
        second.buffer = picture();
        third.buffer = picture();

        new ImageLoadTask(cache, new Recipient[] { first, second, third, none }, false).runSwingUpdate();

        assertTrue(cache.isDefaultAvatar(none.view));
        Recipient again = Recipient.fromUserCode(3);
        assertTrue(cache.loadNow(again, null));
        assertSame(third.view, again.view);
        assertFalse(cache.isDefaultAvatar(again.view));
        // a cache of size 1 holds one picture: the older ones were dropped, and one without a picture is not kept
        assertFalse(cache.loadNow(Recipient.fromUserCode(2), null));
        assertFalse(cache.loadNow(Recipient.fromUserCode(1), null));
        assertFalse(cache.loadNow(Recipient.fromUserCode(4), null));
    }
}
