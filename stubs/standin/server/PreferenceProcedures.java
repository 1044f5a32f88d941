/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The procedures of the preference panels.
 */
package standin.server;

import static standin.server.Procedures.DENIED;
import static standin.server.Procedures.FAILED;
import static standin.server.Procedures.OK;
import static standin.server.Procedures.intValue;
import static standin.server.Procedures.query;
import static standin.server.Procedures.status;

import java.util.Arrays;
import java.util.Map;

/**
 * The procedures of the preference panels: the accounts list (app/chat/prefs/DomainTableModel, DeleteAccountsTask), the
 * vacation responder's save (AccountSaver), the signatures per account (SaveSignaturesTask) and the per-folder settings the
 * mailbox keeps (common.groups.GroupPermissionQuery.send, e.g. a folder's new-item count). The caller's messenger
 * addresses are its UVAddress rows (IMType 0 its own profile, 1..5 IM networks), its e-mail accounts User_EmailAccounts.
 */
final class PreferenceProcedures {

    /** The tables these procedures keep, created with the stand-in's own. */
    static final String[] SCHEMA = {
        // the users' per-folder settings (com.uvc.data.UserColorsAndSettingsData: kind, whose folder, which folder, value)
        "CREATE TABLE IF NOT EXISTS User_ColorsAndSettings (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL,"
            + " SettingType SMALLINT NOT NULL, ContactUserCode INT NOT NULL, FolderCode INT NOT NULL, SettingValue VARCHAR(255),"
            + " LastModifiedDate TIMESTAMP)"};

    /**
     * The columns of User_EmailAccounts that AccountSetupPanel.fillRemoteParams sends as parameters 3 to 53, in order
     * (the account code and owner are parameters 1 and 2).
     */
    private static final String[] ACCOUNT_PARAMS = {"AccountType", "Name", "Organization", "EmailName", "EmailAddress",
        "ReplyEmailAddress", "IncomingServerAddress", "OutgoingServerAddress", "UserName", "UserPassword", "RememberPassword",
        "SPASecureLogin", "OutgoingServerLoginType", "OutgoingServerUserName", "OutgoingServerUserPassword",
        "OutgoingServerRememberPassword", "OutgoingServerSPASecureLogin", "IncomingServerPort", "IncomingUseSSL",
        "OutgoingServerPort", "OutgoingUseSSL", "LeaveCopyOnServer", "RemoveCopyAfterNumDays", "RemoveCopyFlags", "SyncPeriod",
        "ConnectionTimeout", "BlockRemoteImages", "DefaultAttachmentFolder", "PromptAttachmentFolder", "ReturnReceiptFlags",
        "ApplySignature", "Status", "EnableSpamFilter", "UVCProxyType", "SpamFilterBitFlags", "IndexOffset", "DraftFolderCode",
        "DraftFolderPath", "TemplateFolderCode", "TemplateFolderPath", "DeletedItemsFolderPath", "ArchivesFolderCode",
        "ArchivesFolderPath", "SentItemsFolderCode", "SentItemsFolderPath", "VacationResponderActive",
        "VacationResponderStartDate", "VacationResponderStopDate", "VacationResponderSubject", "VacationResponderText",
        "VacationResponderFlags"};

    /** Parameters of the vacation responder (action 6): VacationResponderActive .. VacationResponderFlags. */
    private static final int VACATION_FROM = 48;

    private PreferenceProcedures() {
    }

