// One per-folder user setting: whose folder (contact user code), which folder (folder code, or
// the folder type for a top-level folder) and its value; for counts the value is the new-item count.
package com.uvc.data;

public class UserColorsAndSettingsData {

    private final int contactUserCode;
    private final int folderCode;
    private final String value;

    public UserColorsAndSettingsData(int contactUserCode, int folderCode, String value) {
        this.contactUserCode = contactUserCode;
        this.folderCode = folderCode;
        this.value = value;
    }

    /** The kind of setting (100: a folder's new-item count, 101: that of a custom folder); 100 unless given. */
    private int settingType = 100;

    /** A setting of the given kind (see getSettingType). */
    public UserColorsAndSettingsData(int settingType, int contactUserCode, int folderCode, String value) {
        this(contactUserCode, folderCode, value);
        this.settingType = settingType;
    }

    public int getSettingType() {
        return settingType;
    }

    /** The setting's value as stored. */
    public String getValue() {
        return value;
    }

    public int getContactUserCode() {
        return contactUserCode;
    }

    public int getFolderCode() {
        return folderCode;
    }

    /** The new-item count held in the value; 0 when the value is no count. */
    public int getFolderNumNewItem() {
        try {
            return value == null ? 0 : Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The value string for a new-item count (negative counts are stored as 0). */
    public static String numNewItemsToString(int count) {
        return Integer.toString(Math.max(0, count));
    }
}
