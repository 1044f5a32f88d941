// Reads colors written in settings as text.
package util;

import java.awt.Color;

public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * The color of a setting text: "#rrggbb" / "rrggbb" (hex, "0x" prefix too), "r,g,b[,a]" or a plain
     * RGB number. Null for a missing or unreadable text.
     */
    public static Color parseColor(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        if (value.isEmpty()) {
            return null;
        }
        try {
            if (value.indexOf(',') >= 0) {
                String[] parts = value.split(",");
                if (parts.length < 3) {
                    return null;
                }
                int r = Integer.parseInt(parts[0].trim());
                int g = Integer.parseInt(parts[1].trim());
                int b = Integer.parseInt(parts[2].trim());
                int a = parts.length > 3 ? Integer.parseInt(parts[3].trim()) : 255;
                return new Color(r, g, b, a);
            }
            if (value.startsWith("#")) {
                return new Color(Integer.parseInt(value.substring(1), 16));
            }
            if (value.startsWith("0x") || value.startsWith("0X")) {
                return new Color(Integer.parseInt(value.substring(2), 16));
            }
            if (value.matches("[0-9a-fA-F]{6}")) {
                return new Color(Integer.parseInt(value, 16));
            }
            return new Color(Integer.parseInt(value));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
