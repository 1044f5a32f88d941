package app.contacts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ContactPermissionData;
import com.uvc.AppContext;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.services.GlobalPoolInterface;
import common.UserPreferences;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Loading a contact's folder permissions into the table, editing them and saving the changes. */
class PermissionsTest {

    /** Rows each GV_Select procedure answers (by name, or name/mode), and the calls of the others as "name:param0,param1,...". */
    final Map<String, Object[][]> rows = new HashMap<>();
    final List<String> calls = new ArrayList<>();

    RemoteProcedureInterface procedure(String name) {
        Map<Integer, Object> params = new HashMap<>();
        int[] row = {-1};
        Object[][][] data = {new Object[0][]};
        return (RemoteProcedureInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {RemoteProcedureInterface.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "setParamValue": params.put((Integer) a[0], a[1]); return null;
                        case "executeQuery":
                            row[0] = -1;
                            data[0] = rows.getOrDefault(name + "/" + params.get(0), rows.getOrDefault(name, new Object[0][]));
                            return 0;
                        case "executeSql":
                            List<Object> ps = new ArrayList<>(new java.util.TreeMap<>(params).values());
                            calls.add(name + ":" + ps.toString().replace(" ", ""));
                            return 0;
                        case "moveNext": return ++row[0] < data[0].length;
                        case "getLong": return ((Number) data[0][row[0]][(Integer) a[0]]).intValue();
                        case "getShort": return ((Number) data[0][row[0]][(Integer) a[0]]).shortValue();
                        case "getString": return (String) data[0][row[0]][(Integer) a[0]];
                        default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
                    }
                });
    }

    AppContext context(UserPreferences prefs) {
        GlobalPoolInterface pool = (GlobalPoolInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GlobalPoolInterface.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getUserIDCode": return 1;
                        case "getRemoteProcedure": return procedure((String) a[0]);
                        default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
                    }
                });
        return new AppContext(pool, prefs);
    }

    @Test
    void loadsSharedFoldersAndModuleDefaultThenSavesEdits() throws Exception {
        UserPreferences prefs = new UserPreferences(Files.createTempDirectory("perm").toFile());
        GroupFolderData work = new GroupFolderData(7, 1, 0, "Work", 0, RecordType.CALENDAR);
        work.setPermissionType(2);
        prefs.setGroupFolderData(RecordType.CALENDAR, List.of(work));
        // permission 5 lets contact 42 see folder 7 as "available time"; id 0 rows are skipped
        rows.put("GV_SelectAllGroupPermissions_550", new Object[][] {{5, 7, 1, 0, 1}, {0, 9, 2, 0, 1}});
        GroupPermissionsPanel panel = new GroupPermissionsPanel(42, context(prefs));
        ContactPermissionData perms = new ContactPermissionData();
        perms.calendarAccess = 2;
        panel.setModuleRights(perms);

        PermissionsTableModel model = (PermissionsTableModel) ((javax.swing.JTable) find(panel, javax.swing.JTable.class)).getModel();
        assertEquals(2, model.getRowCount());
        assertEquals("Calendar", model.getEntry(0).toString());
        assertEquals("Work", model.getEntry(1).toString());
        assertEquals(panel.calendarAccessLabels[2], model.getValueAt(0, 2));
        assertEquals(panel.calendarAccessLabels[0], model.getValueAt(1, 2));

        model.setValueAt(Boolean.TRUE, 0, 3);
        assertEquals(0x82, perms.calendarAccess);
        model.removeEntry(1);
        assertTrue(panel.containsRecordType(RecordType.CALENDAR));
        assertTrue(panel.saveChanges());
        assertEquals(List.of("GV_GroupPermissions_550:[2,5,7,42,0,0,1,null]"), calls);
        assertTrue(panel.hasDefaultChange);
    }

    @Test
    void shareDialogOffersOwnUnsharedFoldersAndAddsTicked() throws Exception {
        UserPreferences prefs = new UserPreferences(Files.createTempDirectory("perm").toFile());
        GroupFolderData work = new GroupFolderData(7, 1, 0, "Work", 0, RecordType.CALENDAR);
        work.setPermissionType(2);
        GroupFolderData other = new GroupFolderData(8, 99, 0, "Theirs", 0, RecordType.CALENDAR);
        other.setPermissionType(2);
        prefs.setGroupFolderData(RecordType.CALENDAR, List.of(work, other));
        GroupPermissionsPanel panel = new GroupPermissionsPanel(42, context(prefs));
        ContactPermissionData perms = new ContactPermissionData();
        panel.setModuleRights(perms);

        ShareFolderDialog dialog = new ShareFolderDialog((java.awt.Dialog) null, false, 1, prefs, panel);
        javax.swing.JList list = (javax.swing.JList) find(dialog.getContentPane(), javax.swing.JList.class);
        assertEquals(2, list.getModel().getSize());
        assertEquals("Calendar", list.getModel().getElementAt(0).toString());
        assertEquals("Work", list.getModel().getElementAt(1).toString());
        java.awt.Rectangle cell = list.getCellBounds(0, 0);
        list.dispatchEvent(new java.awt.event.MouseEvent(list, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0,
                cell.x + 2, cell.y + 2, 1, false));
        assertTrue(dialog.confirm());
        assertTrue(panel.containsRecordType(RecordType.CALENDAR));
        assertEquals(1, perms.calendarAccess);
    }

    @Test
    void loaderFillsContactPermissionsAndApprovalSavesThem() throws Exception {
        UserPreferences prefs = new UserPreferences(Files.createTempDirectory("perm").toFile());
        rows.put("GV_SelectUserChatContactPermissions_380/2",
                new Object[][] {{11, 1, "note", 1, 127, 127, 127, 2, 0, 0, 0, 0, 0, 0}});
        rows.put("GV_SelectUserChatContactPermissions_380/3", new Object[][] {{0, 0, 0, 4}});
        ChatPermissionPanel panel = new ChatPermissionPanel(context(prefs), 42, 0, false, false, true);
        assertTrue(panel.isApproved());
        assertEquals(11, panel.getPermissions().requestId);
        assertEquals(2, panel.getPermissions().getAccess(RecordType.CALENDAR));
        assertTrue(panel.addToContactsCheck.isSelected());
        assertTrue(panel.doOk(true));
        assertEquals(List.of("GV_UserChatContact_380:[1,11,1,42,127,127,127,note,0,2,0,0,0,0,0,0]"), calls);
    }

    @Test
    @org.junit.jupiter.api.Timeout(value = 30, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD) // a failed call opens a modal box
    void permissionsSavedThroughTheStandInLoadBack() throws Exception {
        java.io.File data = Files.createTempDirectory("standin").toFile();
        try (standin.server.StandInServer server = new standin.server.StandInServer(0, data, new java.io.File("stubs/users.txt"))) {
            java.util.Properties settings = new java.util.Properties();
            settings.setProperty("server.host", "localhost");
            settings.setProperty("server.port", Integer.toString(server.getPort()));
            settings.setProperty("user.handle", "ann");
            settings.setProperty("user.password", "secret");
            settings.setProperty("local.caching", "false");
            client.session.ClientSession ann = new client.session.ClientSession(settings);
            assertTrue(ann.signIn());
            UserPreferences prefs = new UserPreferences(data);
            GroupFolderData work = new GroupFolderData(7, ann.getUserIDCode(), 0, "Work", 0, RecordType.CALENDAR);
            work.setPermissionType(2);
            prefs.setGroupFolderData(RecordType.CALENDAR, List.of(work));
            AppContext context = new AppContext(ann, prefs);
            context.setMessengerModule((com.uvc.services.MessengerModuleInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {com.uvc.services.MessengerModuleInterface.class}, (p, m, a) -> true));

            // bob (user 2) has ann as a contact: ann grants him her calendar and her folder "Work"
            ChatPermissionPanel panel = new ChatPermissionPanel(context, 2, 0, false, false, true);
            assertTrue(panel.getPermissions().requestId != 0);
            assertEquals(ann.getUserIDCode(), panel.getPermissions().contactId);
            panel.folderSelector.addGroupFolders(new com.uvc.gui.table.SelectionItem[] {() -> work,
                () -> new GroupFolderData.DefaultGroupFolderData(ann.getUserIDCode(), "Calendar", 2, RecordType.CALENDAR)});
            assertTrue(panel.doOk(true));

            ChatPermissionPanel again = new ChatPermissionPanel(context, 2, 0, false, false, true);
            assertEquals(1, again.getPermissions().getAccess(RecordType.CALENDAR));
            PermissionsTableModel model = (PermissionsTableModel) ((javax.swing.JTable) find(again.folderSelector, javax.swing.JTable.class)).getModel();
            // the stand-in holds no folders and cannot tell the module of "Work": find it by its code
            PermissionEntry shared = model.getEntry(0).folderCode == 7 ? model.getEntry(0) : model.getEntry(1);
            assertEquals(List.of("Work", 1), List.of(shared.toString(), shared.permissionBits));
            assertTrue(shared.permissionId != 0 && model.getRowCount() == 2);

            // ann's entry for bob, with his personal address (e-mail is its 12th column, after the 18 contact columns)
            RemoteProcedureInterface single = ann.getRemoteProcedure("GV_SelectUserChatSingleContact_380", 3, null);
            single.setParamValue(0, (short) 1);
            single.setParamValue(1, 0);
            single.setParamValue(2, 2);
            assertEquals(0, single.executeQuery(true));
            assertTrue(single.moveNext());
            assertEquals("bob bob@example.org", single.getString(2) + " " + single.getString(18 + 11));
            assertTrue(!single.moveNext());
            single.close();
            ann.signOut();
        }
    }

    static java.awt.Component find(java.awt.Container c, Class<?> type) {
        for (java.awt.Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return child;
            }
            if (child instanceof java.awt.Container) {
                java.awt.Component found = find((java.awt.Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
