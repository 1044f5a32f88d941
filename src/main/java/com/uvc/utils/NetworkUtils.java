// Resources of themes and sounds: a path either in the user's files (local) or in the application's resources.
package com.uvc.utils;

import java.awt.Image;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * The URL of the resource: with local, path is a file of the user's; otherwise a resource of the
     * application found through owner's class loader. null when there is none.
     */
    public static URL getResourceUrl(boolean local, String path, Class<?> owner) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        if (!local) {
            return owner.getResource(path);
        }
        File file = new File(path);
        try {
            return file.isFile() ? file.toURI().toURL() : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** The image at the resource (as getResourceUrl finds it), or null when there is none. */
    public static Image resolveResource(boolean local, String path, Class<?> owner) {
        URL url = getResourceUrl(local, path, owner);
        return url == null ? null : new ImageIcon(url).getImage();
    }
}
