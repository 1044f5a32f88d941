/*
 * STAND-IN: part of the server stand-in (stubs/standin/server), not of the program. The real server
 * of the program cannot be had; this one keeps its data in its own H2 database.
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in's H2 database: creates its tables (the server tables that the client's procedures
 * read, with the columns of the client's local copies, plus the users' passwords) and fills users,
 * their messenger address, a "Contacts" group and their contact lists from the users file.
 */
final class ServerDatabase {

    private static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS Users (Code INT AUTO_INCREMENT PRIMARY KEY, Handle VARCHAR(64) NOT NULL UNIQUE,"
            + " UserID VARCHAR(64), Password VARCHAR(128), Version INT DEFAULT 1 NOT NULL)",
        "CREATE TABLE IF NOT EXISTS UserContact (Code INT AUTO_INCREMENT PRIMARY KEY, TableRef SMALLINT NOT NULL,"
            + " TableRefCode INT NOT NULL, Title VARCHAR(32) DEFAULT '', Name VARCHAR(64), Surname VARCHAR(64))",
        "CREATE TABLE IF NOT EXISTS UserAddress (Code INT AUTO_INCREMENT PRIMARY KEY, TableRef SMALLINT NOT NULL,"
            + " TableRefCode INT NOT NULL, RecordType SMALLINT NOT NULL, City VARCHAR(64), Province VARCHAR(64),"
            + " ProvinceText VARCHAR(64), Country VARCHAR(64), PhoneCountryCode VARCHAR(8), Phone VARCHAR(32),"
            + " PhoneExt VARCHAR(8), Phone2 VARCHAR(32), PhoneExt2 VARCHAR(8), Fax VARCHAR(32),"
            + " PhoneTemplate VARCHAR(32), Email VARCHAR(128), Url VARCHAR(128))",
        "CREATE TABLE IF NOT EXISTS UVAddress (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL,"
            + " UVAddress VARCHAR(128), OnlineStatus SMALLINT DEFAULT 0, IMType SMALLINT DEFAULT 0,"
            + " IMPassword VARCHAR(256), IMServerAddress VARCHAR(128), Status SMALLINT DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS User_ChatContactProfileInstance (Code INT AUTO_INCREMENT PRIMARY KEY,"
            + " UserCode INT NOT NULL, ContactUserCode INT NOT NULL, UVAddressCode INT NOT NULL,"
            + " Status SMALLINT DEFAULT 0, UNIQUE (UserCode, ContactUserCode))",
        "CREATE TABLE IF NOT EXISTS User_ChatContactPermissions (Code INT AUTO_INCREMENT PRIMARY KEY,"
            + " UserCode INT NOT NULL, ContactUserCode INT NOT NULL, ProfileInstanceCode INT NOT NULL,"
            + " DisplayNameFlag SMALLINT DEFAULT 0, DisplayName VARCHAR(128) DEFAULT '', isBlocked SMALLINT DEFAULT 0,"
            + " ArchiveHistory SMALLINT DEFAULT 0, ContactPersonalDetailAccess SMALLINT DEFAULT 1,"
            + " ContactHomeDetailAccess SMALLINT DEFAULT 0, ContactBusinessDetailAccess SMALLINT DEFAULT 0,"
            + " ContactCalendarModuleAccess SMALLINT DEFAULT 0, ContactABModuleAccess SMALLINT DEFAULT 0,"
            + " ContactTaskModuleAccess SMALLINT DEFAULT 0, ContactNoteModuleAccess SMALLINT DEFAULT 0,"
            + " ContactTabooModuleAccess SMALLINT DEFAULT 0, ContactProjectModuleAccess SMALLINT DEFAULT 0,"
            + " ContactInboxModuleAccess SMALLINT DEFAULT 0, UNIQUE (UserCode, ContactUserCode))",
        "CREATE TABLE IF NOT EXISTS User_Category (Code INT AUTO_INCREMENT PRIMARY KEY, UVAddressCode INT NOT NULL,"
            + " Description VARCHAR(128), IndexOffset INT DEFAULT 0, Status SMALLINT DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS User_ChatContactCategory (Code INT AUTO_INCREMENT PRIMARY KEY,"
            + " UserCode INT NOT NULL, UVAddressCode INT NOT NULL, ContactUserCode INT NOT NULL,"
            + " CategoryCode INT NOT NULL, Status SMALLINT DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS User_MessageSignatures (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL,"
            + " TableRef SMALLINT, TableRefCode INT, Description VARCHAR(255), SignatureText CLOB, BitFlags SMALLINT DEFAULT 0,"
            + " IndexOffset SMALLINT DEFAULT 0, CreatedDate TIMESTAMP, LastModifiedDate TIMESTAMP, SignatureTemplateCode INT DEFAULT 0,"
            + " Status SMALLINT DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS User_MessageTrustedSource (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL,"
            + " Type SMALLINT, RecipientType SMALLINT, SourceUserCode INT, EmailAddress VARCHAR(255), Status SMALLINT DEFAULT 0)",
        "ALTER TABLE User_ChatContactPermissions ADD COLUMN IF NOT EXISTS Description VARCHAR(255) DEFAULT ''",
        // the users' folders; folder procedures of later issues fill it
        "CREATE TABLE IF NOT EXISTS GroupFolders (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL, TableRef SMALLINT NOT NULL,"
            + " Description VARCHAR(128), Status SMALLINT DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS GroupPermissions (Code INT AUTO_INCREMENT PRIMARY KEY, GroupCode INT NOT NULL, UserCode INT NOT NULL,"
            + " OwnerUserCode INT NOT NULL, PermissionBits SMALLINT DEFAULT 0, PermissionType SMALLINT DEFAULT 0, Status SMALLINT DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS Invitation (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL, TableRef SMALLINT,"
            + " TableRefCode INT, RecipientType SMALLINT, RecipientUserCode INT, EmailAddress VARCHAR(255), RequestType SMALLINT,"
            + " InvitationDate TIMESTAMP, Status SMALLINT DEFAULT 0, MessageCode INT DEFAULT 0, BitFlags SMALLINT DEFAULT 0)",
        // the users' saved filters (rules, quick actions, search folders), their conditions and actions
        "CREATE TABLE IF NOT EXISTS User_MessageFilters (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL, Type SMALLINT DEFAULT 0,"
            + " FolderCode INT DEFAULT 0, Description VARCHAR(255), Shortcut VARCHAR(64), IndexOffset SMALLINT DEFAULT 0,"
            + " MatchMode SMALLINT DEFAULT 0, Disabled SMALLINT DEFAULT 0, Status SMALLINT DEFAULT 0, LastModifiedDate TIMESTAMP)",
        "CREATE TABLE IF NOT EXISTS User_MessageFilterRules (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL, FilterCode INT NOT NULL,"
            + " RuleField SMALLINT DEFAULT 0, RuleValue VARCHAR(1024), RuleCondition SMALLINT DEFAULT 0, SecondValue VARCHAR(1024),"
            + " BitFlags SMALLINT DEFAULT 0, Status SMALLINT DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS User_MessageFilterActions (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL, FilterCode INT NOT NULL,"
            + " ActionType SMALLINT DEFAULT 0, Parameter VARCHAR(1024), Properties SMALLINT DEFAULT 0, Status SMALLINT DEFAULT 0)"
    };

