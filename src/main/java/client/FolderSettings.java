// Builds the per-folder settings that the mailbox keeps for a folder (UserPreferences.applySetting)
// and sends to the server: for now the folder's count of new items.
package client;

import com.uvc.data.GroupFolderData;
import com.uvc.data.UserColorsAndSettingsData;

public final class FolderSettings {

    private FolderSettings() {
    }

    /**
     * A setting of the kind settingType (100: new-item count) for the folder, holding value. A
     * top-level folder (folder code 0), or any folder when byType is set, is keyed by its folder
     * type; other folders by their folder code (the keys the mailbox matches counts by).
     */
    public static UserColorsAndSettingsData createCountSetting(GroupFolderData folder, int settingType, boolean byType,
            String value) {
        int key = (byType || folder.getFolderCode() == 0) ? folder.getType() : folder.getFolderCode();
        return new UserColorsAndSettingsData(settingType, folder.getUserCode(), key, value);
    }
}
