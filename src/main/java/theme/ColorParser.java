// Reads a color of a theme file: "#RRGGBB" (or another form Color.decode takes) or "red,green,blue";
// null when the text is missing or no color.
package theme;

import java.awt.Color;

public final class ColorParser {

    private ColorParser() {
    }

    public static Color parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        try {
            String[] parts = value.split(",");
            if (parts.length == 3) {
                return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                        Integer.parseInt(parts[2].trim()));
            }
            return Color.decode(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