    private final String url;

    ServerDatabase(File folder) throws SQLException {
        folder.mkdirs();
        url = "jdbc:h2:file:" + new File(folder, "standin").getAbsolutePath();
        try (Connection c = open(); Statement s = c.createStatement()) {
            for (String ddl : SCHEMA) {
                s.execute(ddl);
            }
        }
    }

    Connection open() throws SQLException {
        return DriverManager.getConnection(url, "sa", "");
    }

    /** Reads the users file and makes the database hold its users, addresses, groups and contacts. */
    void loadUsers(File usersFile) throws IOException, SQLException {
        List<String[]> users = new ArrayList<>();
        for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            String[] f = trimmed.split("\\s+");
            if (f.length < 6) {
                throw new IOException(usersFile + ": a line needs 6 fields: " + line);
            }
            users.add(f);
        }
        try (Connection c = open()) {
            c.setAutoCommit(false);
            for (String[] f : users) {
                int code = userCode(c, f[0]);
                if (code == 0) {
                    update(c, "INSERT INTO Users (Handle, UserID, Password) VALUES (?, ?, ?)", f[0], f[0], f[1]);
                    code = userCode(c, f[0]);
                    update(c, "INSERT INTO UserContact (TableRef, TableRefCode, Name, Surname) VALUES (1, ?, ?, ?)", code, f[2], f[3]);
                    int contact = firstInt(c, "SELECT Code FROM UserContact WHERE TableRef = 1 AND TableRefCode = ?", code);
                    update(c, "INSERT INTO UserAddress (TableRef, TableRefCode, RecordType, Email) VALUES (0, ?, 0, ?)", contact, f[4]);
                    update(c, "INSERT INTO UVAddress (UserCode, UVAddress) VALUES (?, ?)", code, f[0]);
                    int uv = firstInt(c, "SELECT Code FROM UVAddress WHERE UserCode = ?", code);
                    update(c, "INSERT INTO User_Category (UVAddressCode, Description) VALUES (?, 'Contacts')", uv);
                } else {
                    update(c, "UPDATE Users SET Password = ? WHERE Code = ?", f[1], code);
                }
            }
            for (String[] f : users) {
                if (f[5].equals("-")) {
                    continue;
                }
                int code = userCode(c, f[0]);
                int uv = firstInt(c, "SELECT Code FROM UVAddress WHERE UserCode = ? ORDER BY Code", code);
                int group = firstInt(c, "SELECT Code FROM User_Category WHERE UVAddressCode = ? ORDER BY Code", uv);
                for (String handle : f[5].split(",")) {
                    int other = userCode(c, handle);
                    if (other == 0 || firstInt(c, "SELECT Code FROM User_ChatContactProfileInstance WHERE UserCode = ? AND ContactUserCode = ?", code, other) != 0) {
                        continue;
                    }
                    update(c, "INSERT INTO User_ChatContactProfileInstance (UserCode, ContactUserCode, UVAddressCode) VALUES (?, ?, ?)", code, other, uv);
                    int instance = firstInt(c, "SELECT Code FROM User_ChatContactProfileInstance WHERE UserCode = ? AND ContactUserCode = ?", code, other);
                    update(c, "INSERT INTO User_ChatContactPermissions (UserCode, ContactUserCode, ProfileInstanceCode) VALUES (?, ?, ?)", code, other, instance);
                    update(c, "INSERT INTO User_ChatContactCategory (UserCode, UVAddressCode, ContactUserCode, CategoryCode) VALUES (?, ?, ?, ?)", code, uv, other, group);
                }
            }
            c.commit();
        }
    }

    static int userCode(Connection c, String handle) throws SQLException {
        return firstInt(c, "SELECT Code FROM Users WHERE Handle = ?", handle);
    }

    static int firstInt(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement p = prepare(c, sql, params); ResultSet r = p.executeQuery()) {
            return r.next() ? r.getInt(1) : 0;
        }
    }

    static int update(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement p = prepare(c, sql, params)) {
            return p.executeUpdate();
        }
    }

    /** Runs an insert and returns the key the database gave the new row. */
    static int insert(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++) {
                p.setObject(i + 1, params[i]);
            }
            p.executeUpdate();
            try (ResultSet keys = p.getGeneratedKeys()) {
                return keys.next() ? keys.getInt(1) : 0;
            }
        }
    }

    static PreparedStatement prepare(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement p = c.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            p.setObject(i + 1, params[i]);
        }
        return p;
    }
}
