// A group of the user's properties (one store of UserPreferences): values by section and key,
// kept in the preferences' properties under "<prefix><section>.<key>" (no section: "<prefix><key>").
package com.uvc.utils;

import java.util.Properties;

public class PreferenceProperties {

    private final Properties properties;
    private final String prefix;

    public PreferenceProperties(Properties properties, String prefix) {
        this.properties = properties;
        this.prefix = prefix;
    }

    /** The properties the group keeps its values in (shared by all groups; its own names carry the prefix). */
    public Properties getProperties() {
        return properties;
    }

    private String name(String section, String key) {
        return section == null ? prefix + key : prefix + section + '.' + key;
    }

    /** The value, or null when there is none. */
    public String getProperty(String section, String key) {
        return properties.getProperty(name(section, key));
    }

    /** The value as an int, or def when there is none or it is not a number. */
    public int getIntProperty(String section, String key, int def) {
        return NumberUtils.parseInt(getProperty(section, key), def);
    }

    /** Sets the value; null removes it. */
    public void setProperty(String section, String key, String value) {
        if (value == null) {
            removeProperty(section, key);
        } else {
            properties.setProperty(name(section, key), value);
        }
    }

    public void setIntProperty(String section, String key, int value) {
        setProperty(section, key, Integer.toString(value));
    }

    public int getInt(String section, String key, int def) {
        return getIntProperty(section, key, def);
    }

    public void setInt(String section, String key, int value) {
        setIntProperty(section, key, value);
    }

    public String getString(String section, String key) {
        return getProperty(section, key);
    }

    public void setString(String section, String key, String value) {
        setProperty(section, key, value);
    }

    public void remove(String key) {
        removeProperty(null, key);
    }

    public void removeProperty(String section, String key) {
        properties.remove(name(section, key));
    }
}
