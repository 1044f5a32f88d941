// Loads icons by logical name ("SmallMessengerIcon", "Messenger/Reply") or literal resource
// path ("/Icons/Note16.png"); a logical name N is the image /Icons/N.png (or .gif).
package com.uvc.ui.icons;

import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

import com.uvc.utils.UVCLogger;

public final class IconLoader {

    private static final Map<String, ImageIcon> CACHE = new ConcurrentHashMap<>();

    private IconLoader() {
    }

    public static ImageIcon getIcon(String name) {
        return getIcon(name, true);
    }

    /**
     * Returns the icon of a logical name or a path starting with "/"; null for an empty name or
     * when no image exists. With cache, the icon is kept and shared by later calls.
     */
    public static ImageIcon getIcon(String name, boolean cache) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        ImageIcon icon = cache ? CACHE.get(name) : null;
        if (icon == null) {
            URL url = findImage(name);
            if (url == null) {
                UVCLogger.log("IconLoader: no image for " + name);
                return null;
            }
            icon = new ImageIcon(url);
            if (cache) {
                CACHE.put(name, icon);
            }
        }
        return icon;
    }

    public static ImageIcon load(String name) {
        return getIcon(name, true);
    }

    public static ImageIcon loadIcon(String name) {
        return getIcon(name, true);
    }

    /**
     * Loads an icon of an IM client theme: the properties map the logical name (with ".LARGE" for the
     * large set) to a path resolved against the client class; without an entry the logical name is used.
     */
    public static ImageIcon loadIcon(String name, Class<?> owner, Properties props, boolean large) {
        String path = null;
        if (props != null) {
            path = large ? props.getProperty(name + ".LARGE", props.getProperty(name)) : props.getProperty(name);
        }
        if (path != null) {
            URL url = (owner == null ? IconLoader.class : owner).getResource(path);
            if (url != null) {
                return new ImageIcon(url);
            }
        }
        return getIcon(name, true);
    }

    private static URL findImage(String name) {
        if (name.startsWith("/")) {
            return IconLoader.class.getResource(name);
        }
        URL url = IconLoader.class.getResource("/Icons/" + name + ".png");
        return url != null ? url : IconLoader.class.getResource("/Icons/" + name + ".gif");
    }
}
