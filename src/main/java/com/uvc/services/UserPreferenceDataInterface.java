package com.uvc.services;

import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;

/** The user's preference data as dialogs read it: the folders the user has in each module. */
public interface UserPreferenceDataInterface {

    /** Where a group of user properties is kept: on this machine, or with the user's account. */
    enum StoreType { LOCALSTORE, REMOTESTORE }

    /** The default folder (code 0) of the module for the user; its permission type is 0 when there is no such module. */
    GroupFolderData getDefaultFolder(RecordType type, int userCode, int access);

    /** The folders of the module other than its default folder; includeShared adds those the user holds no right of his own on. */
    GroupFolderData[] getGroupFolderData(RecordType type, boolean includeShared);
}
