// Bundle texts read by the program resolve to words, keep their placeholders, and arrays load.
package com.uvc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import resources.BundleLoader;

class LocaleUtilsTest {

    @Test
    void keysOfEachBundleResolveToText() {
        assertEquals("Add a Messenger Contact", LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Add_a_Messenger_Contact"));
        assertEquals("Warning", LocaleUtils.getDefaultString("Warning"));
        assertEquals("Mail Merge Fields", LocaleUtils.getString("Resources/LocaleInfo", "Mail_Merge_Fields"));
        assertEquals("You must select at least one contact first...",
                LocaleUtils.getString("Resources/Contact/LocaleInfo", "You_must_select_at_least_one_contact_first..."));
        assertEquals("User isn't currently online!", LocaleUtils.getString("Resources/Messenger/LocaleInfo", "User_isn't_currently_online!"));
        assertEquals("Subject:", LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Subject:"));
    }

    @Test
    void placeholdersStayForTheCallers() {
        assertTrue(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "EmptyTrashWarning").contains("%1"));
        assertTrue(LocaleUtils.getString("Resources/Contact/LocaleInfo", "MailMergeResults").contains("%1"));
        String key = "This_action_will_cause_all_tasks_linked_to_this_folder_to_be_deleted.\nAre_you_sure_you_want_to_continue?";
        String text = LocaleUtils.getString("Resources/LocaleInfo", key);
        assertTrue(text.contains("%1") && text.contains("\n") && !text.contains("_"), text);
    }

    @Test
    void unknownKeyComesBackAsKeyAndMnemonicAsZero() {
        assertEquals("No_Such_Key", LocaleUtils.getString("Resources/Messenger/LocaleInfo", "No_Such_Key"));
        assertEquals('P', LocaleUtils.getMnemonic("PrintAction", ".MNEMONIC"));
        assertEquals(0, LocaleUtils.getMnemonic("NoSuchAction", ".MNEMONIC"));
    }

    @Test
    void stringArraysKeepTheirIndexes() {
        assertEquals(3, BundleLoader.getStringArray("MessagePriorityText").length);
        assertEquals("High", BundleLoader.getStringArray("MessagePriorityText")[2]);
        assertEquals("File Store", BundleLoader.getStringArray("ModuleNameText")[6]);
        assertEquals(BundleLoader.mergeFieldNames.length, BundleLoader.mergeFieldLabels.length);
        assertEquals(0, BundleLoader.getStringArray("NoSuchText").length);
        assertEquals("", BundleLoader.getLocaleSuffix());
    }
    @Test
    void titlesAndLabelsOfTheWindowsAreText() {
        assertEquals("New Folder", LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "New_Folder"));
        assertEquals("Due Date:", LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Due_Date:"));
        assertEquals("Message History", LocaleUtils.getString("Resources/Messenger/LocaleInfo", "MessageHistoryDialog.Form.title"));
    }
}
