// Reads the values of a theme's properties: delays, colors and background positions.
package parsing;

import java.awt.Color;

public final class ThemeValues {

    private ThemeValues() {
    }

    /** A delay in milliseconds; 0 (no animation) when missing or not a number. */
    public static int parseDelay(String text) {
        return parseInt(text, 0);
    }

    /**
     * A color written "rrggbb", "#rrggbb" or "r,g,b"; null when missing or unreadable.
     */
    public static Color parseColor(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        try {
            if (value.indexOf(',') >= 0) {
                String[] parts = value.split(",");
                if (parts.length < 3) {
                    return null;
                }
                return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            }
            if (value.startsWith("#")) {
                value = value.substring(1);
            }
            return new Color(Integer.parseInt(value, 16));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A background position (see engine.view.BackgroundScrollPane); 0 (tiled) when missing. */
    public static int parsePosition(String text) {
        return parseInt(text, 0);
    }

    private static int parseInt(String text, int def) {
        if (text == null) {
            return def;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
