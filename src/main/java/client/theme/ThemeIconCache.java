// The image observer of the theme's animated status icons (the account clients' loadIcons hands it
// to each icon): it keeps an animation running while frames arrive and remembers which images have
// a new frame, so that a repaint of the contact list shows it.
package client.theme;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class ThemeIconCache implements ImageObserver {

    private final Set<Image> changed = Collections.newSetFromMap(new WeakHashMap<>());

    /** Records the new frame; false (stop) once the image failed or is complete and still. */
    @Override
    public boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height) {
        if ((infoflags & (ERROR | ABORT)) != 0) {
            synchronized (changed) {
                changed.remove(image);
            }
            return false;
        }
        if ((infoflags & (FRAMEBITS | ALLBITS)) != 0) {
            synchronized (changed) {
                changed.add(image);
            }
        }
        return (infoflags & ALLBITS) == 0;
    }

    /** Whether the image got a frame since the last call (and forgets it). */
    public boolean takeChanged(Image image) {
        synchronized (changed) {
            return changed.remove(image);
        }
    }
}
