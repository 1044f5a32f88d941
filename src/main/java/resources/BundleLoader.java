// Loads the application's resource bundles (Resources/.../LocaleInfo.properties) and the
// string arrays and merge-field lists kept in them.
package resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class BundleLoader {

    /** Bundle holding the string arrays (FontSizeText, MessagePriorityText, ...). */
    public static final String ARRAY_BUNDLE = "Resources/LocaleInfo";

    /** Field names of the mail-merge placeholders, inserted as [Name] into a message. */
    public static final String[] mergeFieldNames = {
        "FirstName", "LastName", "FullName", "Company", "Title", "Department", "Email", "Phone", "Mobile"
    };

    /** Display labels of the mail-merge fields, same order as mergeFieldNames. */
    public static final String[] mergeFieldLabels = getStringArray("MergeFieldText");

    private BundleLoader() {
    }

    /** Returns the bundle of the given base name ("Resources/Messenger/LocaleInfo") for the default locale. */
    public static ResourceBundle getBundle(String baseName) {
        return ResourceBundle.getBundle(baseName.replace('/', '.'), Locale.getDefault(), BundleLoader.class.getClassLoader());
    }

    public static ResourceBundle load(String baseName) {
        return getBundle(baseName);
    }

    public static ResourceBundle loadBundle(String baseName) {
        return getBundle(baseName);
    }

    /**
     * Returns the string array stored as name.0, name.1, ... in the array bundle.
     * An unknown name gives an empty array.
     */
    public static String[] getStringArray(String name) {
        ResourceBundle bundle = getBundle(ARRAY_BUNDLE);
        List<String> values = new ArrayList<>();
        for (int i = 0; bundle.containsKey(name + '.' + i); i++) {
            values.add(bundle.getString(name + '.' + i));
        }
        return values.toArray(new String[0]);
    }

    public static String[] getStrings(String name) {
        return getStringArray(name);
    }

    public static String[] getValues(String name) {
        return getStringArray(name);
    }

    /**
     * Suffix of the localized page/resource names for the locale the bundles were found for:
     * "" for the base bundle, otherwise "_" + locale (e.g. "_de").
     */
    public static String getLocaleSuffix() {
        Locale locale;
        try {
            locale = getBundle(ARRAY_BUNDLE).getLocale();
        } catch (MissingResourceException e) {
            return "";
        }
        return locale == null || locale.toString().isEmpty() ? "" : "_" + locale;
    }

    /** Builds a contact handle "name <user@server>" from its parts; missing parts are left out. */
    public static String compose(String name, String user, String server) {
        String address = user == null || user.isEmpty() ? ""
                : (server == null || server.isEmpty() ? user : user + '@' + server);
        if (name == null || name.isEmpty()) {
            return address;
        }
        return address.isEmpty() ? name : name + " <" + address + '>';
    }
}