    static void register(Map<String, Procedures.Procedure> procedures) {
        // (userCode, kind, folder owner, folder code or type, value) -> common.groups.GroupPermissionQuery.send: keeps the
        // caller's setting of that kind for the folder (e.g. 100, its new-item count), replacing the one kept before
        procedures.put("GV_UserColorsAndSettings_550", (c, caller, p) -> {
            if (intValue(p[0]) != caller) {
                return status(DENIED);
            }
            if (ServerDatabase.update(c, "UPDATE User_ColorsAndSettings SET SettingValue = ?, LastModifiedDate = CURRENT_TIMESTAMP"
                    + " WHERE UserCode = ? AND SettingType = ? AND ContactUserCode = ? AND FolderCode = ?",
                    p[4], caller, intValue(p[1]), intValue(p[2]), intValue(p[3])) == 0) {
                ServerDatabase.insert(c, "INSERT INTO User_ColorsAndSettings (UserCode, SettingType, ContactUserCode, FolderCode,"
                    + " SettingValue, LastModifiedDate) VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
                    caller, intValue(p[1]), intValue(p[2]), intValue(p[3]), p[4]);
            }
            return status(OK);
        });

        // (0, userCode, null) -> the caller's accounts for the accounts list: account, address, server, network address,
        // options (1 disabled, 2 default), type (0 its own profile, 1..5 an IM network, 10 + the type of an e-mail account),
        // password, server address. Its profile's address is the domain part of its messenger address.
        procedures.put("GV_SelectUserDomains_730", (c, caller, p) -> intValue(p[1]) != caller ? status(DENIED) : query(c,
            "SELECT Code, CASE WHEN IMType = 0 AND LOCATE('@', UVAddress) > 0 THEN SUBSTRING(UVAddress, LOCATE('@', UVAddress) + 1)"
                + " ELSE UVAddress END, CAST(0 AS SMALLINT), Code, Status, IMType, COALESCE(IMPassword, ''), IMServerAddress, 0, Code"
                + " FROM UVAddress WHERE UserCode = ? AND Status < 128"
                + " UNION ALL SELECT Code, EmailAddress, CAST(0 AS SMALLINT), Code, Status, CAST(AccountType + 10 AS SMALLINT), '',"
                + " IncomingServerAddress, 1, IndexOffset FROM User_EmailAccounts WHERE UserCode = ? ORDER BY 9, 10, 1",
            caller, caller));

        // (action, account code, owner, the 51 settings of ACCOUNT_PARAMS, null): 0 adds an e-mail account of the caller
        // (answers its code), 1 updates it, 2 deletes it, 5 sets only its options (enabled, default), 6 only its vacation
        // responder
        procedures.put("GV_UserEmailAccounts_730", (c, caller, p) -> {
            int action = intValue(p[0]);
            if (intValue(p[2]) != caller) {
                return status(DENIED);
            }
            Procedures.Result r = new Procedures.Result();
            java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
            if (action == 0) {
                Object[] values = Arrays.copyOf(Arrays.copyOfRange(p, 3, 3 + ACCOUNT_PARAMS.length), ACCOUNT_PARAMS.length + 2);
                values[ACCOUNT_PARAMS.length] = caller;
                values[ACCOUNT_PARAMS.length + 1] = now;
                r.key = ServerDatabase.insert(c, "INSERT INTO User_EmailAccounts (" + String.join(", ", ACCOUNT_PARAMS)
                    + ", UserCode, LastModifiedDate) VALUES (" + "?, ".repeat(ACCOUNT_PARAMS.length + 1) + "?)", values);
                return r;
            }
            int changed;
            if (action == 2) {
                changed = ServerDatabase.update(c, "DELETE FROM User_EmailAccounts WHERE Code = ? AND UserCode = ?", p[1], caller);
                ServerDatabase.update(c, "DELETE FROM User_EmailAccountSyncDetails WHERE EmailAccountCode = ?", p[1]);
            } else if (action == 5) {
                changed = ServerDatabase.update(c, "UPDATE User_EmailAccounts SET Status = ?, LastModifiedDate = ? WHERE Code = ? AND UserCode = ?",
                    p[34], now, p[1], caller);
            } else if (action == 1 || action == 6) {
                int from = action == 1 ? 3 : VACATION_FROM;
                String[] columns = Arrays.copyOfRange(ACCOUNT_PARAMS, from - 3, ACCOUNT_PARAMS.length);
                Object[] values = Arrays.copyOf(Arrays.copyOfRange(p, from, 3 + ACCOUNT_PARAMS.length), columns.length + 3);
                values[columns.length] = now;
                values[columns.length + 1] = p[1];
                values[columns.length + 2] = caller;
                changed = ServerDatabase.update(c, "UPDATE User_EmailAccounts SET " + String.join(" = ?, ", columns)
                    + " = ?, LastModifiedDate = ? WHERE Code = ? AND UserCode = ?", values);
            } else {
                return status(FAILED);
            }
            return changed == 0 ? status(FAILED) : r;
        });

        // (0, account code, owner, signature, reply signature, forward signature, 0, null): the signatures one of the
        // caller's e-mail accounts applies to new mail, replies and forwards (0: none); each must be the caller's own
        procedures.put("GV_UpdateUserEmailAccountSignatureMapping_790", (c, caller, p) -> {
            if (intValue(p[2]) != caller) {
                return status(DENIED);
            }
            for (int i = 3; i <= 5; i++) {
                if (intValue(p[i]) != 0 && ServerDatabase.firstInt(c, "SELECT Code FROM User_MessageSignatures WHERE Code = ?"
                        + " AND UserCode = ? AND Status < 128", intValue(p[i]), caller) == 0) {
                    return status(DENIED);
                }
            }
            return ServerDatabase.update(c, "UPDATE User_EmailAccounts SET ApplySignature = ?, ApplySignatureReply = ?,"
                + " ApplySignatureForward = ?, LastModifiedDate = CURRENT_TIMESTAMP WHERE Code = ? AND UserCode = ?",
                intValue(p[3]), intValue(p[4]), intValue(p[5]), p[1], caller) == 0 ? status(FAILED) : status(OK);
        });
    }
}
