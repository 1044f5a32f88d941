/*
 * Reads a user's mail messages either from the local cache database or from server procedures, and
 * applies flag, delete, undelete, move and save operations to both. Each instance serves one query
 * type. loadResultSet turns SQL templates into literal local queries by replacing placeholder
 * tokens. getRemoteResultSet binds the matching server procedure. getResultSet sends some searches
 * straight to the server before deferring to EncryptedResultSet. The static operations call the
 * server when online, then edit the cache tables or mark them dirty for reload; offline they edit
 * the cache alone. Detail fetches share one prepared statement across instances, guarded by a
 * static lock and released by a delayed task.
 */
package app.mail.ops;

import com.uvc.AppContext;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.database.DatabaseUtils;
import com.uvc.database.LocalDatabaseManagerInterface;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.gui.dialogs.GroupMenuHandler;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;

import app.messenger.ui.FolderNode;
import app.messenger.ui.MessageData;

import client.session.ClientSession;
import data.sql.EncryptedResultSet;
import client.db.RefreshMode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ScheduledFuture;

/**
 * Runnable is implemented so that close() can schedule this instance to release the shared detail
 * statement after a delay. run() does nothing if another fetch has claimed the statement in the
 * meantime. Every constructor hands TABLE_NAMES and REMOTE_PROCEDURE_NAMES to the superclass
 * together with the user code.
 */
public class MessageResultSet extends EncryptedResultSet implements Runnable {

    /**
     * getRemoteResultSet and toString index this array by queryType, so its order must follow the
     * TYPE_ constants from TYPE_FOLDER (0) to TYPE_ENCRYPTED_SEARCH (8). TYPE_SEARCH uses its
     * entry only when folders are given; without folders getRemoteResultSet names a separate
     * all-folders procedure inline. TYPE_RECIPIENTS has no branch in getRemoteResultSet, so its
     * entry is never executed.
     */
    private static final String[] REMOTE_PROCEDURE_NAMES = {
            "GV_SelectUserMessages_800",
            "GV_SelectUserMessageRecipients_550",
            "GV_SearchUserMessages_700",
            "GV_SelectMessageDetails_550",
            "GV_SelectUserMessagesByCode_550",
            "GV_SelectUserMessagesByThread_740",
            "",
            "GV_SelectUserMessageHistory_830",
            "GV_SearchUserMessageHistory_830"
    };

    /**
     * markTablesDirty flags these tables for the current user, or for user code 0, so that the
     * cache reloads all message data. For any other user only FollowUp is flagged.
     */
    private static final String[] DIRTY_TABLE_NAMES = {
            "User_Messages", "User_MessageEmailDetails", "User_MessageInstance",
            "FollowUp", "User_MessageEmailRecipients", "User_MessageDetails"
    };

    /**
     * These are the local cache tables that this result set reads. Each constructor passes them to
     * EncryptedResultSet. The content matches DIRTY_TABLE_NAMES.
     */
    private static final String[] TABLE_NAMES = {
            "User_Messages", "User_MessageEmailDetails", "User_MessageInstance",
            "FollowUp", "User_MessageEmailRecipients", "User_MessageDetails"
    };

    /**
     * Column list shared by the message-list queries: 28 columns in a fixed order. Every SELECT_
     * variant and THREAD_QUERIES must keep the same count and positions, because the queries are
     * combined with UNION ALL. This variant reads the sender-side folder, category and contact
     * columns and returns a null received date. The follow-up column reports an overdue flag as
     * 129. For example, FollowUpFlag 1 with a FollowUpDate before now gives 129, flag 1 with a
     * future date stays 1, and any other flag passes through unchanged.
     */
    private static final String SELECT_SENDER_COLUMNS =
            "SELECT User_Messages.Code, User_Messages.FromUserCode, User_Messages.ToUserCode, " +
                    "User_Messages.Cmd, User_Messages.MessageDate, User_Messages.Subject, " +
                    "User_Messages.Handle, User_Messages.BitFlags, User_Messages.Status, User_Messages.FromMessageFolder, " +
                    "User_Messages.Priority, User_Messages.AccountCode, NULL, User_Messages.FromCategoryLinks, " +
                    "User_Messages.FromContactLinks, User_Messages.MessageSize,  User_Messages.AttachmentsSize, " +
                    "User_Messages.BitFlags2, CAST(NULL as TIMESTAMP), " +
                    "User_Messages.InReplyToCode, User_Messages.localBlobLastModifiedDate, " +
                    "CASE WHEN User_Messages.FollowUpFlag = 1 AND User_Messages.FollowUpDate Is NOT NULL AND User_Messages.FollowUpDate < CURRENT_TIMESTAMP THEN CAST(129 as smallint) ELSE User_Messages.FollowUpFlag END, " +
                    "NULL, CAST(0 as smallint), NULL, User_Messages.CreatedDate, User_Messages.RecipientName, User_Messages.BitFlags3 ";

    /**
     * Receiver-side twin of SELECT_SENDER_COLUMNS. Column 10 is MessageFolder, columns 14 and 15
     * are the recipient's category and contact links, and column 19 is ReceivedDate instead of a
     * null timestamp.
     */
    private static final String SELECT_RECEIVER_COLUMNS =
            "SELECT User_Messages.Code, User_Messages.FromUserCode, User_Messages.ToUserCode, " +
                    "User_Messages.Cmd, User_Messages.MessageDate, User_Messages.Subject, " +
                    "User_Messages.Handle, User_Messages.BitFlags, User_Messages.Status, User_Messages.MessageFolder, " +
                    "User_Messages.Priority, User_Messages.AccountCode, NULL, User_Messages.CategoryLinks, " +
                    "User_Messages.ContactLinks, User_Messages.MessageSize,  User_Messages.AttachmentsSize, " +
                    "User_Messages.BitFlags2, User_Messages.ReceivedDate, " +
                    "User_Messages.InReplyToCode, User_Messages.localBlobLastModifiedDate, " +
                    "CASE WHEN User_Messages.FollowUpFlag = 1 AND User_Messages.FollowUpDate Is NOT NULL AND User_Messages.FollowUpDate < CURRENT_TIMESTAMP THEN CAST(129 as smallint) ELSE User_Messages.FollowUpFlag END, " +
                    "NULL, CAST(0 as smallint), NULL, User_Messages.CreatedDate, User_Messages.RecipientName, User_Messages.BitFlags3 ";

    /**
     * Used where a row may belong to the user as sender, as direct receiver or as instance
     * recipient, so User_MessageInstance must be joined; the deleted-messages query LEFT JOINs it.
     * Each CASE tests ToUserCode first, then the instance's RecipientCode, and falls back to the
     * sender columns. For example, a message the user sent to themselves reports MessageFolder,
     * not FromMessageFolder. Column 24 carries the instance's BitFlags, which is NULL when no
     * instance row joined.
     */
    private static final String SELECT_SENDER_OR_RECIPIENT_COLUMNS =
            "SELECT User_Messages.Code, User_Messages.FromUserCode, User_Messages.ToUserCode, " +
                    "User_Messages.Cmd, User_Messages.MessageDate, User_Messages.Subject, " +
                    "User_Messages.Handle, User_Messages.BitFlags, User_Messages.Status, " +
                    "CASE WHEN User_Messages.ToUserCode = userCodeParam THEN User_Messages.MessageFolder WHEN User_MessageInstance.RecipientCode = userCodeParam THEN User_MessageInstance.MessageGroupCode ELSE User_Messages.FromMessageFolder END, " +
                    "User_Messages.Priority, User_Messages.AccountCode, NULL, " +
                    "CASE WHEN User_Messages.ToUserCode = userCodeParam THEN User_Messages.CategoryLinks WHEN User_MessageInstance.RecipientCode = userCodeParam THEN User_MessageInstance.CategoryLinks ELSE User_Messages.FromCategoryLinks END, " +
                    "CASE WHEN User_Messages.ToUserCode = userCodeParam THEN User_Messages.ContactLinks WHEN User_MessageInstance.RecipientCode = userCodeParam THEN User_MessageInstance.ContactLinks ELSE User_Messages.FromContactLinks END, " +
                    "User_Messages.MessageSize,  User_Messages.AttachmentsSize, " +
                    "User_Messages.BitFlags2, CASE WHEN User_Messages.ToUserCode = userCodeParam THEN User_Messages.ReceivedDate ELSE CAST(NULL as TIMESTAMP) END, " +
                    "User_Messages.InReplyToCode, User_Messages.localBlobLastModifiedDate, " +
                    "CASE WHEN User_Messages.FollowUpFlag = 1 AND User_Messages.FollowUpDate Is NOT NULL AND User_Messages.FollowUpDate < CURRENT_TIMESTAMP THEN CAST(129 as smallint) ELSE User_Messages.FollowUpFlag END, " +
                    "NULL, User_MessageInstance.BitFlags, NULL, User_Messages.CreatedDate, User_Messages.RecipientName, User_Messages.BitFlags3 ";

    /**
     * Two-way variant for queries with no instance join. It returns the receiver columns when
     * ToUserCode is the user and the sender columns otherwise. ReceivedDate is returned whichever
     * side applies.
     */
    private static final String SELECT_FOLDER_COLUMNS =
            "SELECT User_Messages.Code, User_Messages.FromUserCode, User_Messages.ToUserCode, " +
                    "User_Messages.Cmd, User_Messages.MessageDate, User_Messages.Subject, " +
                    "User_Messages.Handle, User_Messages.BitFlags, User_Messages.Status, " +
                    "CASE WHEN User_Messages.ToUserCode = userCodeParam THEN User_Messages.MessageFolder ELSE User_Messages.FromMessageFolder END, " +
                    "User_Messages.Priority, User_Messages.AccountCode, NULL, " +
                    "CASE WHEN User_Messages.ToUserCode = userCodeParam THEN User_Messages.CategoryLinks ELSE User_Messages.FromCategoryLinks END, " +
                    "CASE WHEN User_Messages.ToUserCode = userCodeParam THEN User_Messages.ContactLinks ELSE User_Messages.FromContactLinks END, " +
                    "User_Messages.MessageSize,  User_Messages.AttachmentsSize, " +
                    "User_Messages.BitFlags2, User_Messages.ReceivedDate, " +
                    "User_Messages.InReplyToCode, User_Messages.localBlobLastModifiedDate, " +
                    "CASE WHEN User_Messages.FollowUpFlag = 1 AND User_Messages.FollowUpDate Is NOT NULL AND User_Messages.FollowUpDate < CURRENT_TIMESTAMP THEN CAST(129 as smallint) ELSE User_Messages.FollowUpFlag END, " +
                    "NULL, CAST(0 as SMALLINT), NULL, User_Messages.CreatedDate, User_Messages.RecipientName, User_Messages.BitFlags3 ";

    /**
     * Variant for rows reached through the user's User_MessageInstance row. Folder, category and
     * contact links come from the instance. ReceivedDate is returned only when the user is also
     * ToUserCode. Column 24 is the instance BitFlags plus 4, so instance flags 1 give 5; the other
     * variants put 0 or the raw flags there.
     */
    private static final String SELECT_GROUP_COLUMNS =
            "SELECT User_Messages.Code, User_Messages.FromUserCode, User_Messages.ToUserCode, " +
                    "User_Messages.Cmd, User_Messages.MessageDate, User_Messages.Subject, " +
                    "User_Messages.Handle, User_Messages.BitFlags, User_Messages.Status, " +
                    "User_MessageInstance.MessageGroupCode, User_Messages.Priority, User_Messages.AccountCode, " +
                    "NULL, User_MessageInstance.CategoryLinks, " +
                    "User_MessageInstance.ContactLinks, User_Messages.MessageSize,  User_Messages.AttachmentsSize, " +
                    "User_Messages.BitFlags2, CASE WHEN User_Messages.ToUserCode = userCodeParam THEN User_Messages.ReceivedDate ELSE CAST(NULL as TIMESTAMP) END, " +
                    "User_Messages.InReplyToCode, User_Messages.localBlobLastModifiedDate, " +
                    "CASE WHEN User_Messages.FollowUpFlag = 1 AND User_Messages.FollowUpDate Is NOT NULL AND User_Messages.FollowUpDate < CURRENT_TIMESTAMP THEN CAST(129 as smallint) ELSE User_Messages.FollowUpFlag END, " +
                    "NULL, User_MessageInstance.BitFlags + 4, NULL, User_Messages.CreatedDate, User_Messages.RecipientName, User_Messages.BitFlags3 ";

    /**
     * Folder listing queries, which loadResultSet picks and joins: 0 is sent rows, 1 received
     * rows, 2 the user's group instances, and 3 deleted rows of all three kinds. The tokens
     * userCodeParam, folderCodeParam and folderTypeParam are replaced textually with integers.
     * folderTypeParam 255 applies no StatusFolderType filter, 0 keeps StatusFolderType up to 256,
     * and 1 to 4 select 256, 0, 512 and 768. The received query accepts only 255 and 0, so for
     * types 1 to 4 it yields nothing. Each entry ends in a space, so "UNION ALL " can be appended
     * directly.
     */
    private static final String[] MESSAGE_QUERIES_BY_FOLDER = {
            // sent messages
            SELECT_SENDER_COLUMNS +
                    "FROM User_Messages " +
                    "WHERE User_Messages.FromUserCode = userCodeParam AND User_Messages.FromMessageFolder = folderCodeParam AND \t " +
                    "User_Messages.StatusDeleted1 = 0 AND ( folderTypeParam = 255 OR " +
                    "(folderTypeParam = 0 AND User_Messages.StatusFolderType <= 256) OR (folderTypeParam = 1 AND User_Messages.StatusFolderType = 256) OR " +
                    "(folderTypeParam = 2 AND User_Messages.StatusFolderType = 0) OR (folderTypeParam = 3 AND User_Messages.StatusFolderType = 512) OR " +
                    "(folderTypeParam = 4 AND User_Messages.StatusFolderType = 768) ) AND (User_Messages.Cmd IN (0,1,6,7) OR User_Messages.Cmd >= 100) " +
                    "AND User_Messages.UserCode = userCodeParam ",

            // received messages
            SELECT_RECEIVER_COLUMNS +
                    "FROM User_Messages " +
                    "WHERE User_Messages.ToUserCode = userCodeParam AND User_Messages.MessageFolder = folderCodeParam AND " +
                    "      User_Messages.StatusDeleted2 = 0 AND ( folderTypeParam = 255 OR " +
                    "(folderTypeParam = 0 AND User_Messages.StatusFolderType <= 256) ) AND (User_Messages.Cmd IN (0,1,6,7) OR User_Messages.Cmd >= 100) " +
                    "AND User_Messages.UserCode = userCodeParam ",

            // group message instances
            SELECT_GROUP_COLUMNS +
                    "FROM User_MessageInstance " +
                    "INNER JOIN User_Messages ON User_MessageInstance.UserMessageCode = User_Messages.Code AND " +
                    "User_MessageInstance.RecipientCode = userCodeParam AND User_MessageInstance.UserCode = userCodeParam " +
                    "WHERE User_MessageInstance.MessageGroupCode = folderCodeParam AND (  " +
                    "( folderTypeParam IN (1,2,3,4,5,255) AND    User_MessageInstance.RecipientType = 50 AND User_MessageInstance.StatusDeleted1 = 0  ) OR  " +
                    "( folderTypeParam IN (0,5,255) AND    User_MessageInstance.RecipientType IN (0,1,2) AND User_MessageInstance.StatusDeleted2 = 0  )  ) AND " +
                    "( folderTypeParam IN (5,255) OR (folderTypeParam = 0 AND User_Messages.StatusFolderType <= 256) OR (folderTypeParam = 1 AND User_Messages.StatusFolderType = 256) " +
                    "OR (folderTypeParam = 2 AND User_Messages.StatusFolderType = 0) OR (folderTypeParam = 3 AND User_Messages.StatusFolderType = 512) OR (folderTypeParam = 4 AND User_Messages.StatusFolderType = 768) ) " +
                    "AND (User_Messages.Cmd IN (0,1,6,7) OR User_Messages.Cmd >= 100) AND User_Messages.UserCode = userCodeParam ",

            // deleted messages
            SELECT_SENDER_OR_RECIPIENT_COLUMNS +
                    "FROM User_Messages LEFT JOIN User_MessageInstance ON User_MessageInstance.UserMessageCode = User_Messages.Code AND " +
                    "User_MessageInstance.RecipientCode = userCodeParam AND User_MessageInstance.UserCode = userCodeParam " +
                    "WHERE ( (    " +
                    "(User_Messages.FromUserCode = userCodeParam AND User_Messages.StatusDeleted1 = 2) OR    " +
                    "(User_MessageInstance.RecipientType = 50 AND User_MessageInstance.RecipientCode = userCodeParam AND User_MessageInstance.StatusDeleted1 = 2)    " +
                    ") OR ( \t(User_Messages.ToUserCode = userCodeParam AND User_Messages.StatusDeleted2 = 4) OR " +
                    "\t(User_MessageInstance.RecipientType IN (0,1,2) AND User_MessageInstance.RecipientCode = userCodeParam AND User_MessageInstance.StatusDeleted2 = 4)    " +
                    ")  ) AND " +
                    "(User_Messages.Cmd IN (0,1,6,7) OR User_Messages.Cmd >= 100) AND User_Messages.UserCode = userCodeParam "
    };

    /**
     * Recipient rows for every message the user can see in one folder, in eight columns. The
     * user-instance half returns MessageGroupCode and a final 0; the external-email half returns 0
     * and RecipientUserCode. User_MessageInstance2 is the user's own instance of each message.
     * Because it is LEFT JOINed, its conditions fail when the user has none, and only the
     * FromUserCode and ToUserCode tests remain. folderTypeParam 5 switches the deletion tests from
     * 0 to the trashed values 2 and 4. Status below 128 excludes recipients that addUpdateMessage
     * has retired.
     */
    private static final String[] MESSAGE_INSTANCE_RECIPIENT_QUERIES = {
            // sender/receiver users
            "SELECT User_MessageInstance.UserMessageCode, User_MessageInstance.RecipientType, User_MessageInstance.RecipientCode, User_MessageInstance.MessageGroupCode, " +
                    "User_MessageInstance.RecipientName, User_MessageInstance.BitFlags, User_MessageInstance.Status, 0 " +
                    "FROM User_MessageInstance " +
                    "INNER JOIN User_Messages ON User_MessageInstance.UserMessageCode = User_Messages.Code AND " +
                    "User_Messages.UserCode = userCodeParam " +
                    "LEFT JOIN User_MessageInstance User_MessageInstance2 ON User_MessageInstance2.UserMessageCode = User_Messages.Code AND " +
                    "User_MessageInstance2.RecipientCode = userCodeParam AND User_MessageInstance2.UserCode = userCodeParam " +
                    "WHERE ( ( folderTypeParam IN (1,2,3,4,5,255) AND " +
                    "( \t(User_Messages.FromUserCode = userCodeParam AND ((folderTypeParam != 5 AND User_Messages.StatusDeleted1 = 0) OR " +
                    "(folderTypeParam = 5 AND User_Messages.StatusDeleted1 = 2)) AND (folderTypeParam = 1 OR folderTypeParam = 5 OR User_Messages.FromMessageFolder = folderCodeParam)) OR    " +
                    "(User_MessageInstance2.RecipientType = 50 AND User_MessageInstance2.RecipientCode = userCodeParam AND (folderTypeParam = 5 OR User_MessageInstance2.MessageGroupCode = folderCodeParam) AND ((folderTypeParam != 5 AND User_MessageInstance2.StatusDeleted1 = 0) OR (folderTypeParam = 5 AND User_MessageInstance2.StatusDeleted1 = 2)) ) " +
                    "\t)    ) OR    " +
                    "( folderTypeParam IN (0,5,255) AND ( \t(User_Messages.ToUserCode = userCodeParam AND ((folderTypeParam != 5 AND User_Messages.StatusDeleted2 = 0) OR " +
                    "(folderTypeParam = 5 AND User_Messages.StatusDeleted2 = 4)) AND (folderTypeParam = 5 OR User_Messages.MessageFolder = folderCodeParam)) OR \t" +
                    "(User_MessageInstance2.RecipientType IN (0,1,2) AND User_MessageInstance2.RecipientCode = userCodeParam AND (folderTypeParam = 5 OR User_MessageInstance2.MessageGroupCode = folderCodeParam) AND ((folderTypeParam != 5 AND User_MessageInstance2.StatusDeleted2 = 0) OR " +
                    "(folderTypeParam = 5 AND User_MessageInstance2.StatusDeleted2 = 4)) ) " +
                    "\t)    )  ) AND " +
                    "( folderTypeParam IN (5,255) OR (folderTypeParam = 0 AND User_Messages.StatusFolderType <= 256) OR (folderTypeParam = 1 AND User_Messages.StatusFolderType = 256) OR " +
                    "(folderTypeParam = 2 AND User_Messages.StatusFolderType = 0) OR (folderTypeParam = 3 AND User_Messages.StatusFolderType = 512) OR (folderTypeParam = 4 AND User_Messages.StatusFolderType = 768) ) " +
                    "AND User_MessageInstance.RecipientType IN (0,1,2) AND User_MessageInstance.Status < 128 AND User_MessageInstance.UserCode = userCodeParam " +

                    // external email recipients
                    "UNION ALL " +
                    "SELECT User_MessageEmailRecipients.UserMessageCode, User_MessageEmailRecipients.RecipientType, User_MessageEmailRecipients.RecipientCode, 0, " +
                    "\tUser_MessageEmailRecipients.RecipientUserName, CAST(0 as smallint), User_MessageEmailRecipients.Status, " +
                    "\tUser_MessageEmailRecipients.RecipientUserCode " +
                    "FROM User_MessageEmailRecipients " +
                    "INNER JOIN User_Messages ON User_MessageEmailRecipients.UserMessageCode = User_Messages.Code AND " +
                    "User_Messages.UserCode = userCodeParam " +
                    "LEFT JOIN User_MessageInstance User_MessageInstance2 ON User_MessageInstance2.UserMessageCode = User_Messages.Code AND " +
                    "User_MessageInstance2.RecipientCode = userCodeParam AND User_MessageInstance2.UserCode = userCodeParam " +
                    "WHERE ( ( folderTypeParam IN (1,2,3,4,5,255) AND " +
                    "( \t(User_Messages.FromUserCode = userCodeParam AND ((folderTypeParam != 5 AND User_Messages.StatusDeleted1 = 0) OR (folderTypeParam = 5 AND User_Messages.StatusDeleted1 = 2)) AND (folderTypeParam = 5 OR User_Messages.FromMessageFolder = folderCodeParam)) OR    " +
                    "(User_MessageInstance2.RecipientType = 50 AND User_MessageInstance2.RecipientCode = userCodeParam AND (folderTypeParam = 5 OR User_MessageInstance2.MessageGroupCode = folderCodeParam) AND ((folderTypeParam != 5 AND User_MessageInstance2.StatusDeleted1 = 0) OR (folderTypeParam = 5 AND User_MessageInstance2.StatusDeleted1 = 2)) ) " +
                    "\t)    ) OR    ( folderTypeParam IN (0,5,255) AND " +
                    "(\t(User_Messages.ToUserCode = userCodeParam AND ((folderTypeParam != 5 AND User_Messages.StatusDeleted2 = 0) OR (folderTypeParam = 5 AND User_Messages.StatusDeleted2 = 4)) AND (folderTypeParam = 5 OR User_Messages.MessageFolder = folderCodeParam)) OR \t" +
                    "(User_MessageInstance2.RecipientType IN (0,1,2) AND User_MessageInstance2.RecipientCode = userCodeParam AND (folderTypeParam = 5 OR User_MessageInstance2.MessageGroupCode = folderCodeParam) AND ((folderTypeParam != 5 AND User_MessageInstance2.StatusDeleted2 = 0) OR " +
                    "(folderTypeParam = 5 AND User_MessageInstance2.StatusDeleted2 = 4)) ) \t" +
                    ")    )  ) AND ( folderTypeParam IN (5,255) OR (folderTypeParam = 0 AND User_Messages.StatusFolderType <= 256) OR (folderTypeParam = 1 AND User_Messages.StatusFolderType = 256) OR " +
                    "(folderTypeParam = 2 AND User_Messages.StatusFolderType = 0) OR (folderTypeParam = 3 AND User_Messages.StatusFolderType = 512) OR (folderTypeParam = 4 AND User_Messages.StatusFolderType = 768) ) AND " +
                    "User_MessageEmailRecipients.Status <  128 AND User_MessageEmailRecipients.UserCode = userCodeParam "
    };

    /**
     * Runs the local database's full-text function and returns one key per hit. It takes key slot
     * 0 for User_Messages, slot 2 for the recipients table and slot 1 otherwise; insertTempCodes
     * stores that value as a message code. tablesParam becomes a list of quoted upper-case table
     * names. For TYPE_SEARCH the single '?' is bound to the search text. For TYPE_FOLDER_BY_USER
     * it is replaced with a quoted literal, because that text is executed as an INSERT ... SELECT
     * rather than prepared.
     */
    private static final String FULLTEXT_SEARCH_QUERY = "SELECT CASE WHEN FT.TABLE='USER_MESSAGES' THEN FT.KEYS[0] WHEN FT.TABLE='USER_MESSAGEEMAILRECIPIENTS' THEN FT.KEYS[2] ELSE FT.KEYS[1] END " +
            "FROM FTL_SEARCH_DATA(?, 50000, 0) FT WHERE FT.TABLE IN (tablesParam) ";

    /**
     * Local search queries. Each is inner-joined with the temporary tpMessageCodeArray, so matches
     * are limited to the codes that createTempCodes loaded beforehand. Index 0 filters unencrypted
     * messages with the LIKE clauses that buildSearchQuery puts in place of searchFilterParam.
     * Index 1 returns code, sender, a zero column and the stored body of encrypted messages, with
     * no text filter. Index 2 matches external recipient names. Every '?' is bound to the same
     * search text.
     */
    private static final String[] SEARCH_QUERIES = {
            "SELECT User_Messages.Code FROM User_Messages LEFT JOIN User_MessageDetails ON User_Messages.Code = User_MessageDetails.UserMessageCode " +
                    "INNER JOIN tpMessageCodeArray ON User_Messages.Code = tpMessageCodeArray.Code " +
                    "WHERE User_Messages.StatusEncrypted = 0 AND (searchFilterParam)",

            "SELECT User_Messages.Code, User_Messages.FromUserCode, CAST(0 AS INT), User_MessageDetails.Message " +
                    "FROM User_Messages INNER JOIN User_MessageDetails ON User_Messages.Code = User_MessageDetails.UserMessageCode " +
                    "INNER JOIN tpMessageCodeArray ON User_Messages.Code = tpMessageCodeArray.Code " +
                    "WHERE User_Messages.StatusEncrypted > 0 ",

            "SELECT User_MessageEmailRecipients.UserMessageCode FROM User_MessageEmailRecipients " +
                    "INNER JOIN tpMessageCodeArray ON User_MessageEmailRecipients.UserMessageCode = tpMessageCodeArray.Code " +
                    "WHERE  CAST(User_MessageEmailRecipients.RecipientUserName AS VARCHAR_IGNORECASE) LIKE ? "
    };

    /**
     * Recipient rows for an explicit list of messages, in the same eight columns as
     * MESSAGE_INSTANCE_RECIPIENT_QUERIES. loadResultSet uses this query when messageCodeIn is set
     * and fills messageCodeInParam through toCodeList.
     */
    private static final String RECIPIENT_QUERY =
            // sender/receiver users
            "SELECT User_MessageInstance.UserMessageCode, User_MessageInstance.RecipientType, User_MessageInstance.RecipientCode, User_MessageInstance.MessageGroupCode, " +
                    "User_MessageInstance.RecipientName, User_MessageInstance.BitFlags, User_MessageInstance.Status, 0 " +
                    "FROM User_MessageInstance " +
                    "WHERE User_MessageInstance.UserMessageCode IN (messageCodeInParam) AND " +
                    "User_MessageInstance.RecipientType IN (0,1,2) AND User_MessageInstance.Status < 128 AND User_MessageInstance.UserCode = userCodeParam " +

                    // external email recipients
                    "UNION ALL " +
                    "SELECT User_MessageEmailRecipients.UserMessageCode, User_MessageEmailRecipients.RecipientType, User_MessageEmailRecipients.RecipientCode, 0, " +
                    "\tUser_MessageEmailRecipients.RecipientUserName, CAST(0 as smallint), User_MessageEmailRecipients.Status, " +
                    "\tUser_MessageEmailRecipients.RecipientUserCode " +
                    "FROM User_MessageEmailRecipients " +
                    "WHERE User_MessageEmailRecipients.UserMessageCode IN (messageCodeInParam) AND " +
                    "User_MessageEmailRecipients.Status <  128 AND User_MessageEmailRecipients.UserCode = userCodeParam ";

    /**
     * Detail row for one message, bound by position: message code first, then user code. It has
     * thirteen columns, which loadResultSet reads zero-based: index 5 is LastModifiedDate, 6
     * localBlobLastModifiedDate, 10 FromUserCode, 11 the joined User_MessageDetails code and 12
     * BitFlags2. Every other table is LEFT JOINed, so a message with no details row still returns
     * a row.
     */
    private static final String[] MESSAGE_DETAIL_QUERIES = {
            // fetch message details
            "SELECT User_MessageDetails.MessageObject, User_MessageDetails.Message, FollowUp.FollowUpMessage, FollowUp.FollowUpDate, " +
                    "User_MessageDetails.MessageHeaders, User_Messages.LastModifiedDate, User_Messages.localBlobLastModifiedDate, " +
                    "User_Messages.DelayedSendDate, User_MessageEmailDetails.MessageID, User_MessageEmailDetails.InReplyTo, " +
                    "User_Messages.FromUserCode, User_MessageDetails.UserMessageCode, User_Messages.BitFlags2 " +
                    "FROM User_Messages " +
                    "LEFT JOIN User_MessageDetails ON User_Messages.Code = User_MessageDetails.UserMessageCode " +
                    "LEFT JOIN FollowUp ON User_Messages.Code = FollowUp.TableRefCode AND " +
                    "FollowUp.TableRef = 100 AND User_Messages.UserCode = FollowUp.UserCode " +
                    "LEFT JOIN User_MessageEmailDetails ON User_MessageEmailDetails.UserMessageCode = User_Messages.Code " +
                    "WHERE User_Messages.Code = ? AND User_Messages.UserCode = ?"
    };

    /**
     * Rows for explicit message codes, in the 28-column shape. The first half returns the user's
     * own sender or receiver rows; the second returns rows reached through the user's group
     * instances. The instance half accepts StatusDeleted1 and StatusDeleted2 up to 4. Trashed
     * instances (2 and 4) are therefore returned, while the hard-deleted values that
     * deleteMessages writes locally (2050 and 4100) are not.
     */
    private static final String[] MESSAGE_BY_CODE_QUERIES = {
            // sender/receiver messages
            SELECT_FOLDER_COLUMNS +
                    "FROM User_Messages " +
                    "WHERE User_Messages.Code IN (messageCodeInParam) AND User_Messages.UserCode = userCodeParam AND " +
                    "(User_Messages.FromUserCode = userCodeParam OR User_Messages.ToUserCode = userCodeParam) " +

                    "UNION ALL " +

                    // group messages
                    SELECT_GROUP_COLUMNS +
                    "FROM User_Messages " +
                    "INNER JOIN User_MessageInstance ON User_MessageInstance.UserMessageCode = User_Messages.Code " +
                    "WHERE User_Messages.Code IN (messageCodeInParam) AND User_Messages.UserCode = userCodeParam AND " +
                    "User_MessageInstance.RecipientCode = userCodeParam AND User_MessageInstance.UserCode = userCodeParam AND " +
                    "User_MessageInstance.StatusDeleted1 <= 4 AND User_MessageInstance.StatusDeleted2 <= 4 "
    };

    /**
     * Folder-by-user lookups with a 29th column holding the user code. Index 0 matches Handle or
     * external recipient names with LIKE on both the sender and the receiver side, so
     * loadResultSet binds the same pattern to all four '?'; for term ann the pattern is %ann%.
     * Index 1 reads the codes that insertTempCodes placed in tpMessageCodeArray. It drops messages
     * the user has deleted on their own side.
     */
    private static final String[] SEARCH_MESSAGE_QUERIES = {
            // search by handle or recipient name
            SELECT_SENDER_COLUMNS + ", userCodeParam " +
                    "FROM User_Messages WHERE User_Messages.UserCode = userCodeParam AND " +
                    "User_Messages.FromUserCode = userCodeParam AND ( User_Messages.Handle LIKE ? " +
                    "OR EXISTS(SELECT Code FROM User_MessageEmailRecipients WHERE " +
                    "User_MessageEmailRecipients.UserMessageCode = User_Messages.code AND " +
                    "User_MessageEmailRecipients.Status < 128 AND User_MessageEmailRecipients.RecipientUserName LIKE ?) )  " +
                    "AND User_Messages.StatusDeleted1 = 0 " +

                    "UNION ALL " +

                    SELECT_RECEIVER_COLUMNS + ", userCodeParam " +
                    "FROM User_Messages WHERE User_Messages.UserCode = userCodeParam AND " +
                    "User_Messages.ToUserCode = userCodeParam AND ( User_Messages.Handle LIKE ? " +
                    "OR EXISTS(SELECT Code FROM User_MessageEmailRecipients WHERE " +
                    "User_MessageEmailRecipients.UserMessageCode = User_Messages.code AND " +
                    "User_MessageEmailRecipients.Status < 128 AND User_MessageEmailRecipients.RecipientUserName LIKE ?) )  " +
                    "AND User_Messages.StatusDeleted2 = 0 ",

            // messages listed in tpMessageCodeArray
            SELECT_FOLDER_COLUMNS + ", userCodeParam " +
                    "FROM User_Messages " +
                    "INNER JOIN tpMessageCodeArray ON User_Messages.Code = tpMessageCodeArray.Code " +
                    "WHERE User_Messages.UserCode = userCodeParam AND " +
                    "( (User_Messages.FromUserCode = userCodeParam AND User_Messages.StatusDeleted1 = 0) OR " +
                    "(User_Messages.ToUserCode = userCodeParam AND User_Messages.StatusDeleted2 = 0) ) "
    };

    /**
     * Thread lookup in the 28-column shape. Email detail columns fill slots that the other
     * variants leave NULL: 12 AccountCode, 13 MessageID, 19 the email ReceivedDate, 23 InReplyTo
     * and 25 MessageUID. The query has no WHERE clause. loadResultSet appends one, and appends the
     * text again after a UNION when replies are wanted.
     */
    private static final String[] THREAD_QUERIES = {
            // messages with their email details
            "SELECT User_Messages.Code, User_Messages.FromUserCode, User_Messages.ToUserCode, " +
                    "User_Messages.Cmd, User_Messages.MessageDate, User_Messages.Subject, " +
                    "User_Messages.Handle, User_Messages.BitFlags, User_Messages.Status, " +
                    "CASE WHEN User_Messages.ToUserCode = userCodeParam THEN User_Messages.MessageFolder ELSE User_Messages.FromMessageFolder END, " +
                    "User_Messages.Priority, User_MessageEmailDetails.AccountCode, User_MessageEmailDetails.MessageID, " +
                    "CASE WHEN User_Messages.ToUserCode = userCodeParam THEN User_Messages.CategoryLinks ELSE User_Messages.FromCategoryLinks END, " +
                    "CASE WHEN User_Messages.ToUserCode = userCodeParam THEN User_Messages.ContactLinks ELSE User_Messages.FromContactLinks END, " +
                    "User_Messages.MessageSize,  User_Messages.AttachmentsSize, " +
                    "User_Messages.BitFlags2, User_MessageEmailDetails.ReceivedDate, " +
                    "User_Messages.InReplyToCode, User_Messages.localBlobLastModifiedDate, " +
                    "CASE WHEN User_Messages.FollowUpFlag = 1 AND User_Messages.FollowUpDate Is NOT NULL AND User_Messages.FollowUpDate < CURRENT_TIMESTAMP THEN CAST(129 as smallint) ELSE User_Messages.FollowUpFlag END, " +
                    "User_MessageEmailDetails.InReplyTo, CAST(0 as SMALLINT), User_MessageEmailDetails.MessageUID, " +
                    "User_Messages.CreatedDate, User_Messages.RecipientName, User_Messages.BitFlags3 " +
                    "FROM User_Messages " +
                    "LEFT JOIN User_MessageEmailDetails ON User_Messages.Code = User_MessageEmailDetails.UserMessageCode AND User_MessageEmailDetails.UserCode = userCodeParam "
    };

    /**
     * Returns external recipient names of messages the user sent with Status 0, newest message
     * first, capped at 3000 rows. A name repeats once for each message it appears on.
     */
    private static final String RECENT_RECIPIENTS_QUERY =
            "SELECT User_MessageEmailRecipients.RecipientUserName " +
                    "FROM User_MessageEmailRecipients " +
                    "INNER JOIN User_Messages ON User_MessageEmailRecipients.UserMessageCode = User_Messages.Code AND " +
                    "User_Messages.UserCode = userCodeParam " +
                    "WHERE User_Messages.FromUserCode = userCodeParam AND " +
                    "User_Messages.Status = 0 AND User_MessageEmailRecipients.Status < 128 AND " +
                    "User_MessageEmailRecipients.UserCode = userCodeParam " +
                    "ORDER BY User_Messages.MessageDate DESC LIMIT 3000 ";

    /**
     * Selects the branch taken in loadResultSet, getRemoteResultSet and getResultSet, and indexes
     * REMOTE_PROCEDURE_NAMES. Constructors without a queryType argument fix it themselves.
     */
    private int queryType = 0;
    /**
     * Built-in folder type. It is used only while folderCode is 0; a nonzero folderCode sends 255
     * instead. Type 5 selects the deleted-messages query.
     */
    int folderType;
    /**
     * User folder code. 0 means the built-in folder named by folderType.
     */
    private int folderCode;
    /**
     * Single message for detail fetches and thread lookups. A thread lookup with messageCode 0
     * uses messageId instead.
     */
    int messageCode;
    /**
     * When nonzero, a thread lookup also returns the messages whose InReplyToCode equals it.
     */
    private int inReplyToCode;
    /**
     * Comma-separated message codes. They go to the server as given, but toCodeList rebuilds them
     * before they enter local SQL.
     */
    private String messageCodeIn;
    /**
     * Email Message-ID anchor for a thread lookup; it is used only when messageCode is 0 and the
     * ID is not empty.
     */
    private String messageId;
    private String handle;
    /**
     * Folders to search. When messageList is also null, the search covers all folders.
     */
    private FolderNode[] folders;
    /**
     * Explicit messages to search. When this is set, collectSearchMessages ignores folders.
     */
    private ArrayList messageList;
    /**
     * Used by detail fetches only. Together with notSpam, it turns server folder type 0 into 2.
     */
    private boolean includeDeleted = false;
    /**
     * Second user code passed to the search procedures. For a folder-by-user lookup with no terms,
     * it replaces the current user as the server's lookup argument.
     */
    private int fallbackUserCode;
    /**
     * Folder-by-user and encrypted-search terms. The server receives them joined with ';'; local
     * lookups search each term in full text or only the first with LIKE.
     */
    private String[] searchTerms;
    /**
     * When set, folder-by-user lookups and encrypted searches go straight to the server in
     * getResultSet.
     */
    private boolean includeFullText;
    /**
     * Search pattern. loadResultSet rewrites it in place into full-text syntax, so a second load
     * would rewrite text that is already rewritten.
     */
    private String searchText;
    /**
     * searchBody, searchSubject and searchHandle choose the tables searched with full text and the
     * LIKE clauses in buildSearchQuery. searchBody also gates the server folder search.
     */
    private boolean searchBody;
    private boolean searchSubject;
    private boolean searchHandle;
    /**
     * Selects the encrypted path: SEARCH_QUERIES[1] locally, executeFindEncrypted remotely, and
     * only messages with flag bit 0x200 in collectSearchMessages.
     */
    private boolean encryptedSearch;

    /**
     * Pending delayed release of the shared detail statement. It is static, so one task exists for
     * all instances.
     */
    private static ScheduledFuture scheduledTask = null;
    /**
     * Detail query prepared by the first fetch that claims it, on a pooled connection. Later
     * claiming fetches reuse it until releaseResources closes it and returns its connection.
     */
    private static PreparedStatement cachedStatement = null;
    /**
     * Guards scheduledTask, cachedStatement, timerScheduled and localDbManager.
     */
    private static final Object lock = new Object();
    /**
     * True while one instance is using cachedStatement, from deferClose until that instance's
     * close(). Meanwhile, other fetches prepare their own statement, and a delayed run() leaves
     * the shared statement open.
     */
    private static boolean timerScheduled = false;
    /**
     * Manager that supplied the cached statement's connection. releaseResources needs it to return
     * that connection.
     */
    private static LocalDatabaseManagerInterface localDbManager = null;
    /**
     * True only on the instance that set timerScheduled, so that its close() schedules the
     * release.
     */
    private boolean deferred = false;

    /**
     * Set by a detail fetch that finds a stale local row: true when BitFlags2 lacks bit 0x08.
     * getRemoteResultSet reads it.
     */
    boolean notSpam = false;
    /**
     * Set together with notSpam: true when the local row joined a User_MessageDetails record.
     */
    boolean hasAttachments = false;

    /**
     * Set by loadResultSet for searches. It is true for unencrypted searches when the engine
     * supports full text and, if a message list or folders are given, more than 500 messages are
     * in scope.
     */
    public boolean useFullText = false;
    /**
     * Set by getResultSet for body searches over given messages or folders. It becomes true once
     * five messages in scope have isFlagged, requiresAck and status bit 0x08 all clear.
     */
    public boolean fullTextMatch = false;

    /**
     * Each query type value equals its index in REMOTE_PROCEDURE_NAMES.
     */
    public static final int TYPE_FOLDER = 0;
    public static final int TYPE_MESSAGE_INSTANCE = 1;
    public static final int TYPE_SEARCH = 2;
    public static final int TYPE_MESSAGE_DETAIL_FETCH = 3;
    public static final int TYPE_MESSAGE_BY_CODE = 4;
    public static final int TYPE_THREAD = 5;
    public static final int TYPE_RECIPIENTS = 6;
    public static final int TYPE_FOLDER_BY_USER = 7;
    public static final int TYPE_ENCRYPTED_SEARCH = 8;

    // set when the local result set already holds the row to return
    boolean hasPending = false;

    /**
     * @param queryType       Type of query.
     * @param folderType      Folder type.
     * @param folderCode      Code of existing user extra folder.
     * @param userCode        Unique ID of user whose messages will be returned.
     * @param messageCodeIn   Comma separated list of message codes to include. null to ignore.
     * @param application     AbstractApplication for the Client Session.
     */
    public MessageResultSet(int queryType, final int folderType, final int folderCode, final int userCode,
                            final String messageCodeIn, AppContext application) {
        super(userCode, application, false, TABLE_NAMES, REMOTE_PROCEDURE_NAMES);
        this.queryType = queryType;
        this.folderType = folderType;
        this.folderCode = folderCode;
        this.messageCodeIn = messageCodeIn;
        // A code list shorter than 50 characters, such as "101,102", sets the inherited
        // recordLimit to 1000. A null or longer list keeps the inherited value.
        if(messageCodeIn != null && messageCodeIn.length() < 50) {
            recordLimit = 1000;
        }
    }

    /**
     * Detail-fetch instance, reached only through startQueuedUpdate. recordLimit is always 1000
     * here.
     */
    private MessageResultSet(int folderType, int messageCode, int userCode, int folderCode, boolean includeDeleted, AppContext application) {
        super(userCode, application, false, TABLE_NAMES, REMOTE_PROCEDURE_NAMES);
        queryType = TYPE_MESSAGE_DETAIL_FETCH;
        this.folderType = folderType;
        this.messageCode = messageCode;
        this.folderCode = folderCode;
        this.includeDeleted = includeDeleted;
        recordLimit = 1000;
    }

    /**
     * Search instance for TYPE_SEARCH or TYPE_ENCRYPTED_SEARCH. folderType and folderCode stay 0.
     */
    public MessageResultSet(int queryType, FolderNode[] folders, ArrayList messageList, int userCode,
                            int fallbackUserCode, String[] searchTerms, boolean searchBody, boolean searchSubject,
                            boolean searchHandle, String searchText, boolean encryptedSearch, boolean includeFullText,
                            AppContext application) {
        super(userCode, application, false, TABLE_NAMES, REMOTE_PROCEDURE_NAMES);
        this.queryType = queryType;
        this.folders = folders;
        this.messageList = messageList;
        this.fallbackUserCode = fallbackUserCode;
        this.searchTerms = searchTerms;
        this.searchBody = searchBody;
        this.searchSubject = searchSubject;
        this.searchHandle = searchHandle;
        this.searchText = searchText;
        this.encryptedSearch = encryptedSearch;
        this.includeFullText = includeFullText;
    }

    /**
     * Same as the first constructor, but folderCode stays 0, so the folder SQL receives folderType
     * itself rather than 255.
     */
    public MessageResultSet(int queryType, final int folderType, final int userCode,
                            final String messageCodeIn, AppContext application) {
        super(userCode, application, false, TABLE_NAMES, REMOTE_PROCEDURE_NAMES);
        this.queryType = queryType;
        this.folderType = folderType;
        this.messageCodeIn = messageCodeIn;
        if(messageCodeIn != null && messageCodeIn.length() < 50) {
            recordLimit = 1000;
        }
    }

    /**
     * Thread instance. folderType 0 is what the thread procedure receives as its first argument.
     */
    public MessageResultSet(int userCode, int messageCode, String messageId, int inReplyToCode, String handle,
                            AppContext application) {
        super(userCode, application, false, TABLE_NAMES, REMOTE_PROCEDURE_NAMES);
        queryType = TYPE_THREAD;
        folderType = 0;
        this.messageCode = messageCode;
        this.messageId = messageId;
        this.inReplyToCode = inReplyToCode;
        this.handle = handle;
    }

    /**
     * Folder-by-user instance. getResultSet keeps it local only when includeFullText is false,
     * terms are given, and either there is a single term or the cache has caching and full-text
     * support.
     */
    public MessageResultSet(int userCode, int fallbackUserCode, String[] searchTerms, boolean includeFullText,
                            AppContext application) {
        super(userCode, application, false, TABLE_NAMES, REMOTE_PROCEDURE_NAMES);
        queryType = TYPE_FOLDER_BY_USER;
        this.fallbackUserCode = fallbackUserCode;
        this.searchTerms = searchTerms;
        this.includeFullText = includeFullText;
    }

    /**
     * @param userCode       User ID Code for the tables to be cached.
     * @param application     AbstractApplication for the Client Session.
     */
    private MessageResultSet(int userCode, AppContext application) {
        // Instance without query arguments; queryType stays TYPE_FOLDER. The static sync helpers
        // use it only for isCacheable, setSlowSync and refreshCache.
        super(userCode, application, false, TABLE_NAMES, REMOTE_PROCEDURE_NAMES);
    }

    /**
     * Synchronises the user's message tables in the cache, but only when syncUpdate is set, the
     * tables are cacheable and the pool is connected. A user marked for slow sync is switched to
     * slow-sync mode instead of being refreshed. Any failure is logged and not propagated.
     */
    public static void refreshIfNeeded(int userCode, AppContext application, boolean syncUpdate) {
        MessageResultSet rs = new MessageResultSet(userCode, application);
        if(rs.isCacheable() && syncUpdate && !application.getGlobalPool().isDisconnected()) {
            try {
                if(application.getGlobalPool().getLocalDatabaseManager().getTableManager().isMarkedForSlowSync(userCode,
                    rs.isCacheable())) {
                    rs.setSlowSync(rs.isCacheable());
                } else {
                    rs.refreshCache(RefreshMode.SYNC, new int[] { userCode }, false);
                }
            } catch(Throwable err) {
                UVCLogger.logError(err, null, true);
            }
        }
    }

    /**
     * Delayed task scheduled by close(). It releases the shared statement unless timerScheduled
     * shows that another fetch has claimed it since. The check and the release both happen under
     * the lock, so a fetch cannot claim the statement between them.
     */
    @Override
    public void run() {
        synchronized(MessageResultSet.lock) {
            if(timerScheduled) {
                return;
            }
            releaseResources();
        }
    }

    /**
     * Flags cache tables for reload, and does nothing when local caching is off. A nonzero user
     * other than the current one gets only FollowUp flagged. The current user, and user code 0,
     * get all six message tables flagged.
     */
    public static void markTablesDirty(GlobalPoolInterface gpi, int userCode) {
        if(gpi.isLocalCachingEnabled()) {
            if (userCode != 0 && userCode != gpi.getUserIDCode()) {
                gpi.getLocalDatabaseManager().getTableManager().setTablesDirty(userCode, new String[] { "FollowUp" });
            } else {
                gpi.getLocalDatabaseManager().getTableManager().setTablesDirty(userCode, DIRTY_TABLE_NAMES);
            }
        }
    }

    /**
     * Claims the shared statement for this instance. Under the lock, if no instance holds it, any
     * pending release is cancelled without interrupting, timerScheduled is set and this instance
     * becomes the holder. The return value says whether this instance holds it; a concurrent fetch
     * gets false and prepares its own. For example, fetch A claims, then closes and schedules a
     * release in two minutes. Fetch B then claims, cancels A's task and reuses the same statement.
     */
    private boolean deferClose() {
        synchronized(lock) {
            if(!timerScheduled) {
                if(MessageResultSet.scheduledTask != null) {            // if task exists, cancel it
                    MessageResultSet.scheduledTask.cancel(false);    // do not interrupt if running
                }
                MessageResultSet.scheduledTask = null;
                MessageResultSet.timerScheduled = true;
                deferred = true;
            }
        }
        return deferred;
    }

    /**
     * After the superclass closes, a holder that hit an error releases the shared statement at
     * once. A holder without an error schedules itself to run after 0x1D4C0 ms and clears the
     * claim, so the next fetch can reuse the statement. Instances that never claimed it do nothing
     * more.
     */
    @Override
    public void close() {
        super.close();
        if(deferred && error) {
            MessageResultSet.releaseResources();
        } else if(deferred){
            synchronized(lock) {
                if(MessageResultSet.scheduledTask != null) {
                    MessageResultSet.scheduledTask.cancel(false);
                }
                MessageResultSet.scheduledTask = ((ClientSession)pool).schedule(this, 0x1D4C0L);    // 2 minutes in milli-secs
                MessageResultSet.timerScheduled = false;
                deferred = false;
            }
        }
    }

    /**
     * Cancels any pending release, clears the claim, closes the shared statement and returns its
     * connection to the manager that supplied it. Errors while closing are ignored, and both
     * references are cleared regardless. With nothing cached, it only resets the task and flag.
     */
    public static void releaseResources() {
        synchronized(lock) {
            if(MessageResultSet.scheduledTask != null) {
                MessageResultSet.scheduledTask.cancel(false);    // do not interrupt if running
            }
            MessageResultSet.scheduledTask = null;
            MessageResultSet.timerScheduled = false;

            if(MessageResultSet.cachedStatement != null) {
                try {
                    Connection connection = MessageResultSet.cachedStatement.getConnection();
                    MessageResultSet.cachedStatement.close();
                    if(connection != null) {
                        MessageResultSet.localDbManager.releaseConnection(connection, false);
                    }
                } catch(Throwable err) {
                    // do not report
                }
                MessageResultSet.cachedStatement = null;
                MessageResultSet.localDbManager = null;
            }
        }
    }

    /**
     * Lists messages whose deletion is complete, as comma-separated codes for an IN clause.
     * orphaned 0 takes messages with FromUserCode -1 and StatusDeleted2 of at least 4096. orphaned
     * 1 takes messages with ToUserCode -1 and StatusDeleted1 of at least 2048. Any other value
     * requires both thresholds. Instance rows, when present, must meet the same thresholds. The
     * hard-delete values 2050 and 4100 written by deleteMessages meet them.
     */
    public static String getDeletedMessageCodes(Statement statement, int orphaned) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            ResultSet rs;
            if(orphaned == 0) {
                rs = statement.executeQuery("SELECT User_Messages.Code FROM User_Messages LEFT JOIN User_MessageInstance " +
                    "ON User_MessageInstance.UserMessageCode = User_Messages.Code " +
                    "WHERE User_Messages.FromUserCode = -1 AND User_Messages.StatusDeleted2 >= 4096 AND " +
                    "(User_MessageInstance.UserMessageCode Is NULL OR User_MessageInstance.StatusDeleted2 >= 4096)");
            } else if(orphaned == 1) {
                rs = statement.executeQuery("SELECT User_Messages.Code FROM User_Messages LEFT JOIN User_MessageInstance " +
                    "ON User_MessageInstance.UserMessageCode = User_Messages.Code " +
                    "WHERE User_Messages.ToUserCode = -1 AND User_Messages.StatusDeleted1 >= 2048 AND " +
                    "(User_MessageInstance.UserMessageCode Is NULL OR User_MessageInstance.StatusDeleted1 >= 2048)");
            } else {
                rs = statement.executeQuery("SELECT User_Messages.Code FROM User_Messages LEFT JOIN User_MessageInstance " +
                    "ON User_MessageInstance.UserMessageCode = User_Messages.Code " +
                    "WHERE User_Messages.StatusDeleted1 >= 2048 AND User_Messages.StatusDeleted2 >= 4096 AND " +
                    "(User_MessageInstance.UserMessageCode Is NULL OR (User_MessageInstance.StatusDeleted1 >= 2048 " +
                    "AND User_MessageInstance.StatusDeleted2 >= 4096))");
            }
            // The length is tested before each row, so the list stops once it reaches 4000
            // characters but can pass that by one code. At 3998 characters, code 12345 is still
            // appended, giving 4004.
            while(rs.next() && stringBuilder.length() < 4000) {
                int messageCode = rs.getInt(1);
                if(stringBuilder.length() > 0) {
                    stringBuilder.append(',');
                }
                stringBuilder.append(messageCode);
            }
            rs.close();
            return stringBuilder.toString();
        } catch(Throwable err) {
            // Any failure, including a checked SQLException, propagates unchanged through rethrow.
            throw rethrow(err);
        }
    }

    /**
     * @param limit Max number of messages
     * @return true if message codes and dates were loaded
     */
    public static boolean fetchMessageDates(final int userCode, int folderUserCode, AppContext application,
                                            MessageData[] unreadMessages, Date deletedDate, boolean refreshDeleted,
                                            boolean ignoreSpam, boolean ignoreNotFetched, int limit,
                                            ArrayList messageHashList, HashMap dateHashList) {
        // Collects the codes of messages whose bodies need loading into messageHashList for
        // refreshMessageDetails. Where a local details row exists, its LastModifiedDate goes into
        // dateHashList. Only the current user, with caching on and a connection, qualifies;
        // otherwise the method returns false at once.
        GlobalPoolInterface gpi = application.getGlobalPool();
        if(gpi.isDisconnected() || !gpi.isLocalCachingEnabled() || userCode != gpi.getUserIDCode()) {
            return false;
        }

        MessageResultSet rs = new MessageResultSet(userCode, application);
        try {
            // A call without unreadMessages is a background sync, which is skipped during slow
            // sync. Errors raised by these checks are ignored, and the method carries on.
            if(unreadMessages == null && gpi.getLocalDatabaseManager().getTableManager().isSlowSyncActive()) {
                return false;        // do not run fast sync in slow sync mode
            } else if(!rs.isCacheable() || application.getGlobalPool().getLocalDatabaseManager().getTableManager().
                    isMarkedForSlowSync(userCode, rs.isCacheable())) {
                return false;
            }
        } catch(Throwable err) {
            // do not report
        }
        // A failed cache refresh ends a background sync. A call with unreadMessages still goes on
        // to load their bodies.
        if(!rs.refreshCache(RefreshMode.SYNC, new int[] { userCode }, false) && unreadMessages == null) {
            return false;
        }

        boolean hasError = false;
        // The connection is released with true at the end, even after an error.
        Connection connection = gpi.getLocalDatabaseManager().getPooledConnection(null,
            "MessageDb.refreshTables");
        try(Statement statement = connection.createStatement()) {
            // With unreadMessages and refreshDeleted, only the given messages are considered, and
            // each is looked up by code in User_MessageDetails. Otherwise the cache is scanned for
            // messages with no stored body.
            if(refreshDeleted && unreadMessages != null) {
                try(PreparedStatement preparedStatement = connection.prepareStatement(
                        "SELECT UserMessageCode, LastModifiedDate FROM User_MessageDetails WHERE UserCode = ? AND UserMessageCode = ?")) {
                    for(MessageData unprocessedMessage : unreadMessages) {
                        // Skips codes already collected, flagged messages when ignoreSpam is set,
                        // and messages with status bit 0x08 when ignoreNotFetched is set.
                        if(messageHashList.contains(unprocessedMessage.getDBCode()) ||     // if data already loaded
                                (ignoreSpam && unprocessedMessage.isFlagged()) ||
                                (ignoreNotFetched && (unprocessedMessage.statusFlags & 0x08) > 0)) { // if body not fetched
                            continue;
                        }
                        // The code is queued even when no details row exists. Only dateHashList
                        // tells refreshMessageDetails whether to insert or update.
                        messageHashList.add(unprocessedMessage.getDBCode());

                        preparedStatement.clearParameters();
                        preparedStatement.setInt(1, userCode);
                        preparedStatement.setInt(2, unprocessedMessage.getDBCode());
                        try (ResultSet rs2 = preparedStatement.executeQuery()) {
                            if (rs2.next()) {
                                if (rs2.getInt(1) == unprocessedMessage.getDBCode()) {
                                    dateHashList.put(unprocessedMessage.getDBCode(), getDate(rs2, 2));
                                }
                            }
                        }

                        // The check follows the add, so limit 100 stops with 101 codes queued. A
                        // limit of 0 means no cap.
                        if(limit != 0 && messageHashList.size() > limit) {  // if limiting refresh to max number of messages
                            break;
                        }
                    }
                }

            } else {
                // Lists each of the user's messages with its details code, BitFlags2 and details
                // date. The LEFT JOIN gives a null details code when no body row exists.
                StringBuilder stringBuilder = new StringBuilder("SELECT User_Messages.Code, User_MessageDetails.UserMessageCode, " +
                    "User_Messages.BitFlags2, User_MessageDetails.LastModifiedDate FROM User_Messages LEFT JOIN " +
                    "User_MessageDetails ON User_Messages.Code = User_MessageDetails.UserMessageCode ");
                stringBuilder.append("WHERE User_Messages.UserCode = ").append(userCode);

                // deletedDate restricts the scan to rows changed after that date.
                if(deletedDate != null) {
                    stringBuilder.append(" AND User_Messages.LastModifiedDate > ").append(DatabaseUtils.
                        getDbDateString(deletedDate, true));
                }

                if(ignoreSpam) {
                    stringBuilder.append(" AND User_Messages.StatusSpam = 0 ");
                }
                if(ignoreNotFetched) {
                    stringBuilder.append(" AND User_Messages.StatusBodyNotFetched = 0 ");
                }
                // A null localBlobLastModifiedDate marks a message whose body has not been stored
                // locally. refreshMessageDetails sets this column after storing a body, so stored
                // messages drop out of later scans.
                stringBuilder.append(" AND localBlobLastModifiedDate Is NULL");
                stringBuilder.append(" AND ( ");
                // Keeps rows the user has not deleted on their own side, plus rows where the user
                // is neither sender nor receiver.
                stringBuilder.append("(FromUserCode = ").append(userCode).append(" AND User_Messages.StatusDeleted1 = 0) OR ");
                stringBuilder.append("(ToUserCode = ").append(userCode).append(" AND User_Messages.StatusDeleted2 = 0) OR ");
                stringBuilder.append("(ToUserCode != ").append(userCode).append(" AND FromUserCode != ").append(userCode).append(')');
                stringBuilder.append(')');
                // Newest changes come first, so a limit keeps the most recently modified messages.
                stringBuilder.append(" ORDER BY User_Messages.LastModifiedDate DESC");

                try (ResultSet rs2 = statement.executeQuery(stringBuilder.toString())) {
                    while(rs2.next()) {
                        int messageID = rs2.getInt(1);
                        if(messageHashList.contains(messageID) ||
                                (ignoreNotFetched && (rs2.getInt(3) & 0x08) > 0)) {
                            continue;
                        }
                        messageHashList.add(messageID);
                        int userMessageID = rs2.getInt(2);
                        // Equal codes mean the details row joined. A missing row reads as 0
                        // through getInt and does not match, so that message is later inserted
                        // rather than updated.
                        if(userMessageID == messageID) {
                            dateHashList.put(messageID, getDate(rs2, 4));
                        }
                        if(limit != 0 && messageHashList.size() > limit) {  // if limiting refresh to max number of messages
                            break;
                        }
                    }
                }
            }
        } catch(Throwable err) {
            UVCLogger.logError(err, null, true);
            hasError = true;
        }

        // Returns false after any error during the scan. Codes gathered before the error stay in
        // the lists.
        if(connection != null) {
            gpi.getLocalDatabaseManager().releaseConnection(connection, true);
        }
        return !hasError;
    }

    /**
     * @param limit Max number of messages
     * @return true if message details were refreshed
     */
    public static boolean refreshMessageDates(final int userCode, int folderUserCode, AppContext application,
                              MessageData[] unreadMessages, Date deletedDate, boolean refreshDeleted, boolean ignoreSpam,
                              boolean ignoreNotFetched, int limit, GroupMenuHandler messengerFrame) {
        // Runs both phases with fresh lists. fetchMessageDates decides which bodies to load, and
        // refreshMessageDetails downloads and stores them. If the first phase returns false, the
        // download is skipped.
        ArrayList messageHashList = new ArrayList();
        HashMap dateHashList = new HashMap();
        if(!fetchMessageDates(userCode, folderUserCode, application, unreadMessages, deletedDate, refreshDeleted,
                ignoreSpam, ignoreNotFetched, limit, messageHashList, dateHashList)) {
            return false;
        }
        return refreshMessageDetails(userCode, application.getGlobalPool(), unreadMessages, refreshDeleted, deletedDate,
            messengerFrame, messageHashList, dateHashList);
    }

    /**
     * Downloads message bodies for the queued codes and stores them in User_MessageDetails. Codes
     * are taken from the front of messageHashList in batches of about 6000 characters, one server
     * call per batch, so the list is emptied as the method runs. When messengerFrame is given, it
     * receives progress and can stop the run by reporting status 2. Rows that fail are logged and
     * skipped. Only a failure outside a row makes the result false.
     */
    public static boolean refreshMessageDetails(final int userCode, GlobalPoolInterface gpi, MessageData[] unreadMessages,
            boolean refreshDeleted, Date deletedDate, GroupMenuHandler messengerFrame, ArrayList messageHashList,
            HashMap dateHashList) {

        boolean hasError = false;
        int messageCount = messageHashList.size();
        int bodyRetries = 0;
        PreparedStatement query = null;
        PreparedStatement insert = null;
        PreparedStatement update = null;
        Connection connection = gpi.getLocalDatabaseManager().getPooledConnection(null, "MessageDb.refreshTables");
        try {
            // refresh in batches until the list is empty or the refresh is cancelled
            while(messengerFrame == null || messengerFrame.getStatus() != 2) {
                StringBuilder sb = new StringBuilder();
                // A batch ends once its text reaches 6000 characters, so the last code may push it
                // slightly past that.
                while(messageHashList.size() > 0 && sb.length() < 6000) {
                    int value = (Integer)messageHashList.remove(0);
                    if(sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(value);
                }
                // An empty batch means every queued code has been sent.
                if(sb.length() == 0) {
                    break;
                }

                RemoteProcedureInterface rpi = gpi.getRemoteProcedure("GV_SelectUserMessageDetails_550",
                    4, null);
                rpi.setOverlappedBuffersEnabled(false);
                rpi.setParamValue(0, (short)0);
                rpi.setParamValue(1, userCode);
                rpi.setParamValue(2, sb.toString());
                rpi.setParamValue(3, deletedDate, false);
                rpi.executeQuery(false);
                while(rpi.moveNext()) {
                    // Counts rows received across all batches, for the progress percentage. For
                    // example, 50 rows out of 200 queued codes reports 25.
                    bodyRetries++;
                    if(messengerFrame != null) {
                        if(messengerFrame.getStatus() != 2) {
                            messengerFrame.setProgress((int)((double)bodyRetries / messageCount * 100.0));
                        } else {
                            // Status 2 ends this batch early, and the outer loop's condition then
                            // ends the run.
                            break;
                        }
                    }
                    try {
                        int messageCode = rpi.getLong(0);
                        String messageBody = rpi.getString(1);
                        // This procedure supplies no message object, so MessageObject is stored as
                        // null and null is passed on to the messages.
                        byte[] messageObject = null;
                        String messageHeaders = rpi.getString(2);
                        Date createDate = rpi.getDate(3);
                        Date lastModifiedDate = rpi.getDate(4);

                        // The statements are prepared once, on the first row, and only cleared for
                        // later rows. Despite its name, query is an UPDATE.
                        if(query == null) {
                            query = connection.prepareStatement("UPDATE User_Messages SET localBlobLastModifiedDate = LastModifiedDate " +
                                "WHERE Code = ?");
                            insert = connection.prepareStatement("INSERT INTO User_MessageDetails (UserMessageCode, " +
                                "MessageObject, Message, MessageHeaders, UserCode, CreatedDate, LastModifiedDate) " +
                                "VALUES (?,?,?,?,?,?,?)");
                            update = connection.prepareStatement("UPDATE User_MessageDetails SET MessageObject = ?, " +
                                "Message = ?, MessageHeaders = ?, LastModifiedDate = ? WHERE UserMessageCode = ?");
                        } else {
                            query.clearParameters();
                            insert.clearParameters();
                            update.clearParameters();
                        }

                        // A code with no recorded date had no details row, so a new row is
                        // inserted. A code with a date is rewritten only when the server's
                        // LastModifiedDate differs from both its CreatedDate and the stored date.
                        // For example, modified equal to created means no write; stored T2 against
                        // server T3 means an update.
                        Date existingDate = (Date)dateHashList.get(messageCode);
                        if(existingDate == null) {
                            insert.setInt(1, messageCode);
                            insert.setBytes(2, messageObject);
                            insert.setString(3, messageBody);
                            insert.setString(4, messageHeaders);
                            insert.setInt(5, userCode);
                            setTimestamp(insert, 6, createDate, false);
                            setTimestamp(insert, 7, lastModifiedDate, false);
                            insert.executeUpdate();

                        } else if(!lastModifiedDate.equals(createDate) && !lastModifiedDate.equals(existingDate)) {
                            update.setBytes(1, messageObject);
                            update.setString(2, messageBody);
                            update.setString(3, messageHeaders);
                            setTimestamp(update, 4, lastModifiedDate, false);
                            update.setInt(5, messageCode);
                            update.executeUpdate();
                        }

                        // Marks the body as stored by copying LastModifiedDate into
                        // localBlobLastModifiedDate. This takes the message out of the
                        // fetchMessageDates scan and lets loadResultSet treat the local details as
                        // current.
                        query.setInt(1, messageCode);
                        query.executeUpdate();

                        // Every given message with this code receives the body and has requiresAck
                        // set. collectSearchMessages accepts such messages into body-only
                        // searches.
                        if(unreadMessages != null) {
                            for(MessageData msg : unreadMessages) {
                                if(msg.getDBCode() == messageCode) {
                                    msg.requiresAck = true;
                                    msg.setMessageContent(messageBody, messageHeaders, messageObject, true);
                                }
                            }
                        }
                    } catch(Throwable err) {
                        UVCLogger.logError(err, null, true);
                    }
                }
                rpi.close();
            }
        } catch(Throwable err) {
            UVCLogger.logError(err, null, true);
            hasError = true;
        }

        // The statements are closed quietly; errors while closing are not reported.
        try {
            if(query != null) {
                query.close();
            }
            if(insert != null) {
                insert.close();
            }
            if(update != null) {
                update.close();
            }
        } catch(Throwable err) {
            // do not report
        }

        if(connection != null) {
            gpi.getLocalDatabaseManager().releaseConnection(connection, true);
        }
        return !hasError;
    }

    /**
     * loadResultSet has already advanced to the first row to judge whether the local detail row is
     * current. When it returns that row, hasPending makes the first call report it without moving.
     * Later calls advance normally.
     */
    @Override
    public boolean moveNext() {
        if(hasPending) {
            hasPending = false;
            return true;
        }
        return super.moveNext();
    }

    /**
     * Gathers the messages that a local search runs over: from messageList when set, otherwise
     * from the items of each non-null folder. A message is skipped when only the body is searched
     * and requiresAck is unset, or when its flag bit 0x200 disagrees with exchange. Since > binds
     * tighter than ^, exchange true keeps messages with the bit set. Returns an empty list when
     * neither source is set.
     */
    private ArrayList collectSearchMessages(boolean exchange) {
        ArrayList allSearchMessages = new ArrayList(1000);
        if(messageList != null) {
            for(Object o : messageList) {
                MessageData mailMessage = (MessageData)o;
                if((!searchSubject && !searchHandle && !mailMessage.requiresAck) ||
                    exchange ^ (mailMessage.getMessageFlags() & 0x200) > 0) {
                    continue;
                }
                allSearchMessages.add(mailMessage);
            }
            return allSearchMessages;
        } else if(folders == null) {
            return allSearchMessages;
        }
        for(FolderNode folderData : folders) {
            if(folderData == null) {
                continue;
            }
            ArrayList messageList = folderData.getItems();
            if(messageList == null) {
                UVCLogger.log(UVCLogger.WARNING, "getSearchMessageList messageList null for: " + folderData.toString());
                // A folder with no item list aborts the whole search, and loadResultSet returns
                // null for it.
                return null;
            }
            for(Object o : messageList) {
                MessageData mailMessage = (MessageData)o;
                if((!searchSubject && !searchHandle && !mailMessage.requiresAck) ||
                    exchange ^ (mailMessage.getMessageFlags() & 0x200) > 0) {
                    continue;
                }
                allSearchMessages.add(mailMessage);
            }
        }
        return allSearchMessages;
    }

    /**
     * Fills the temporary tpMessageCodeArray with each message's code and sender; SEARCH_QUERIES
     * join against this table. The sender is the first From entry when sender info is set, and the
     * current user otherwise. Both values are integers, concatenated into one INSERT per message.
     * Returns false after logging when the table cannot be created or an insert fails.
     */
    private boolean createTempCodes(Connection connection, ArrayList allSearchMessages) {
        if(!pool.getLocalDatabaseManager().createTemporaryTable(connection, "tpMessageCodeArray",
            "Code int NOT NULL, FromUserCode int NOT NULL")) {
            UVCLogger.log(UVCLogger.WARNING, "Failed to create temporaryTable");
            return false;
        }
        try(Statement statement2 = connection.createStatement()) {
            for(Object o : allSearchMessages) {
                MessageData mailMessage = (MessageData)o;
                int sourceUserIDCode = pool.getUserIDCode();
                if(mailMessage.isFromUserInfoSet()) {
                    sourceUserIDCode = mailMessage.getFrom()[0].getUserCode();
                }
                statement2.execute("INSERT INTO tpMessageCodeArray(Code, FromUserCode) VALUES(" + mailMessage.getDBCode() + "," +
                    sourceUserIDCode + ")");
            }
            statement2.close();
        } catch(Throwable err) {
            UVCLogger.logError(err, null, true);
            return false;
        }
        return true;
    }

    /**
     * Builds the parallel folder type and folder code lists for the folder search procedure,
     * skipping null folders. A built-in folder sends its type with code 0; a user folder sends 255
     * with its code. For example, a built-in folder of type 1 and user folder 37 give "1,255" and
     * "0,37".
     */
    private void appendFolderArgs(StringBuilder folderTypes, StringBuilder folderCodes) {
        if(folders == null) {
            return;
        }
        for(FolderNode folderData : folders) {
            if(folderData == null) {
                continue;
            }
            if(folderTypes.length() > 0) {
                folderTypes.append(',');
                folderCodes.append(',');
            }
            folderTypes.append(folderData.getData().getFolderCode() == 0 ? folderData.getData().getType() : 255);
            folderCodes.append(folderData.getData().getFolderCode());
        }
    }

    /**
     * Chooses the local search SQL. With full text, body adds User_MessageDetails, subject or
     * handle add User_Messages, and handle also adds the recipients table. The last character is
     * always removed, so at least one flag must be set. Otherwise, an encrypted search uses
     * SEARCH_QUERIES[1]. A search on neither body nor subject uses the recipient-name query alone.
     * Any other search ORs one LIKE per flag into SEARCH_QUERIES[0]. For example, body plus handle
     * gives two LIKE clauses plus the recipient query, three '?' in all.
     */
    private String buildSearchQuery(boolean useFullText) {
        if(useFullText) {
            StringBuilder tables = new StringBuilder();
            if(searchBody) {
                tables.append("'USER_MESSAGEDETAILS',");
            }
            if(searchSubject || searchHandle) {        // need USER_MESSAGES for handle search as well
                tables.append("'USER_MESSAGES',");
            }
            if(searchHandle) {
                tables.append("'USER_MESSAGEEMAILRECIPIENTS',");
            }
            tables.deleteCharAt(tables.length() - 1);        // remove last comma
            return StringUtils.replace(FULLTEXT_SEARCH_QUERY, "tablesParam", tables.toString());
        } else if(!encryptedSearch) {
            if(!searchBody && !searchSubject) {
                return SEARCH_QUERIES[2];
            }

            StringBuilder references = new StringBuilder();
            if(searchBody) {
                references.append("CAST(User_MessageDetails.Message AS VARCHAR_IGNORECASE) LIKE ?");
            }
            if(searchSubject) {
                if(references.length() > 0) {
                    references.append(" OR ");
                }
                references.append("CAST(User_Messages.Subject AS VARCHAR_IGNORECASE) LIKE ?");
            }
            if(searchHandle) {
                if(references.length() > 0) {
                    references.append(" OR ");
                }
                references.append("CAST(User_Messages.Handle AS VARCHAR_IGNORECASE) LIKE ?");
            }
            String query = StringUtils.replace(SEARCH_QUERIES[0], "searchFilterParam", references.toString());
            if(searchHandle) {
                // need second query for the external recipients of the message
                query += " UNION ALL " + SEARCH_QUERIES[2];
            }
            return query;
        } else {
            return SEARCH_QUERIES[1];
        }
    }

    /**
     * Rebuilds a comma-separated code list from parsed integers, so only integer text reaches the
     * IN clause; for example, " 12, 7" becomes "12,7". A non-numeric entry throws
     * NumberFormatException, which loadResultSet logs before closing and returning null.
     */
    private static String toCodeList(String codes) {
        StringBuilder sb = new StringBuilder();
        for(String code : StringUtils.split(codes, ',')) {
            if(sb.length() > 0) {
                sb.append(',');
            }
            sb.append(Integer.parseInt(code.trim()));
        }
        return sb.toString();
    }

    /**
     * Appends the codes produced by a SELECT to tpMessageCodeArray through INSERT ... SELECT. It
     * creates the single-column table first only when createTableNeeded is true. The
     * folder-by-user branch creates the table for the first term and appends the rest. Returns
     * false after logging any failure.
     */
    private boolean insertTempCodes(Connection connection, String insertQueries, boolean createTableNeeded) {
        if(createTableNeeded && !pool.getLocalDatabaseManager().createTemporaryTable(connection, "tpMessageCodeArray",
            "Code int NOT NULL")) {
            UVCLogger.log(UVCLogger.WARNING, "Failed to create temporaryTable");
            return false;
        }
        try(Statement statement2 = connection.createStatement()) {
            statement2.execute("INSERT INTO tpMessageCodeArray(Code) " + insertQueries);
        } catch(Throwable err) {
            UVCLogger.logError(err, null, true);
            return false;
        }
        return true;
    }

    /**
     * Runs this instance's query against the local cache. It returns this, with the statement
     * passed to bindStatement, or null when the cache cannot answer; every null path closes the
     * instance first. Placeholder tokens are replaced with integer text or parsed code lists. Any
     * exception is logged, sets error, and ends in close() and null.
     */
    public ResultSetInterface loadResultSet() {
        PreparedStatement query = null;
        try {
            if(queryType == TYPE_FOLDER) {
                String sql;
                // Trash (type 5) uses the deleted-messages query alone. A user folder joins sent
                // and received rows. A built-in folder uses received rows for type 0 and sent rows
                // for any other type. Every case except trash adds the user's group instances.
                if(folderType == 5) {
                    sql = MESSAGE_QUERIES_BY_FOLDER[3];
                } else {
                    if(folderCode != 0) {
                        sql = MESSAGE_QUERIES_BY_FOLDER[0];
                        sql += "UNION ALL " + MESSAGE_QUERIES_BY_FOLDER[1];
                    } else {
                        if(folderType == 0) {
                            sql = MESSAGE_QUERIES_BY_FOLDER[1];
                        } else {
                            sql = MESSAGE_QUERIES_BY_FOLDER[0];
                        }
                    }
                    sql += "UNION ALL " + MESSAGE_QUERIES_BY_FOLDER[2];
                }
                // A user folder passes 255, which lifts the StatusFolderType filter, so folder
                // code 37 lists every undeleted row filed in folder 37. Built-in type 0 keeps
                // received rows with StatusFolderType up to 256.
                sql = StringUtils.replace(sql, "folderTypeParam", folderCode == 0 ? Integer.toString(folderType) : "255");
                sql = StringUtils.replace(sql, "userCodeParam", Integer.toString(userCode));
                sql = StringUtils.replace(sql, "folderCodeParam", Integer.toString(folderCode));

                query = openStatement(sql);
            } else if(queryType == TYPE_MESSAGE_INSTANCE) {
                // Without a code list, the recipients of the whole folder are read, with the same
                // 255 rule. With a list, the explicit-list query is used, and folderCodeParam has
                // nothing to replace.
                String sql = RECIPIENT_QUERY;
                if(messageCodeIn == null) {
                    sql = StringUtils.replace(MESSAGE_INSTANCE_RECIPIENT_QUERIES[0], "folderTypeParam", folderCode == 0 ? Integer.toString(folderType) : "255");
                } else {
                    sql = StringUtils.replace(sql, "messageCodeInParam", toCodeList(messageCodeIn));
                }
                sql = StringUtils.replace(sql, "userCodeParam", Integer.toString(userCode));
                sql = StringUtils.replace(sql, "folderCodeParam", Integer.toString(folderCode));

                query = openStatement(sql);
            } else if(queryType == TYPE_SEARCH || queryType == TYPE_ENCRYPTED_SEARCH) {
                // The encryptedSearch flag, not the query type, decides which messages are
                // collected.
                ArrayList allSearchMessages = collectSearchMessages(encryptedSearch);
                if(allSearchMessages == null) {
                    return null;
                }
                Connection connection = openConnection();
                // Full text applies only to unencrypted searches with engine support. When the
                // scope is a message list or folders, it also needs more than 500 messages;
                // smaller scopes load their codes into the temporary table instead. A full-text
                // search over all folders skips the temporary table entirely.
                useFullText = !encryptedSearch && pool.getLocalDatabaseManager().isFullTextEngineSupported();

                if(messageList != null || folders != null) {
                    // use full text only for larger message sets
                    useFullText = useFullText && allSearchMessages.size() > 500;
                }
                if(useFullText) {
                    // Converts the pattern to full-text syntax. Percent signs are dropped, double
                    // spaces are reduced, each space becomes AND, and a trailing percent becomes a
                    // trailing asterisk. For example, "foo  bar%" becomes "foo AND bar*".
                    boolean endWildcard = searchText.endsWith("%");
                    searchText = StringUtils.replace(searchText, "%", "");
                    searchText = searchText.trim();
                    searchText = StringUtils.replace(searchText, "  ", " ");
                    searchText = StringUtils.replace(searchText, " ", " AND ");
                    if(endWildcard) {
                        searchText += "*";
                    }
                } else if(!createTempCodes(connection, allSearchMessages)) {
                    close();
                    return null;
                }
                String sql = StringUtils.replace(buildSearchQuery(useFullText), "userCodeParam", Integer.toString(userCode));
                query = openStatement(sql);

                // bind every '?' to the search text
                int index = 0;
                // Counts the '?' marks by searching from just past each one. When indexOf finds no
                // more it returns -1, so the sum becomes 0 and the loop ends. For example, a
                // subject plus handle search has two LIKE markers plus one in the recipient query,
                // and all three receive searchText.
                for(int j = 1; (index = sql.indexOf('?', index) + 1) != 0; j++) {
                    query.setString(j, searchText);
                }
            } else if(queryType == TYPE_MESSAGE_DETAIL_FETCH) {
                PreparedStatement statement;
                // Only the instance that wins deferClose uses the shared statement. The first such
                // fetch prepares it on a pooled connection, which stays checked out until
                // releaseResources. A concurrent fetch prepares its own through openStatement.
                if(deferClose()) {
                    if(MessageResultSet.cachedStatement == null) {
                        localDbManager = pool.getLocalDatabaseManager();
                        cachedStatement = localDbManager.getPooledConnection(null, "MessageDb.getLocalResultSet").
                            prepareStatement(MESSAGE_DETAIL_QUERIES[0]);
                    }
                    statement = cachedStatement;
                } else {
                    statement = openStatement(MESSAGE_DETAIL_QUERIES[0]);
                }
                statement.clearParameters();
                statement.setInt(1, messageCode);
                statement.setInt(2, userCode);
                bindStatement(statement);

                // Reads the first local row to judge whether it is current. When the row is
                // returned, hasPending replays it to the caller's first moveNext.
                if(moveNext()) {
                    Date lastModifiedDate = getDate(5);
                    Date localLastBlobModifiedDate = getDate(6);
                    int fromUserID = getLong(10);
                    int detailsCode = getLong(11);
                    int messageFlags = getLong(12);
                    // cached details are current: return the local row
                    if(detailsCode != 0 && localLastBlobModifiedDate != null && (userCode != fromUserID ||
                            pool.isWorkingOffline() || !localLastBlobModifiedDate.before(lastModifiedDate))) {
                        // The local row is used when a details row joined and its body was stored,
                        // and when the message came from another user, the session works offline,
                        // or the stored body is not older than LastModifiedDate. For example, the
                        // user's own message stored at 10:05 and modified at 10:00 qualifies.
                        // Modified at 10:10, it does not, unless the session is offline.
                        hasPending = true;
                        return this;
                    }
                    // A stale local row records these for the server fetch; getRemoteResultSet
                    // uses notSpam to pick the folder type. hasAttachments only reflects whether a
                    // details row joined.
                    notSpam = (messageFlags & 0x08) == 0;
                    hasAttachments = detailsCode != 0;
                }
                // When there is no row, or only a stale one, the local set is closed and null is
                // returned. Through close(), the claim on the shared statement is handed back and
                // its delayed release is scheduled.
                close();
                return null;
            } else if(queryType == TYPE_MESSAGE_BY_CODE) {
                // Codes are parsed by toCodeList and substituted into both halves of the union.
                query = openStatement(StringUtils.replace(StringUtils.replace(MESSAGE_BY_CODE_QUERIES[0], "userCodeParam",
                    Integer.toString(userCode)), "messageCodeInParam", toCodeList(messageCodeIn)));
            } else if(queryType == TYPE_THREAD) {
                String sql = StringUtils.replace(THREAD_QUERIES[0], "userCodeParam", Integer.toString(userCode));

                // A message code anchors the thread when one is given. Otherwise a Message-ID
                // does, which turns the email join into an INNER JOIN so that only rows with that
                // ID match. With neither, the filter asks for code 0.
                if(messageCode != 0) {
                    sql += "WHERE User_Messages.Code = " + messageCode;
                } else if(messageId != null && messageId.length() > 0) {
                    sql =  StringUtils.replace(sql, "LEFT JOIN User_MessageEmailDetails", "INNER JOIN User_MessageEmailDetails");
                    sql += "WHERE User_MessageEmailDetails.MessageID = ";
                    sql += EncryptedResultSet.quote(messageId, false);
                } else {
                    sql += "WHERE User_Messages.Code = 0";
                }

                // Replies are added with UNION, not UNION ALL, so a message that is both the
                // anchor and a reply appears only once.
                if(inReplyToCode != 0) {
                    sql += " UNION ";
                    sql += StringUtils.replace(THREAD_QUERIES[0], "userCodeParam", Integer.toString(userCode));
                    sql += " WHERE User_Messages.InReplyToCode = " + inReplyToCode;
                }
                query = openStatement(sql);
            } else if(queryType == TYPE_RECIPIENTS) {
                query = openStatement(StringUtils.replace(RECENT_RECIPIENTS_QUERY, "userCodeParam", Integer.toString(userCode)));
            } else if(queryType == TYPE_FOLDER_BY_USER) {
                String sql = null;
                boolean inserted = false;
                // With full-text support, each term's hits are appended to tpMessageCodeArray,
                // with the table created on the first term, and SEARCH_MESSAGE_QUERIES[1] reads
                // them. inserted holds only the result of the last term's insert.
                if(pool.getLocalDatabaseManager().isFullTextEngineSupported()) {
                    Connection connection;
                    connection = openConnection();
                    sql = SEARCH_MESSAGE_QUERIES[1];        // userCodeParam replaced below
                    for(int j = 0; j < searchTerms.length; j++) {
                        String fullTextSql = StringUtils.replace(FULLTEXT_SEARCH_QUERY, "tablesParam",
                            "'USER_MESSAGEEMAILRECIPIENTS','USER_MESSAGES'");
                        // The term is spliced in as a literal with single quotes doubled, because
                        // insertTempCodes executes text rather than a prepared statement. For
                        // example, o'neil becomes 'o''neil'.
                        fullTextSql = StringUtils.replace(fullTextSql, "?",
                            "'" + searchTerms[j].replace("'", "''") + "'");
                        // DISTINCT reduces a message that matches in both tables to one code per
                        // term.
                        fullTextSql = StringUtils.replace(fullTextSql, "SELECT ", "SELECT DISTINCT ");
                        inserted = insertTempCodes(connection, fullTextSql, j == 0);
                    }
                }
                if(!inserted) { // fulltext not supported or failed, query the table directly
                    sql = SEARCH_MESSAGE_QUERIES[0];        // userCodeParam replaced below
                }

                query = openStatement(StringUtils.replace(sql, "userCodeParam", Integer.toString(userCode)));
                query.clearParameters();
                if(!inserted) {
                    // Only the first term is used here. It is wrapped as %term% and bound to all
                    // four LIKE parameters of SEARCH_MESSAGE_QUERIES[0].
                    String pattern = '%' + searchTerms[0] + '%';
                    query.setString(1, pattern);
                    query.setString(2, pattern);
                    query.setString(3, pattern);
                    query.setString(4, pattern);
                }
            }
            // Each TYPE_ branch above sets query, except the detail fetch, which has already
            // returned.
            bindStatement(query);
            return this;
        } catch(Throwable err) {
            UVCLogger.logError(err, null, true);
            error = true;
        }

        close();
        return null;
    }

    /**
     * Binds and runs the server procedure for this query type and returns it as the result set. It
     * returns null when no call applies, or when the call reports a nonzero code; in that case the
     * call is logged and closed. Streaming is requested only for detail and thread fetches. A
     * TYPE_SEARCH with encryptedSearch runs through executeFindEncrypted instead of executeQuery.
     */
    public ResultSetInterface getRemoteResultSet() {
        RemoteProcedureInterface remoteRS = null;
        boolean useStreaming = false;

        if(queryType == TYPE_FOLDER) {
            remoteRS = pool.getRemoteProcedure(REMOTE_PROCEDURE_NAMES[queryType], 4, null);
            remoteRS.setRecordReqCount(600);
            remoteRS.setParamValue(0, (short)0);
            // Same 255 rule as the local SQL: a user folder sends 255 instead of its type.
            remoteRS.setParamValue(1, folderCode == 0 ? (short)folderType : (short)255);
            remoteRS.setParamValue(2, folderCode);
            remoteRS.setParamValue(3, userCode);
        } else if(queryType == TYPE_MESSAGE_INSTANCE) {
            remoteRS = pool.getRemoteProcedure(REMOTE_PROCEDURE_NAMES[queryType], 4, null);
            remoteRS.setRecordReqCount(1000);
            remoteRS.setParamValue(0, folderCode == 0 ? (short)folderType : (short)255);
            remoteRS.setParamValue(1, folderCode);
            remoteRS.setParamValue(2, messageCodeIn);
            remoteRS.setParamValue(3, userCode);
        } else if(queryType == TYPE_SEARCH) {
            // Without folders, the server searches every folder. With folders, only bodies are
            // searched, so a folder search without searchBody returns null.
            if(folders == null) {        // search in all folders
                remoteRS = pool.getRemoteProcedure("GV_SearchUserMessagesAllFolders_800", 5, null);
                remoteRS.setShowWarningMessage(false);
                remoteRS.setRecordReqCount(1000);
                remoteRS.setParamValue(0, searchText);
                remoteRS.setParamValue(1, searchBody);
                remoteRS.setParamValue(2, searchSubject);
                remoteRS.setParamValue(3, searchHandle);
                remoteRS.setParamValue(4, userCode);
            } else {                    // search in the given folders
                if(!searchBody) {
                    return null;
                } else {
                    remoteRS = pool.getRemoteProcedure(REMOTE_PROCEDURE_NAMES[queryType], 7, null);
                    remoteRS.setShowWarningMessage(false);
                    remoteRS.setRecordReqCount(1000);
                    StringBuilder folderTypes = new StringBuilder(), folderCodes = new StringBuilder();
                    appendFolderArgs(folderTypes, folderCodes);
                    remoteRS.setParamValue(0, searchText);
                    remoteRS.setParamValue(1, encryptedSearch ? (short)1 : (short)0);
                    remoteRS.setParamValue(2, folderTypes.toString());
                    remoteRS.setParamValue(3, folderCodes.toString());
                    remoteRS.setParamValue(4, userCode);
                    remoteRS.setParamValue(5, fallbackUserCode);
                    remoteRS.setParamValue(6, (String)null);
                }
            }
        } else if(queryType == TYPE_MESSAGE_DETAIL_FETCH) {
            useStreaming = true;
            remoteRS = pool.getRemoteProcedure(REMOTE_PROCEDURE_NAMES[queryType], 4, null);
            short serverFolder = (short)folderType;
            // notSpam is false unless loadResultSet found a stale local row without bit 0x08 in
            // BitFlags2. Only in that case, and with includeDeleted, is built-in type 0 sent as 2.
            if(serverFolder == 0 && includeDeleted && notSpam) {
                serverFolder = 2;
            }
            remoteRS.setParamValue(0, serverFolder);
            remoteRS.setParamValue(1, messageCode);
            remoteRS.setParamValue(2, userCode);
            remoteRS.setParamValue(3, folderCode);
        } else if(queryType == TYPE_MESSAGE_BY_CODE) {
            remoteRS = pool.getRemoteProcedure(REMOTE_PROCEDURE_NAMES[queryType], 3, null);
            remoteRS.setParamValue(0, (short)folderType);
            remoteRS.setParamValue(1, messageCodeIn);
            remoteRS.setParamValue(2, userCode);
        } else if(queryType == TYPE_THREAD) {
            useStreaming = true;
            remoteRS = pool.getRemoteProcedure(REMOTE_PROCEDURE_NAMES[queryType], 6, null);
            remoteRS.setParamValue(0, (short)folderType);
            remoteRS.setParamValue(1, messageCode);
            remoteRS.setParamValue(2, messageId);
            remoteRS.setParamValue(3, inReplyToCode);
            remoteRS.setParamValue(4, handle);
            remoteRS.setParamValue(5, userCode);
        } else if(queryType == TYPE_FOLDER_BY_USER) {
            StringBuilder sb = new StringBuilder();
            if(searchTerms != null) {
                for(int j = 0; j < searchTerms.length; j++) {
                    if(j > 0) {
                        sb.append(';');
                    }
                    sb.append(searchTerms[j]);
                }
            }
            remoteRS = pool.getRemoteProcedure(REMOTE_PROCEDURE_NAMES[queryType], 4, null);
            remoteRS.setParamValue(0, (short)0);
            // Without terms, the fallback user code is the lookup argument. With terms, the
            // current user is, and the terms are sent as one ';'-joined string; for example,
            // {"ann","bob"} becomes "ann;bob".
            remoteRS.setParamValue(1, searchTerms == null ? fallbackUserCode : pool.getUserIDCode());
            remoteRS.setParamValue(2, searchTerms != null ? sb.toString() : null);
            remoteRS.setParamValue(3, includeFullText);
        } else if(queryType == TYPE_ENCRYPTED_SEARCH) {
            StringBuilder sb = new StringBuilder();
            if(searchTerms != null) {
                for(int j = 0; j < searchTerms.length; j++) {
                    if(j > 0) {
                        sb.append(';');
                    }
                    sb.append(searchTerms[j]);
                }
            }
            // Arguments mirror the folder-by-user call, with the encrypted flag and the search
            // text added. Folders play no part here.
            remoteRS = pool.getRemoteProcedure(REMOTE_PROCEDURE_NAMES[queryType], 6, null);
            remoteRS.setRecordReqCount(1000);
            remoteRS.setParamValue(0, encryptedSearch ? (short)1 : (short)0);
            remoteRS.setParamValue(1, searchText);
            remoteRS.setParamValue(2, includeFullText);
            remoteRS.setParamValue(3, userCode);
            remoteRS.setParamValue(4, fallbackUserCode);
            remoteRS.setParamValue(5, searchTerms != null ? sb.toString() : null);
        }

        // TYPE_RECIPIENTS, and folder searches without searchBody, end here with null.
        if(remoteRS == null) {
            return null;
        }
        int errorCode;
        if(queryType == TYPE_SEARCH && encryptedSearch) {
            errorCode = remoteRS.executeFindEncrypted(useStreaming);
        } else {
            errorCode = remoteRS.executeQuery(useStreaming);
        }
        if(errorCode != 0) {
            UVCLogger.logError(null, "getRemoteResultSet failed for: " + remoteRS.toString(), false);
            remoteRS.close();
            return null;
        }

        return remoteRS;
    }

    /**
     * Starts a detail fetch for one message. A private detail-fetch instance, with recordLimit
     * 1000, is passed with the message to MessageDetailLoader.
     */
    public static void startQueuedUpdate(MessageData mm, int folderType, int messageCode, int userCode, int folderCode,
                                         boolean includeDeleted, AppContext application) {
        new MessageDetailLoader(new MessageResultSet(folderType, messageCode, userCode, folderCode, includeDeleted,
            application), mm).load();
    }

    /**
     * Chooses where search and folder-by-user results come from before falling back to
     * EncryptedResultSet.getResultSet. An encrypted search with includeFullText always goes to the
     * server. Take a body search by the current, connected user over all folders. It goes to the
     * server when hasCachedResult is false. Otherwise the cache may first be refreshed in SEARCH
     * mode, and then loadResultSet answers. Over given messages or folders, this method only sets
     * fullTextMatch and carries on.
     */
    @Override
    public ResultSetInterface getResultSet() {
        if(queryType == TYPE_SEARCH || queryType == TYPE_ENCRYPTED_SEARCH) {
            if ((queryType == TYPE_ENCRYPTED_SEARCH && includeFullText)) {
                return getRemoteResultSet();
            } else if (searchBody && userCode == pool.getUserIDCode() && !pool.isDisconnected()) {
                fullTextMatch = false;
                if (messageList == null && folders == null) {
                    if (!hasCachedResult()) {
                        // the cache cannot answer (caching off, tables not loaded): the server searches all folders
                        return getRemoteResultSet();
                    }
                    // The refresh is skipped when the tables are not cacheable, the session works
                    // offline, or slow sync is active. The cache is then searched as it stands.
                    if (isCacheable() && !pool.isWorkingOffline() &&
                            !pool.getLocalDatabaseManager().getTableManager().isSlowSyncActive()) {
                        refreshCache(RefreshMode.SEARCH, new int[]{userCode}, false);
                    }
                    return loadResultSet();
                } else { // count messages whose bodies are not cached
                    // Counts messages that are neither flagged nor marked requiresAck and have
                    // status bit 0x08 clear. fullTextMatch becomes true once five are found. The
                    // break leaves only the inner loop, so later folders are still walked, but the
                    // flag stays true.
                    int messagesSetUp = 0;
                    if(messageList != null) {
                        for (Object o : messageList) {
                            MessageData mailMsg = (MessageData)o;
                            if(mailMsg.isFlagged() || mailMsg.requiresAck || (mailMsg.statusFlags & 0x08) != 0) {
                                continue;
                            }
                            if(++messagesSetUp >= 5) {
                                fullTextMatch = true;
                                break;
                            }
                        }
                    } else if(folders != null) {
                        for(FolderNode folderData : folders) {
                            if(folderData == null) {
                                continue;
                            }
                            ArrayList messageList = folderData.getItems();
                            if (messageList != null) {
                                for (Object o : messageList) {
                                    MessageData mailMsg = (MessageData)o;
                                    if(mailMsg.isFlagged() || mailMsg.requiresAck || (mailMsg.statusFlags & 0x08) != 0) {
                                        continue;
                                    }
                                    if(++messagesSetUp >= 5) {
                                        fullTextMatch = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // && binds tighter than ||. The server is used when includeFullText is set, when there are
        // no terms, or when there is more than one term and the cache lacks either caching or
        // full-text support.
        if ((queryType == TYPE_FOLDER_BY_USER) && (includeFullText || searchTerms == null || searchTerms.length > 1 &&
                (!pool.isLocalCachingEnabled() || !pool.getLocalDatabaseManager().isFullTextEngineSupported()))) {
            return getRemoteResultSet();
        }
        return super.getResultSet();
    }

    /**
     * Returns the bits to apply for a flag change. Only mask 0x80 with non-system flags is
     * altered. Source user -1 gives 0x180, and any other non-system message gives 0x100 alone. A
     * system message keeps 0x80 when adding and gets 0x81 when removing. updateFlags uses the same
     * value for the server call and for the local update.
     */
    private static int adjustFlagValue(MessageData mailMessage, boolean useSystemFlags, int mask, boolean adding) {
        int flags = mask;
        if(!useSystemFlags && mask == 0x80) {    // if set to read
            if(mailMessage.getSrcUserIDCode() == -1) {
                flags |= 0x100;
            } else if(!mailMessage.isSystemMessage()) {
                flags = 0x100;
            } else if(!adding) {
                flags++;
            }
        }
        return flags;
    }

    /**
     * Updates message flags on the server and in the local cache.
     */
    public static boolean updateFlags(AppContext application, MessageData[] messageList, boolean useSystemFlags, boolean add,
                                      int mask, boolean isManual) {
        // Sends one flag change per non-null message and then mirrors it in the cache. With
        // isManual, each call waits for its server reply and date, and the cache work runs on this
        // thread. Otherwise, calls are queued without waiting and the cache work runs in the
        // background. The first entry must be non-null, because its folder user decides whether
        // the cache is touched.
        boolean pending = false;
        RemoteProcedureInterface remoteRS = null;
        GlobalPoolInterface gpi = application.getGlobalPool();
        int folderUserCode = messageList[0].getFolderUserCode();

        if(!gpi.isWorkingOffline()) {
            if(!useSystemFlags) {
                remoteRS = gpi.getRemoteProcedure("GV_UpdateUserMessageFlags_550", 6, null);
            } else {
                remoteRS = gpi.getRemoteProcedure("GV_UpdateUserMessageFlags2_550", 6, null);
            }
        }

        // updatedRows marks entries whose server call was accepted, or every non-null entry
        // offline. dateList holds the server dates read back in manual mode.
        boolean[] updatedRows = new boolean[messageList.length];
        Date[] dateList = new Date[messageList.length];
        for(int j = 0; j < messageList.length; j++) {
            if(messageList[j] == null) {
                continue;
            }
            if(!gpi.isWorkingOffline()) {
                // Built-in folders send the message type, and user folders send 255, following the
                // same folder-type rule as the listing queries.
                if(messageList[j].getFolderCode() == 0) {
                    remoteRS.setParamValue(0, messageList[j].getMessageType());
                } else {
                    remoteRS.setParamValue(0, (short)255);
                }
                remoteRS.setParamValue(1, messageList[j].getFolderCode());
                remoteRS.setParamValue(2, messageList[j].getDBCode());
                remoteRS.setParamValue(3, add);
                remoteRS.setParamValue(4, (short)adjustFlagValue(messageList[j], useSystemFlags, mask, add));
                remoteRS.setParamValue(5, messageList[j].getFolderUserCode());

                // A queued call counts as updated without any reply. A manual call counts only
                // when executeQuery returns 0.
                if(!isManual) {
                    remoteRS.executeSqlNoWait(2);
                    updatedRows[j] = true;
                } else if(remoteRS.executeQuery(true) == 0) {
                    if(remoteRS.moveNext()) {
                        try {
                            dateList[j] = remoteRS.getDate(0);
                        } catch(Throwable err) {
                            UVCLogger.logError(err, null, true);
                        }
                    }
                    updatedRows[j] = true;
                }
            } else {
                updatedRows[j] = true;
            }
            // pending ends up as the outcome of the last non-null entry.
            pending = updatedRows[j];
        }

        if(remoteRS != null) {
            remoteRS.close();
        }
        // The cache is edited only for the current user's own folders. Offline, the change counts
        // as pending before the cache task has run.
        final boolean updateCache = gpi.isLocalCachingEnabled() && folderUserCode == gpi.getUserIDCode();
        if(updateCache) {
            pending = (gpi.isWorkingOffline()) ? true : pending;
            final GlobalPoolInterface finalGpi = gpi;
            final boolean finalUseSystemFlags = useSystemFlags;
            final boolean finalAdd = add;
            final int finalMask = mask;
            final MessageData[] finalMessageList = messageList;
            final boolean[] finalUpdatedRows = updatedRows;
            final Date[] finalDateList = dateList;
            // Applies each accepted change to User_Messages and User_MessageInstance on one pooled
            // connection. The statements are prepared on the first row that passes the dirty-table
            // check, then reused.
            Runnable refreshTask = () -> {
                boolean errorOccurred = false;
                PreparedStatement query = null;
                PreparedStatement update = null;
                PreparedStatement query2 = null;
                PreparedStatement update2 = null;
                Connection connection = null;
                for(int i = 0; i < finalMessageList.length; i++) {
                    if(finalUpdatedRows[i]) {
                        Date serverDate = finalDateList[i];
                        // Without a server date (queued or offline calls), the local clock stamps
                        // the change.
                        if(serverDate == null) {
                            serverDate = Calendar.getInstance().getTime();
                        }
                        if(connection == null) {
                            connection = finalGpi.getLocalDatabaseManager().getPooledConnection(null, "MessageDb.updateUserMessageFlags");
                        }
                        try {
                            if(!finalMessageList[i].isSystemMessage()) {
                                // Stamps the stored body with the same date written into
                                // LastModifiedDate, so loadResultSet's freshness check does not
                                // see it as older. Only rows whose body has been stored are
                                // touched.
                                setLocalBlobModified(connection, serverDate, Integer.toString(finalMessageList[i].getDBCode()));
                            }
                            // Online, a User_Messages table already flagged dirty is left
                            // unedited. Offline, the edit is always made.
                            if(finalGpi.isWorkingOffline() || !finalGpi.getLocalDatabaseManager().getTableManager().
                                    isTableDirty(finalMessageList[i].getFolderUserCode(), "User_Messages", false)) {
                                if(update == null) {
                                    // Non-system flags live in BitFlags. System flags live in
                                    // BitFlags2, with StatusSpam updated alongside.
                                    if(!finalUseSystemFlags) {
                                        query = connection.prepareStatement("SELECT FromUserCode, ToUserCode, MessageFolder, " +
                                            "FromMessageFolder, BitFlags FROM User_Messages WHERE Code = ?");
                                        update = connection.prepareStatement("UPDATE User_Messages SET " +
                                            "BitFlags = ?, LastModifiedDate = ?, localLastModifiedDate = ? " +
                                            "WHERE Code = ?");
                                    } else {
                                        query = connection.prepareStatement("SELECT FromUserCode, ToUserCode, MessageFolder, " +
                                            "FromMessageFolder, BitFlags2 FROM User_Messages WHERE Code = ?");
                                        update = connection.prepareStatement("UPDATE User_Messages SET " +
                                            "BitFlags2 = ?, StatusSpam = ?, LastModifiedDate = ?, localLastModifiedDate = ? WHERE Code = ?");
                                    }
                                    query2 = connection.prepareStatement("SELECT Code, BitFlags FROM User_MessageInstance " +
                                        "WHERE UserMessageCode = ? AND RecipientCode = ? AND MessageGroupCode = ?");
                                    update2 = connection.prepareStatement("UPDATE User_MessageInstance SET BitFlags = ?, " +
                                        "LastModifiedDate = ?, localLastModifiedDate = ? WHERE Code = ?");
                                } else {
                                    query.clearParameters();
                                    query2.clearParameters();
                                    update.clearParameters();
                                    update2.clearParameters();
                                }

                                // update User_Messages at sender and recipient
                                query.setInt(1, finalMessageList[i].getDBCode());

                                ResultSet rs2 = query.executeQuery();
                                int newFlags = adjustFlagValue(finalMessageList[i], finalUseSystemFlags, finalMask, finalAdd);

                                if(rs2.next()) {
                                    int fromUserCode = rs2.getInt(1);
                                    int toUserCode = rs2.getInt(2);
                                    int toFolderCode = rs2.getInt(3);
                                    int fromFolderCode = rs2.getInt(4);
                                    short flags = rs2.getShort(5);
                                    int fType = finalMessageList[i].getMessageType();
                                    if(finalMessageList[i].getFolderCode() != 0) {
                                        fType = 255;
                                    }
                                    // The row changes only if it is the message's copy in the
                                    // folder being acted on. That is the receiving side for type
                                    // 0, the sending side for types 1 to 4, and either side for a
                                    // user folder (255).
                                    if(((fType == 0 || fType == 255) && // for Receive check toUserCode
                                            toUserCode == finalMessageList[i].getFolderUserCode() && toFolderCode == finalMessageList[i].getFolderCode()) ||
                                            ((fType == 1 || fType == 2 || fType == 3 || fType == 4 || fType == 255) && // for Sent check fromUserCode
                                                        fromUserCode == finalMessageList[i].getFolderUserCode() && fromFolderCode == finalMessageList[i].getFolderCode())) {
                                        // Writes only when bits change: adding needs some bit of
                                        // newFlags missing, and removing needs some bit present.
                                        // Removal masks with 65535 minus newFlags; for example,
                                        // flags 0x0181 with 0x0100 removed gives 0x0081.
                                        if((finalAdd && (flags & newFlags) != newFlags) || (!finalAdd && (flags & newFlags) > 0)) {
                                            int newValue;
                                            if(finalAdd) {
                                                newValue = flags | newFlags;
                                            } else {
                                                newValue = flags & 65535 - newFlags;
                                            }
                                            // Changing system bit 0x2000 in either direction also
                                            // sets 0x4000. StatusSpam receives the 0x2000 bit of
                                            // the result.
                                            if(finalUseSystemFlags && newFlags == 0x2000) {
                                                newValue |= 0x4000;
                                            }
                                            int argPosition = 1;
                                            update.setShort(argPosition++, (short)newValue);
                                            if(finalUseSystemFlags) {
                                                update.setShort(argPosition++, (short)(newValue & 0x2000));
                                            }
                                            setTimestamp(update, argPosition++, serverDate, false);
                                            // localLastModifiedDate receives the change date
                                            // offline, and the epoch (new Date(0)) online.
                                            setTimestamp(update, argPosition++, (finalGpi.isWorkingOffline() ? serverDate : new Date(0)), false);
                                            update.setInt(argPosition++, finalMessageList[i].getDBCode());
                                            update.executeUpdate();
                                        }
                                    }
                                }
                                rs2.close();

                                // update user copy of message in folder instance
                                query2.setInt(1, finalMessageList[i].getDBCode());
                                query2.setInt(2, finalMessageList[i].getFolderUserCode());
                                query2.setInt(3, finalMessageList[i].getFolderCode());
                                ResultSet rs = query2.executeQuery();

                                // Instance rows use other system bits: 0x20 maps to 0x1000, while
                                // 0x1000 and 0x2000 map to 0. A value of 0 fails both change
                                // tests, so those instances are left as they are.
                                if(finalUseSystemFlags && newFlags == 0x20) {
                                    newFlags = 0x1000;
                                } else if(finalUseSystemFlags && (newFlags == 0x1000 || newFlags == 0x2000)) {
                                    newFlags = 0;
                                }
                                while(rs.next()) {
                                    int messageCode = rs.getInt(1);
                                    short flags = rs.getShort(2);
                                    if((finalAdd && (flags & newFlags) != newFlags) || (!finalAdd && (flags & newFlags) > 0)) {
                                        int newValue;
                                        if(finalAdd) {
                                            newValue = flags | newFlags;
                                        } else {
                                            newValue = flags & 65535 - newFlags;
                                        }
                                        update2.setShort(1, (short)newValue);
                                        setTimestamp(update2, 2, serverDate, false);
                                        setTimestamp(update2, 3, (finalGpi.isWorkingOffline() ? serverDate : new Date(0)), false);
                                        update2.setInt(4, messageCode);
                                        update2.executeUpdate();
                                    }
                                }
                                rs.close();
                            }
                        } catch(Throwable err) {
                            UVCLogger.logError(err, null, true);
                            errorOccurred = true;
                            // A failed message flags its user's tables dirty for reload. The
                            // connection is then released with false.
                            markTablesDirty(finalGpi, finalMessageList[i].getFolderUserCode());
                        }
                    }
                }
                try {
                    if(update != null) {
                        // Statements exist only if some row reached the update step. Offline, the
                        // table manager also records local changes to both tables.
                        if(finalGpi.isWorkingOffline()) {
                            finalGpi.getLocalDatabaseManager().getTableManager().updateLocalLastModifiedDate("User_Messages", Calendar.getInstance().getTime());
                            finalGpi.getLocalDatabaseManager().getTableManager().updateLocalLastModifiedDate("User_MessageInstance", Calendar.getInstance().getTime());
                        }
                        update.close();
                        update2.close();
                        query.close();
                        query2.close();
                    }
                } catch(Throwable err) {
                    // do not report
                }

                if(connection != null) {
                    finalGpi.getLocalDatabaseManager().releaseConnection(connection, !errorOccurred);
                }
            };
            // Queued server calls pair with a background cache task. Manual calls finish the cache
            // work before this method returns.
            if(!isManual) {
                application.getThreadPool().invokeInBackground(refreshTask);
            } else {
                refreshTask.run();
            }
        }

        return pending;
    }

    /**
     * Sets localBlobLastModifiedDate to the given date for the listed messages whose body is
     * already stored. Unstored messages keep a null date, so fetchMessageDates still picks them
     * up. messageCodes is spliced into the IN clause and must be comma-separated integers.
     * Failures are rethrown unchecked to the caller's catch.
     */
    private static void setLocalBlobModified(Connection connection, Date lastSyncModified, String messageCodes) {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("UPDATE User_Messages SET localBlobLastModifiedDate = " +
                DatabaseUtils.getDbDateString(lastSyncModified, true) +
                " WHERE localBlobLastModifiedDate Is NOT NULL AND Code IN (" + messageCodes + ")");
        } catch(Throwable err) {
            throw rethrow(err);
        }
    }

    /**
     * @param messageToDelete MailMessage to delete
     * @return true if successful
     */
    public static boolean deleteMessage(GlobalPoolInterface gpi, MessageData messageToDelete, boolean isManual) {
        // Deletes one message on the server, then in the cache, when the server accepted it and
        // the message is in the current user's folders. Offline, the local delete runs directly.
        // System messages are sent with type 0 and others with type 1. These match the
        // receiver-side and sender-side updates in deleteMessageLocally.
        boolean pending = false;
        Date serverDate = Calendar.getInstance().getTime();
        if(!gpi.isWorkingOffline()) {
            RemoteProcedureInterface remoteRS = gpi.getRemoteProcedure("GV_DeleteUserMessage_550", 4, null);
            if(messageToDelete.isSystemMessage()) {
                remoteRS.setParamValue(0, (short)0);
            } else {
                remoteRS.setParamValue(0, (short)1);
            }
            remoteRS.setParamValue(1, messageToDelete.getDBCode());
            remoteRS.setParamValue(2, messageToDelete.getFolderCode());
            remoteRS.setParamValue(3, messageToDelete.getFolderUserCode());
            // A queued call counts as accepted at once and keeps the local date. A manual call
            // uses the server's date when one comes back.
            if(!isManual) {
                remoteRS.executeSqlNoWait(2);
                pending = true;
            } else if(remoteRS.executeQuery(true) == 0) {
                if(remoteRS.moveNext()) {
                    try {
                        serverDate = remoteRS.getDate(0);
                    } catch(Throwable err) {
                        UVCLogger.logError(err, null, true);
                    }
                }
                pending = true;
            }
            remoteRS.close();
            if(pending && gpi.isLocalCachingEnabled() && messageToDelete.getFolderUserCode() == gpi.getUserIDCode()) {
                deleteMessageLocally(gpi, messageToDelete, serverDate);
            }
            return pending;
        }
        return deleteMessageLocally(gpi, messageToDelete, serverDate);
    }

    /**
     * Moves one message to trash in the cache. A non-system message is trashed on the sending side
     * (StatusDeleted1 2, Status plus 2) along with its type-50 instance. A system message is
     * trashed on the receiving side (StatusDeleted2 4, Status plus 4) along with its type 0 to 2
     * instances. Each update requires the deletion field to be 0, so a second delete adds nothing:
     * Status 0 becomes 2 only once. While online with User_Messages dirty, nothing is written and
     * false is returned.
     */
    public static boolean deleteMessageLocally(GlobalPoolInterface gpi, MessageData messageToDelete, Date serverDate) {
        boolean pending = false;
        boolean hasError = false;
        Connection connection = gpi.getLocalDatabaseManager().getPooledConnection(null, "MessageDb.deleteMessage");
        try {
            if(!messageToDelete.isSystemMessage()) {
                setLocalBlobModified(connection, serverDate, Integer.toString(messageToDelete.getDBCode()));
            }
            if(gpi.isWorkingOffline() || !gpi.getLocalDatabaseManager().getTableManager().
                    isTableDirty(messageToDelete.getFolderUserCode(), "User_Messages", false)) {
                PreparedStatement update;
                PreparedStatement update2;
                if(!messageToDelete.isSystemMessage()) {
                    update = connection.prepareStatement("UPDATE User_Messages SET Status = Status + 2, " +
                            "StatusDeleted1 = 2, LastModifiedDate = ?, localLastModifiedDate = ? WHERE Code = ? AND " +
                            "FromUserCode = ? AND FromMessageFolder = ? AND StatusDeleted1 = 0");
                    update2 = connection.prepareStatement("UPDATE User_MessageInstance SET Status = Status + 2, " +
                            "StatusDeleted1 = 2, LastModifiedDate = ?, localLastModifiedDate = ? WHERE " +
                            "UserMessageCode = ? AND RecipientType = 50 AND RecipientCode = ? AND MessageGroupCode = ? AND " +
                            "StatusDeleted1 = 0");
                } else {
                    update = connection.prepareStatement("UPDATE User_Messages SET Status = Status + 4, " +
                            "StatusDeleted2 = 4, LastModifiedDate = ?, localLastModifiedDate = ? WHERE Code = ? AND " +
                            "ToUserCode = ? AND MessageFolder = ? AND StatusDeleted2 = 0");
                    update2 = connection.prepareStatement("UPDATE User_MessageInstance SET Status = Status + 4, " +
                            "StatusDeleted2 = 4, LastModifiedDate = ?, localLastModifiedDate = ? WHERE " +
                            "UserMessageCode = ? AND RecipientType IN (0,1,2) AND RecipientCode = ? AND MessageGroupCode = ? " +
                            "AND StatusDeleted2 = 0");
                }

                setTimestamp(update, 1, serverDate, false);
                // Offline, the row is stamped with the delete date. Online, localLastModifiedDate
                // is set to the epoch.
                setTimestamp(update, 2, gpi.isWorkingOffline() ? serverDate : new Date(0), false);
                update.setInt(3, messageToDelete.getDBCode());
                update.setInt(4, messageToDelete.getFolderUserCode());
                update.setInt(5, messageToDelete.getFolderCode());
                update.executeUpdate();

                setTimestamp(update2, 1, serverDate, false);
                setTimestamp(update2, 2, gpi.isWorkingOffline() ? serverDate : new Date(0), false);
                update2.setInt(3, messageToDelete.getDBCode());
                update2.setInt(4, messageToDelete.getFolderUserCode());
                update2.setInt(5, messageToDelete.getFolderCode());
                update2.executeUpdate();

                pending = true;
                if(gpi.isWorkingOffline()) {    // if data should be synced when reconnected
                    gpi.getLocalDatabaseManager().getTableManager().updateLocalLastModifiedDate("User_Messages", Calendar.getInstance().getTime());
                    gpi.getLocalDatabaseManager().getTableManager().updateLocalLastModifiedDate("User_MessageInstance", Calendar.getInstance().getTime());
                }
                update.close();
                update2.close();
            }
        } catch(Throwable err) {
            UVCLogger.logError(err, null, true);
            hasError = true;
            pending = false;
            // ensure table is refreshed if memory transaction was not committed
            markTablesDirty(gpi, messageToDelete.getFolderUserCode());
        }

        if(connection != null) {
            gpi.getLocalDatabaseManager().releaseConnection(connection, !hasError);
        }

        return pending;
    }

    /**
     * @param messageToDeleteArray Array of MailMessage to delete
     * @return true if successful
     */
    public static boolean deleteMessages(GlobalPoolInterface gpi, int messageFolderType,
            MessageData[] messageToDeleteArray, boolean hardDelete) {

        // Deletes many messages. Two or fewer soft deletes go one by one through deleteMessage,
        // and the result is the last call's. Otherwise, messages are grouped by folder and folder
        // user into comma lists capped near 7500 characters, with one server call per group, and
        // pending reflects the last group. Online, the cache is refreshed by flagging the last
        // group's user dirty at the end. Offline, the cache tables are edited directly.
        boolean pending = false;
        Date serverDate = Calendar.getInstance().getTime();
        if (messageToDeleteArray.length <= 2 && !hardDelete) {
            for(MessageData messageToDelete : messageToDeleteArray) {
                if(messageToDelete != null) {
                    pending = deleteMessage(gpi, messageToDelete, true);
                }
            }
            return pending;
        }

        RemoteProcedureInterface remoteRS = null;
        boolean hasError = false;
        Connection connection = null;
        Statement update = null;
        int folderCode;
        int userCode = 0;

        if(!gpi.isWorkingOffline()) {
            remoteRS = gpi.getRemoteProcedure("GV_DeleteUserMessages_550", 5, null);
        }

        // A mutable copy, because each group's messages are removed from it as the group is
        // formed.
        ArrayList messageList = new ArrayList(Arrays.asList(messageToDeleteArray));

        // each pass removes one group of messages with the same folder and user
        while(true) {
            // Each pass starts a fresh iterator at the head of the list. The first remaining
            // message seeds a group, and later matches are removed as they join it. For example,
            // messages in folders A, B, A form group A,A first, then B.
            Iterator iterator = messageList.iterator();
            if(!iterator.hasNext()) {
                break;
            }
            MessageData messageToDelete = (MessageData)iterator.next();
            if (messageToDelete == null) {
                iterator.remove();
                continue;
            }
            folderCode = messageToDelete.getFolderCode();
            userCode = messageToDelete.getFolderUserCode();
            StringBuilder sb = new StringBuilder(Integer.toString(messageToDelete.getDBCode()));
            StringBuilder updateLocalCodes = new StringBuilder();
            // Only soft-deleted non-system messages have their stored body restamped.
            if(!hardDelete) {
                if(!messageToDelete.isSystemMessage()) {
                    updateLocalCodes.append(messageToDelete.getDBCode());
                }
            }
            iterator.remove();
            while (iterator.hasNext()) {
                MessageData messageToDelete2 = (MessageData)iterator.next();
                if (messageToDelete2 == null) {
                    iterator.remove();
                    continue;
                }
                if (messageToDelete2.getFolderCode() != folderCode || messageToDelete2.getFolderUserCode() != userCode) {
                    continue;
                }
                sb.append(',').append(messageToDelete2.getDBCode());
                if (!hardDelete) {
                    if (!messageToDelete2.isSystemMessage()) {
                        if(updateLocalCodes.length() > 0) {
                            updateLocalCodes.append(',');
                        }
                        updateLocalCodes.append(messageToDelete2.getDBCode());
                    }
                }
                iterator.remove();
                // The cap is checked after each append, so a group may slightly exceed 7500
                // characters. The rest of that folder forms another group.
                if (sb.length() > 7500) {
                    break;
                }
            }

            pending = false;
            if (!gpi.isWorkingOffline()) {
                remoteRS.setParamValue(0, (short) messageFolderType);
                remoteRS.setParamValue(1, sb.toString());
                remoteRS.setParamValue(2, folderCode);
                remoteRS.setParamValue(3, userCode);
                remoteRS.setParamValue(4, hardDelete);
                // Success needs a returned row, whose first column is the server's date.
                if (remoteRS.executeQuery(true) == 0) {
                    if (remoteRS.moveNext()) {
                        pending = true;
                        try {
                            serverDate = remoteRS.getDate(0);
                        } catch (Throwable err) {
                            UVCLogger.logError(err, null, true);
                        }
                    }
                }
            } else {
                pending = true;
            }

            if(pending && gpi.isLocalCachingEnabled()) {
                if(connection == null) {
                    connection = gpi.getLocalDatabaseManager().getPooledConnection(null, "MessageDb.deleteMessages");
                }
                try {
                    if (updateLocalCodes.length() > 0) {
                        setLocalBlobModified(connection, serverDate, updateLocalCodes.toString());
                    }
                    // Online, no local deletion is written here. The cache is flagged dirty after
                    // the loop instead.
                    if (gpi.isWorkingOffline()) {
                        if(update == null) {
                            update = connection.createStatement();
                        }
                        String updateSql = "LastModifiedDate = CURRENT_TIMESTAMP";
                        if(gpi.isWorkingOffline()) {    // if data should be synced when reconnected
                            updateSql += ", localLastModifiedDate = CURRENT_TIMESTAMP";
                        }
                        // Local deletion is written only for folder type 0. Other folder types
                        // only get their stored bodies restamped and the table dates recorded.
                        if(messageFolderType == 0) {
                            // Each update swaps the old deletion part of Status for the new one.
                            // For example, Status 2 with StatusDeleted1 2 under a hard delete
                            // becomes 2 - 2 + 2050 = 2050. The != test skips rows already at the
                            // target value.
                            int deletedField1 = 2;
                            int deletedField2 = 4;
                            if(hardDelete) {
                                deletedField1 = 2050;
                                deletedField2 = 4100;
                            }
                            // update User_Messages at sender and recipient
                            update.executeUpdate("UPDATE User_Messages SET Status = " +
                                "Status-StatusDeleted1+" + deletedField1 + ", StatusDeleted1 = " + deletedField1 +
                                ", " + updateSql + " WHERE Code IN (" + sb.toString() + ") AND " +
                                "FromMessageFolder = " + folderCode + " AND StatusDeleted1 != " + deletedField1 +
                                " AND FromUserCode = " + userCode);

                            update.executeUpdate("UPDATE User_Messages SET Status = " +
                                "Status-StatusDeleted2+" + deletedField2 + ", StatusDeleted2 = " + deletedField2 +
                                ", " + updateSql + " WHERE Code IN (" + sb.toString() + ") AND " +
                                "MessageFolder = " + folderCode + " AND StatusDeleted2 != " + deletedField2 +
                                " AND ToUserCode = " + userCode);

                            // update user copy of message in folder instance
                            update.executeUpdate("UPDATE User_MessageInstance SET " +
                                "Status = Status-StatusDeleted1+" + deletedField1 + ", StatusDeleted1 = " +
                                deletedField1 + ", " + updateSql + " WHERE UserMessageCode IN (" +
                                sb.toString() + ") AND MessageGroupCode = " + folderCode + " AND " +
                                "StatusDeleted1 != " + deletedField1 + " AND RecipientType = 50 AND " +
                                "RecipientCode = " + userCode);

                            update.executeUpdate("UPDATE User_MessageInstance SET " +
                                "Status = Status-StatusDeleted2+" + deletedField2 + ", StatusDeleted2 = " +
                                deletedField2 + ", " + updateSql + " WHERE UserMessageCode IN (" +
                                sb.toString() + ") AND MessageGroupCode = " + folderCode + " AND " +
                                "StatusDeleted2 != " + deletedField2 + " AND RecipientType IN (0,1,2) AND " +
                                "RecipientCode = " + userCode);

                            // Attachments are marked Status 128 only for codes in this group that
                            // getDeletedMessageCodes also reports as fully deleted, under each of
                            // its three modes.
                            if(hardDelete) {
                                // remove file attachments of the fully deleted messages
                                for(int j = 0; j < 3; j++) {
                                    String messageCodes = getDeletedMessageCodes(update, j);
                                    if(messageCodes.length() > 0) {
                                        update.executeUpdate("UPDATE UserMessageFileAttachments SET Status = 128 , " +
                                            updateSql + " WHERE TableRef = 100 AND TableRefCode IN (" + sb.toString() + ") " +
                                            "AND TableRefCode IN (" + messageCodes + ") AND Status < 128");
                                    }
                                }
                                gpi.getLocalDatabaseManager().getTableManager().updateLocalLastModifiedDate(
                                    "UserMessageFileAttachments", Calendar.getInstance().getTime());
                            }
                        }
                        gpi.getLocalDatabaseManager().getTableManager().updateLocalLastModifiedDate("User_Messages", Calendar.getInstance().getTime());
                        gpi.getLocalDatabaseManager().getTableManager().updateLocalLastModifiedDate("User_MessageInstance", Calendar.getInstance().getTime());
                    }
                } catch (Throwable err) {
                    UVCLogger.logError(err, null, true);
                    hasError = true;
                    // Offline, a failed local write makes the group count as failed. Online, the
                    // server's result stands.
                    pending = gpi.isWorkingOffline() ? false : pending;
                    // ensure table is refreshed if memory transaction was not committed
                    markTablesDirty(gpi, userCode);
                }
            }
        }

        // Online, only the last group's folder user is flagged dirty. Users of earlier groups are
        // not flagged here.
        if(!gpi.isWorkingOffline()) {
            markTablesDirty(gpi, userCode);
        }

        if(remoteRS != null) {
            remoteRS.close();
        }
        if(update != null) {
            try {
                update.close();
            } catch(Throwable err) {
                // do not report
            }
        }
        if(connection != null) {
            gpi.getLocalDatabaseManager().releaseConnection(connection, !hasError);
        }
        return pending;
    }

    /**
     * @param messageToUnDeleteArray MailMessages to retrieve from trash
     * @return true if successful
     */
    public static boolean undeleteMessages(GlobalPoolInterface gpi, int
            messageFolderType, MessageData[] messageToUnDeleteArray, int userCode, int folderCode) {
        // Restores messages from trash into folderCode of userCode. Online, codes go to the server
        // in comma lists capped near 7500 characters, and the cache only gets its stored bodies
        // restamped. The user's tables are then flagged dirty. Offline, each message is restored
        // directly in the cache through findUndeleteCode. pending reflects the last batch online,
        // or any restore offline.
        boolean pending = false;
        int i = 0;
        Date serverDate = Calendar.getInstance().getTime();
        boolean hasError = false;
        Connection connection = null;
        Statement update = null;

        if(!gpi.isWorkingOffline()) {
            RemoteProcedureInterface remoteRS = gpi.getRemoteProcedure("GV_DeleteUserMessagesUndelete_550",
                4, null);
            while(i < messageToUnDeleteArray.length) {
                StringBuilder sb = new StringBuilder();
                while(i < messageToUnDeleteArray.length) {
                    if(messageToUnDeleteArray[i] != null) {
                        if(sb.length() > 0) {
                            sb.append(',');
                        }
                        sb.append(messageToUnDeleteArray[i].getDBCode());
                        // i is advanced before breaking, so the code just appended is not sent
                        // again in the next batch.
                        if(sb.length() > 7500) {
                            i++;
                            break;
                        }
                    }
                    i++;
                }
                if(sb.length() > 0) {
                    pending = false;
                    if(!gpi.isWorkingOffline()) {
                        remoteRS.setParamValue(0, (short)0);
                        remoteRS.setParamValue(1, sb.toString());
                        remoteRS.setParamValue(2, userCode);
                        remoteRS.setParamValue(3, folderCode);
                        if(remoteRS.executeQuery(true) == 0) {
                            if(remoteRS.moveNext()) {
                                pending = true;
                                try {
                                    serverDate = remoteRS.getDate(0);
                                } catch(Throwable err) {
                                    UVCLogger.logError(err, null, true);
                                }
                            }
                        }
                    } else {
                        pending = true;
                    }

                    if(pending && gpi.isLocalCachingEnabled()) {
                        if(connection == null) {
                            connection = gpi.getLocalDatabaseManager().getPooledConnection(null, "MessageDb.undeleteMessages");
                        }
                        try {
                            setLocalBlobModified(connection, serverDate, sb.toString());
                        } catch(Throwable err) {
                            UVCLogger.logError(err, null, true);
                            hasError = true;
                        }
                    }
                }
            }
            remoteRS.close();
        } else {
            if(connection == null) {
                connection = gpi.getLocalDatabaseManager().getPooledConnection(null, "MessageDb.undeleteMessages");
            }
            try {
                if(update == null) {
                    update = connection.createStatement();
                }
                String updateSql = "LastModifiedDate = CURRENT_TIMESTAMP";
                if(gpi.isWorkingOffline()) {    // if data should be synced when reconnected
                    updateSql += ", localLastModifiedDate = CURRENT_TIMESTAMP";
                }

                for(MessageData messageToUnDelete : messageToUnDeleteArray) {
                    if(messageToUnDelete != null) {
                        // Tries the four possible copies in turn: the user's sending side,
                        // receiving side, recipient instance, then type-50 instance. A result of 0
                        // means not found, so the next copy is tried. A result of -1 means found
                        // but not deleted, which stops the search without a write. Any other code
                        // is restored by undoing the trash value and moving the copy into
                        // folderCode; for example, a trashed sent copy at Status 2 returns to 0.
                        int messageCode = findUndeleteCode(update, messageToUnDelete.getDBCode(), userCode, folderCode, 0);
                        if(messageCode != 0) {
                            if(messageCode != -1) {
                                update.executeUpdate("UPDATE User_Messages SET Status = Status - 2, " +
                                        "StatusDeleted1 = 0, FromMessageFolder = " + folderCode + ", " + updateSql +
                                        " WHERE Code = " + messageCode);
                            }
                        } else {
                            messageCode = findUndeleteCode(update, messageToUnDelete.getDBCode(), userCode, folderCode, 1);
                            if(messageCode != 0) {
                                if(messageCode != -1) {
                                    update.executeUpdate("UPDATE User_Messages SET Status = Status - 4, " +
                                            "StatusDeleted2 = 0, MessageFolder = " + folderCode + ", " + updateSql + " WHERE Code = " + messageCode);
                                }
                            } else {
                                messageCode = findUndeleteCode(update, messageToUnDelete.getDBCode(), userCode, folderCode, 2);
                                if(messageCode != 0) {
                                    if(messageCode != -1) {
                                        update.executeUpdate("UPDATE User_MessageInstance SET Status = Status - 4, " +
                                                "StatusDeleted2 = 0, MessageGroupCode = " + folderCode + ", " + updateSql + " WHERE Code = " + messageCode);
                                    }
                                } else {
                                    messageCode = findUndeleteCode(update, messageToUnDelete.getDBCode(), userCode, folderCode, 3);
                                    if(messageCode != 0 && messageCode != -1) {
                                        update.executeUpdate("UPDATE User_MessageInstance SET Status = Status - 2, " +
                                            "StatusDeleted1 = 0, MessageGroupCode = " + folderCode + ", " + updateSql + " WHERE Code = " + messageCode);
                                    }
                                }
                            }
                        }
                        if(messageCode != -1 && messageCode != 0) {
                            pending = true;
                        }
                    }
                }

                if(pending) {
                    gpi.getLocalDatabaseManager().getTableManager().updateLocalLastModifiedDate("User_Messages", Calendar.getInstance().getTime());
                    gpi.getLocalDatabaseManager().getTableManager().updateLocalLastModifiedDate("User_MessageInstance", Calendar.getInstance().getTime());
                }
            } catch(Throwable err) {
                UVCLogger.logError(err, null, true);
                hasError = true;
                pending = false;
            }
        }

        // Online, the user's tables are flagged dirty, so the server's restore reaches the cache
        // on reload.
        if(!gpi.isWorkingOffline()) {
            markTablesDirty(gpi, userCode);
        }

        if(update != null) {
            try {
                update.close();
            } catch(Throwable err) {
                // do not report
            }
        }
        if(connection != null) {
            gpi.getLocalDatabaseManager().releaseConnection(connection, !hasError);
        }

        return pending;
    }

    /**
     * Looks up one copy of a message for undelete. userType 0 to 3 selects the sending side,
     * receiving side, recipient instance or type-50 instance. A copy matches if it is in
     * folderCode or carries its side's trash value (2 or 4), and only the first row is read.
     * Returns the copy's code, -1 when the copy has deletion 0, or 0 when nothing matched. A
     * hard-deleted copy outside folderCode does not match.
     */
    private static int findUndeleteCode(Statement update, int messageCode, int userCode, int folderCode,
                                        int userType) throws SQLException {
        ResultSet rs;
        if(userType == 0) {
            rs = update.executeQuery("SELECT Code, StatusDeleted1 FROM User_Messages " +
                    "WHERE Code = " + messageCode + " AND FromUserCode = " + userCode + " " +
                    "AND (FromMessageFolder = " + folderCode + " OR StatusDeleted1 = 2) ");
        } else if(userType == 1) {
            rs = update.executeQuery("SELECT Code, StatusDeleted2 FROM User_Messages " +
                    "WHERE Code = " + messageCode + " AND ToUserCode = " + userCode + " " +
                    "AND (MessageFolder = " + folderCode + " OR StatusDeleted2 = 4) ");
        } else if(userType == 2) {
            rs = update.executeQuery("SELECT Code, StatusDeleted2 FROM User_MessageInstance " +
                    "WHERE UserMessageCode = " + messageCode + " AND RecipientType IN (0,1,2) AND " +
                    "RecipientCode = " + userCode + " AND " +
                    "(MessageGroupCode = " + folderCode + " OR StatusDeleted2 = 4) ");
        } else {
            rs = update.executeQuery("SELECT Code, StatusDeleted1 FROM User_MessageInstance " +
                    "WHERE UserMessageCode = " + messageCode + " AND RecipientType = 50 AND " +
                    "RecipientCode = " + userCode + " AND " +
                    "(MessageGroupCode = " + folderCode + " OR StatusDeleted1 = 2) ");
        }

        int recordCode = 0;
        short statusDeleted = 0;
        if(rs.next()) {
            recordCode = rs.getInt(1);
            statusDeleted = rs.getShort(2);
        }
        rs.close();

        if(recordCode != 0 && statusDeleted == 0) {
            return -1;      // found but not deleted
        }
        return recordCode;
    }

    /**
     * Returns the codes from messageCodes that the destination user already holds, undeleted, in
     * folderCode. userType 0 checks recipient instances, 1 the receiving side, 2 type-50 instances
     * and 3 the sending side. The list stops once it reaches 2000 characters. moveMessages uses
     * the result as a NOT IN filter.
     */
    private static String findMessageCodes(Statement update, String messageCodes, int userCode, int folderCode,
                                           int userType) throws SQLException {
        // codes of the given messages that are already in the destination folder
        StringBuilder stringBuilder = new StringBuilder();
        ResultSet rs;
        if(userType == 0) {
            rs = update.executeQuery("SELECT UserMessageCode FROM User_MessageInstance " +
                    "WHERE UserMessageCode IN (" + messageCodes + ") AND RecipientType IN (0,1,2) " +
                    "AND RecipientCode = " + userCode + " " +
                    "AND MessageGroupCode = " + folderCode + " AND StatusDeleted2 = 0");
        } else if(userType == 1) {
            rs = update.executeQuery("SELECT Code FROM User_Messages " +
                    "WHERE Code IN (" + messageCodes + ") AND ToUserCode = " + userCode + " " +
                    "AND MessageFolder = " + folderCode + " AND StatusDeleted2 = 0");
        } else if(userType == 2) {
            rs = update.executeQuery("SELECT UserMessageCode FROM User_MessageInstance " +
                    "WHERE UserMessageCode IN (" + messageCodes + ") AND RecipientType = 50 AND " +
                    "RecipientCode = " + userCode + " AND " +
                    "MessageGroupCode = " + folderCode + " AND StatusDeleted1 = 0");
        } else {
            rs = update.executeQuery("SELECT Code FROM User_Messages " +
                    "WHERE Code IN (" + messageCodes + ") AND FromUserCode = " + userCode + " " +
                    "AND FromMessageFolder = " + folderCode + " AND StatusDeleted1 = 0");
        }
        while(rs.next() && stringBuilder.length() < 2000) {
            int messageCode = rs.getInt(1);
            if(stringBuilder.length() > 0) {
                stringBuilder.append(',');
            }
            stringBuilder.append(messageCode);
        }
        rs.close();
        return stringBuilder.toString();
    }

    /**
     * @param messageToMoveArray MailMessage to move
     * @param destinationFolder GroupFolderData with destination
     * @return true if successful
     */
    public static boolean moveMessages(GlobalPoolInterface gpi, MessageData[] messageToMoveArray, GroupFolderData destinationFolder,
                                       boolean isLocalCopy) {
        // Moves messages to destinationFolder, or copies them when isLocalCopy is set. A copy
        // needs the server, so offline it returns false at once. Messages are grouped by source
        // folder, folder user, message type and system flag, with one server call per group.
        // pending reflects the last group.
        if(gpi.isWorkingOffline() && isLocalCopy) {
            return false;
        }
        boolean pending = false;
        Date serverDate = Calendar.getInstance().getTime();
        boolean hasError = false;
        Connection connection = null;
        Statement update = null;
        RemoteProcedureInterface remoteProc = null;
        int messageType;
        boolean isSystemMessage;

        if(!gpi.isWorkingOffline()) {
            remoteProc = gpi.getRemoteProcedure("GV_MoveUserMessageToFolder_550", 7, null);
        }

        ArrayList messageList = new ArrayList(Arrays.asList(messageToMoveArray));

        // each pass moves one group of messages with the same folder, user, type and direction
        while(true) {
            Iterator iterator = messageList.iterator();
            if(!iterator.hasNext()) {
                break;
            }
            MessageData packet = (MessageData)iterator.next();
            if (packet == null) {
                iterator.remove();
                continue;
            }
            int folderCode = packet.getFolderCode();
            int userCode = packet.getFolderUserCode();
            messageType = packet.getMessageType();
            isSystemMessage = packet.isSystemMessage();
            StringBuilder sb = new StringBuilder(Integer.toString(packet.getDBCode()));
            StringBuilder sbNoCache = new StringBuilder();
            if(!isSystemMessage) {
                sbNoCache.append(packet.getDBCode());
            }
            iterator.remove();
            while (iterator.hasNext()) {
                MessageData packet2 = (MessageData)iterator.next();
                if (packet2 == null) {
                    iterator.remove();
                    continue;
                }
                if (packet2.getFolderCode() != folderCode || packet2.getFolderUserCode() != userCode ||
                        messageType != packet2.getMessageType() || isSystemMessage != packet2.isSystemMessage()) {
                    continue;
                }
                sb.append(',').append(packet2.getDBCode());
                if (!isSystemMessage) {
                    if(sbNoCache.length() > 0) {
                        sbNoCache.append(',');
                    }
                    sbNoCache.append(packet2.getDBCode());
                }
                iterator.remove();
                if (sb.length() > 7500) {
                    break;
                }
            }

            if(!gpi.isWorkingOffline()) {
                // The first argument is the message type for built-in folders; otherwise it is 0
                // for system messages and 2 for others. The second argument is the code list, and
                // the third is its separator.
                if(folderCode == 0) {
                    remoteProc.setParamValue(0, (short)messageType);
                } else if(isSystemMessage) {
                    remoteProc.setParamValue(0, (short)0);
                } else {
                    remoteProc.setParamValue(0, (short)2);
                }
                remoteProc.setParamValue(1, sb.toString());
                remoteProc.setParamValue(2, ',');
                remoteProc.setParamValue(3, isLocalCopy);
                remoteProc.setParamValue(4, folderCode);
                remoteProc.setParamValue(5, destinationFolder.getFolderCode());
                remoteProc.setParamValue(6, destinationFolder.getUserCode());
                if(remoteProc.executeQuery(true) == 0) {
                    if(remoteProc.moveNext()) {
                        pending = true;
                        try {
                            serverDate = remoteProc.getDate(0);
                        } catch(Throwable err) {
                            UVCLogger.logError(err, null, true);
                        }
                    }
                }
            } else {
                pending = true;
            }

            // The cache is edited only for the current user's messages. A copy just restamps
            // stored bodies and relies on the dirty flag set after the loop.
            if(pending && gpi.isLocalCachingEnabled() && userCode == gpi.getUserIDCode()) {
                if(connection == null) {
                    connection = gpi.getLocalDatabaseManager().getPooledConnection(null, "MessageDb.moveMessageData");
                }
                try {
                    if (sbNoCache.length() > 0) {
                        setLocalBlobModified(connection, serverDate, sbNoCache.toString());
                    }
                    if (!isLocalCopy) {
                        if(update == null) {
                            update = connection.createStatement();
                        }
                        String updateSql = "LastModifiedDate = " + DatabaseUtils.getDbDateString(serverDate, true);
                        if(gpi.isWorkingOffline()) {    // if data should be synced when reconnected
                            updateSql += ", localLastModifiedDate = " + DatabaseUtils.getDbDateString(serverDate, true);
                        }
                        // Message type 1 is not moved between folders here. Rows of the
                        // destination user with StatusFolderType 256 have it cleared to 0 and
                        // Status reduced by 256; for example, Status 258 becomes 2.
                        if(messageType == 1) {
                            update.executeUpdate("UPDATE User_Messages SET " +
                                "StatusFolderType = 0, Status = Status - 256, " + updateSql + " WHERE " +
                                "StatusFolderType = 256 AND User_Messages.FromUserCode = " + destinationFolder.getUserCode() + " " +
                                "AND Code IN (" + sb.toString() + ")");
                        } else if(isSystemMessage) {
                            // skip messages already in the destination folder
                            String duplicateCodes = findMessageCodes(update, sb.toString(), destinationFolder.getUserCode(),
                                destinationFolder.getFolderCode(), 0);
                            // System messages move on the receiving side and in their type 0 to 2
                            // instances. Each update excludes codes that the destination already
                            // holds in the other table. The instance check runs after the first
                            // update, so it also skips codes just moved there.
                            String moveSql = "UPDATE User_Messages SET MessageFolder = " + destinationFolder.getFolderCode() +
                                ", " + updateSql + " WHERE ToUserCode = " + destinationFolder.getUserCode() + " AND " +
                                "MessageFolder = " + folderCode + " AND Code IN (" + sb.toString() + ")";
                            if(duplicateCodes.length() > 0) {
                                moveSql += " AND Code NOT IN (" + duplicateCodes + ")";
                            }
                            update.executeUpdate(moveSql);

                            duplicateCodes = findMessageCodes(update, sb.toString(), destinationFolder.getUserCode(),
                                destinationFolder.getFolderCode(), 1);
                            moveSql = "UPDATE User_MessageInstance SET MessageGroupCode  = " + destinationFolder.getFolderCode() +
                                ", " + updateSql + " WHERE RecipientType IN (0,1,2) AND RecipientCode  = " +
                                destinationFolder.getUserCode() + " AND MessageGroupCode  = " + folderCode +
                                " AND UserMessageCode IN (" + sb.toString() + ")";
                            if(duplicateCodes.length() > 0) {
                                moveSql += " AND UserMessageCode NOT IN (" + duplicateCodes + ")";
                            }
                            update.executeUpdate(moveSql);
                        } else {
                            // skip messages already in the destination folder
                            String duplicateCodes = findMessageCodes(update, sb.toString(), destinationFolder.getUserCode(),
                                destinationFolder.getFolderCode(), 2);
                            // Other messages move on the sending side and in their type-50
                            // instances, with the same cross-check between the two tables.
                            String moveSql = "UPDATE User_Messages SET FromMessageFolder = " + destinationFolder.getFolderCode() + ", " + updateSql + " WHERE " +
                                "FromUserCode = " + destinationFolder.getUserCode() + " AND FromMessageFolder = " + folderCode +
                                " AND Code IN (" + sb.toString() + ")";
                            if(duplicateCodes.length() > 0) {
                                moveSql += " AND Code NOT IN (" + duplicateCodes + ")";
                            }
                            update.executeUpdate(moveSql);

                            duplicateCodes = findMessageCodes(update, sb.toString(), destinationFolder.getUserCode(), destinationFolder.getFolderCode(), 3);
                            moveSql = "UPDATE User_MessageInstance SET MessageGroupCode  = " + destinationFolder.getFolderCode() + ", " + updateSql + " WHERE " +
                                "RecipientType = 50 AND RecipientCode  = " + destinationFolder.getUserCode() + " AND MessageGroupCode  = " + folderCode +
                                " AND UserMessageCode IN (" + sb.toString() + ")";
                            if(duplicateCodes.length() > 0) {
                                moveSql += " AND UserMessageCode NOT IN (" + duplicateCodes + ")";
                            }
                            update.executeUpdate(moveSql);
                        }
                        if(gpi.isWorkingOffline()) {    // if data should be synced when reconnected
                            gpi.getLocalDatabaseManager().getTableManager().updateLocalLastModifiedDate("User_Messages", Calendar.getInstance().getTime());
                            gpi.getLocalDatabaseManager().getTableManager().updateLocalLastModifiedDate("User_MessageInstance", Calendar.getInstance().getTime());
                        }
                    }
                } catch(Throwable err) {
                    UVCLogger.logError(err, null, true);
                    hasError = true;
                    pending = gpi.isWorkingOffline() ? false : pending;
                    // ensure table is refreshed if memory transaction was not committed
                    markTablesDirty(gpi, destinationFolder.getUserCode());
                }
            }
        }

        // && binds first. A copy always flags the destination user's tables dirty; a move does so
        // when it was accepted online.
        if(isLocalCopy || pending && !gpi.isWorkingOffline()) {
            markTablesDirty(gpi, destinationFolder.getUserCode());
        }
        if(remoteProc != null) {
            remoteProc.close();
        }
        if(update != null) {
            try {
                update.close();
            } catch(Throwable err) {
                // do not report
            }
        }
        if(connection != null) {
            gpi.getLocalDatabaseManager().releaseConnection(connection, !hasError);
        }
        return pending;
    }

    /**
     * Handles messages that synchronisation just stored for userCode. With applyRules the enabled
     * filter rules run over them (MailboxController.runRule: the rule's conditions, then its actions),
     * grouped by the folder they lie in; with unreadOnly only unread messages are taken, with
     * recentOnly only those sent after expiredDate, and limit caps how many are taken (0: all).
     * done runs once the rules have run (null: nothing). Without a mailbox (the messenger module is
     * not the contact list that owns one) no rule runs.
     */
    public static void processNewMessages(int userCode, filters.MessageFilter[] rules, AppContext application,
            MessageData[] messages, Date expiredDate, boolean applyRules, boolean unreadOnly, boolean recentOnly,
            int limit, Runnable done) {
        // Takes messages in array order and stops once limit is reached. Null and deleted messages
        // never count toward the limit. A message with no sent date passes the recentOnly test.
        ArrayList<MessageData> taken = new ArrayList<MessageData>();
        for (MessageData message : messages) {
            if (message == null || message.isDeleted() || (unreadOnly && !message.isUnread())
                    || (recentOnly && expiredDate != null && message.getSentDate() != null && message.getSentDate().before(expiredDate))) {
                continue;
            }
            taken.add(message);
            if (limit > 0 && taken.size() >= limit) {
                break;
            }
        }
        if (applyRules && !taken.isEmpty() && rules != null && rules.length > 0
                && application.getMessengerModule() instanceof app.contacts.AccessService) {
            app.messenger.ui.MailboxController mailbox =
                    ((app.contacts.AccessService) application.getMessengerModule()).getMessageDispatcher();
            if (mailbox != null) {
                // Groups messages by folder panel. Messages without a folder share the null key,
                // which HashMap accepts. Groups run in HashMap order, not input order.
                HashMap<FolderNode, ArrayList<MessageData>> byFolder = new HashMap<FolderNode, ArrayList<MessageData>>();
                for (MessageData message : taken) {
                    FolderNode node = message.getFolder() == null ? null : mailbox.getFolderPanel(message.getFolder());
                    byFolder.computeIfAbsent(node, k -> new ArrayList<MessageData>()).add(message);
                }
                for (java.util.Map.Entry<FolderNode, ArrayList<MessageData>> entry : byFolder.entrySet()) {
                    MessageData[] group = entry.getValue().toArray(new MessageData[0]);
                    // Every enabled rule runs over every group, in array order, each time on the
                    // whole group.
                    for (filters.MessageFilter rule : rules) {
                        if (rule.enabled) {
                            mailbox.runRule(rule, group, entry.getKey(), null);
                        }
                    }
                }
            }
        }
        // done also runs when no rule ran, for example because there is no mailbox or nothing was
        // taken.
        if (done != null) {
            done.run();
        }
    }

    /**
     * Keeps a message in the local cache database (User_Messages, User_MessageDetails and, for mail of
     * an account, User_MessageEmailDetails with its server uid): a new one (isNew) gets the next local
     * code, another is updated. subject and body are stored as given (encrypted when the message is).
     * This is the local part of saving a message: no first-commit line names the server procedure that
     * saves one. False when the session keeps no local cache or the write fails.
     */
    public static boolean storeMessageLocally(GlobalPoolInterface gpi, MessageData packet, String uid, String subject,
            String body, int messageStatus, boolean isNew, int inReplyToCode, int deliveryFlags, int folderCode, int userCode) {
        if (!gpi.isLocalCachingEnabled()) {
            return false;
        }
        LocalDatabaseManagerInterface db = gpi.getLocalDatabaseManager();
        Connection connection = db.getPooledConnection(null, "MessageDb.storeMessageLocally");
        if (connection == null) {
            return false;
        }
        boolean ok = true;
        // One timestamp stamps every date column written by this call. It also stands in for a
        // missing sent or received date.
        java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
        try {
            // A source user code of -1 marks an incoming message: ToUserCode becomes userCode and
            // folderCode goes to MessageFolder. Otherwise, folderCode goes to FromMessageFolder.
            boolean toThisUser = packet.getSrcUserIDCode() == -1;
            if (isNew) {
                int code = db.getTableManager().getNextLocalIdentity("User_Messages");
                // An identity of 0 means no local code was issued. Nothing is written, and the
                // connection is released with false.
                if (code == 0) {
                    ok = false;
                } else {
                    try (PreparedStatement insert = connection.prepareStatement("INSERT INTO User_Messages (Code, UserCode, FromUserCode, "
                            + "ToUserCode, Cmd, MessageDate, Subject, Handle, BitFlags, BitFlags2, Status, Priority, MessageFolder, "
                            + "FromMessageFolder, AccountCode, MessageSize, AttachmentsSize, InReplyToCode, CategoryLinks, "
                            + "ReceivedDate, CreatedDate, LastModifiedDate, localLastModifiedDate) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                        int i = 1;
                        insert.setInt(i++, code);
                        insert.setInt(i++, userCode);
                        insert.setInt(i++, packet.getSrcUserIDCode());
                        insert.setInt(i++, toThisUser ? userCode : packet.getDestUserIDCode());
                        insert.setInt(i++, packet.getCmd());
                        insert.setTimestamp(i++, packet.getSentDate() == null ? now : new java.sql.Timestamp(packet.getSentDate().getTime()));
                        insert.setString(i++, subject);
                        insert.setString(i++, packet.getHandle());
                        insert.setShort(i++, (short) messageStatus);
                        insert.setInt(i++, packet.statusFlags);
                        insert.setInt(i++, deliveryFlags);
                        insert.setShort(i++, (short) packet.getPriority());
                        insert.setInt(i++, toThisUser ? folderCode : 0);
                        insert.setInt(i++, toThisUser ? 0 : folderCode);
                        // AccountCode receives packet.referenceCode. The same value decides below
                        // whether email details are kept.
                        insert.setInt(i++, packet.referenceCode);
                        insert.setInt(i++, packet.messageSize);
                        insert.setInt(i++, packet.attachmentsSize);
                        insert.setInt(i++, inReplyToCode);
                        insert.setString(i++, packet.getCategoryLinks());
                        insert.setTimestamp(i++, packet.getReceivedDate() == null ? now : new java.sql.Timestamp(packet.getReceivedDate().getTime()));
                        insert.setTimestamp(i++, now);
                        insert.setTimestamp(i++, now);
                        insert.setTimestamp(i++, now);
                        insert.executeUpdate();
                    }
                    // The packet takes the new code before the details row is written, because
                    // that row references the code.
                    packet.setDBCode(code);
                    try (PreparedStatement details = connection.prepareStatement("INSERT INTO User_MessageDetails (UserCode, "
                            + "UserMessageCode, Message, MessageHeaders, CreatedDate, LastModifiedDate) VALUES (?, ?, ?, ?, ?, ?)")) {
                        details.setInt(1, userCode);
                        details.setInt(2, code);
                        details.setString(3, body);
                        details.setString(4, packet.getMessageHeaders());
                        details.setTimestamp(5, now);
                        details.setTimestamp(6, now);
                        details.executeUpdate();
                    }
                }
            } else {
                // An update rewrites the message fields and the body but leaves folders, sender,
                // MessageDate and CreatedDate as they are. BitFlags takes messageStatus, BitFlags2
                // takes statusFlags, and Status takes deliveryFlags.
                try (PreparedStatement update = connection.prepareStatement("UPDATE User_Messages SET ToUserCode = ?, Cmd = ?, "
                        + "Subject = ?, Handle = ?, BitFlags = ?, BitFlags2 = ?, Status = ?, Priority = ?, AccountCode = ?, "
                        + "MessageSize = ?, AttachmentsSize = ?, CategoryLinks = ?, localLastModifiedDate = ? WHERE Code = ?")) {
                    int i = 1;
                    update.setInt(i++, packet.getDestUserIDCode());
                    update.setInt(i++, packet.getCmd());
                    update.setString(i++, subject);
                    update.setString(i++, packet.getHandle());
                    update.setShort(i++, (short) messageStatus);
                    update.setInt(i++, packet.statusFlags);
                    update.setInt(i++, deliveryFlags);
                    update.setShort(i++, (short) packet.getPriority());
                    update.setInt(i++, packet.referenceCode);
                    update.setInt(i++, packet.messageSize);
                    update.setInt(i++, packet.attachmentsSize);
                    update.setString(i++, packet.getCategoryLinks());
                    update.setTimestamp(i++, now);
                    update.setInt(i++, packet.getDBCode());
                    update.executeUpdate();
                }
                try (PreparedStatement details = connection.prepareStatement(
                        "UPDATE User_MessageDetails SET Message = ?, LastModifiedDate = ? WHERE UserMessageCode = ?")) {
                    details.setString(1, body);
                    details.setTimestamp(2, now);
                    details.setInt(3, packet.getDBCode());
                    details.executeUpdate();
                }
            }
            // MERGE ... KEY (UserMessageCode) writes the email details row whether or not one
            // already exists for this code.
            if (ok && packet.referenceCode != 0) {
                try (PreparedStatement email = connection.prepareStatement("MERGE INTO User_MessageEmailDetails (UserMessageCode, "
                        + "UserCode, AccountCode, MessageUID, MessageID, InReplyTo, ContentType, ReceivedDate, LastModifiedDate, "
                        + "localLastModifiedDate) KEY (UserMessageCode) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                    email.setInt(1, packet.getDBCode());
                    email.setInt(2, userCode);
                    email.setInt(3, packet.referenceCode);
                    email.setString(4, uid);
                    email.setString(5, packet.messageIdHeader);
                    email.setString(6, packet.inReplyTo);
                    email.setString(7, packet.getMimeString());
                    email.setTimestamp(8, packet.getReceivedDate() == null ? now : new java.sql.Timestamp(packet.getReceivedDate().getTime()));
                    email.setTimestamp(9, now);
                    email.setTimestamp(10, now);
                    email.executeUpdate();
                }
            }
        } catch (SQLException e) {
            UVCLogger.logError(e, null, false);
            ok = false;
        }
        // After a caught SQLException, ok is false, and that value is passed when the connection
        // is released.
        db.releaseConnection(connection, ok);
        return ok;
    }

    /**
     * Saves a new or edited message. Online, the server save decides the result. On success, the
     * folder user's tables are flagged dirty for reload; a failed save returns false without
     * touching the cache. Offline with caching, the message, its body, email details and
     * recipients are written to the cache with literal SQL. Offline without caching, nothing
     * happens and false is returned.
     */
    public static boolean addUpdateMessage(GlobalPoolInterface gpi, MessageData packet, String uid, String handle,
            String messageBody, int messageStatus, boolean isNew, boolean notifyReceiver, boolean needsSending) {

        boolean pending = false;
        if(!gpi.isWorkingOffline()) {
            pending = MessageData.saveMessageRemote(gpi, packet, uid, handle, messageBody,
                messageStatus, isNew, packet.extraCode, packet.deliveryFlags,
                packet.getFolderCode(), gpi.getUserIDCode(), notifyReceiver, needsSending);
            if(pending) {
                markTablesDirty(gpi, packet.getFolderUserCode());
                return pending;
            }
        } else if(gpi.isLocalCachingEnabled()) {
            // offline: store the message in the local cache until reconnected
            boolean hasError = false;
            Connection connection = gpi.getLocalDatabaseManager().getPooledConnection(null, "MessageDb.addUpdateMessage");
            try(Statement update = connection.createStatement()) {
                boolean buildHeaderList = false;

                if(isNew) {
                    int fromMessageFolder = 0;
                    int toMessageFolder = packet.getFolderCode();
                    if(handle == null) {
                        handle = "";
                    }
                    // A known source user makes this the sender's copy, filed in
                    // FromMessageFolder. Source -1 files it in MessageFolder and records the
                    // current user as receiver.
                    if(packet.getSrcUserIDCode() != -1) {
                        fromMessageFolder = toMessageFolder;
                        toMessageFolder = 0;
                    }
                    int userMessageCode = gpi.getLocalDatabaseManager().getTableManager().getNextLocalIdentity("User_Messages");
                    if(userMessageCode != 0) {
                        int resolvedUserCode = packet.getDestUserIDCode();
                        if(packet.getSrcUserIDCode() == -1) {
                            resolvedUserCode = gpi.getUserIDCode();
                        }
                        String serverDate = DatabaseUtils.getDbDateString(Calendar.getInstance().getTime(), true);
                        StringBuilder sb = new StringBuilder("INSERT INTO User_Messages (Code, UserCode, FromUserCode, " +
                            "ToUserCode, Cmd, MessageDate, Subject, Handle, BitFlags, Priority, MessageFolder, FromMessageFolder, " +
                            "BitFlags2, MessageSize, AttachmentsSize, FromCategoryLinks, InReplyToCode, Status, StatusDeleted1, " +
                            "StatusDeleted2, StatusFolderType, StatusEncrypted, CreatedDate, LastModifiedDate, AccountCode, " +
                            "ReceivedDate, localBlobLastModifiedDate, localLastModifiedDate) " +
                            "VALUES(");
                        // Values follow the column list one to one, 28 of each. handle goes to
                        // Subject and packet.getHandle() to Handle. deliveryFlags goes whole into
                        // Status and masked into StatusDeleted1 (& 0x0802), StatusDeleted2 (&
                        // 0x1004) and StatusFolderType (& 0x0300); messageStatus & 0x0200 goes
                        // into StatusEncrypted. For example, deliveryFlags 0x0002 gives Status 2
                        // and StatusDeleted1 2, the trashed value that deleteMessageLocally
                        // writes.
                        sb.append(userMessageCode).append(',').append(packet.getFolderUserCode()).append(',');
                        sb.append(packet.getSrcUserIDCode()).append(',').append(resolvedUserCode).append(',').append(packet.getCmd()).append(',');
                        sb.append(DatabaseUtils.getDbDateString(packet.getSentDate(), (messageStatus & 0x2000) == 0)).append(',');
                        sb.append(EncryptedResultSet.quote(handle, false)).append(',').append(EncryptedResultSet.quote(packet.getHandle(), false)).append(',');
                        sb.append((short)messageStatus).append(',').append(packet.getPriority()).append(',');
                        sb.append(toMessageFolder).append(',').append(fromMessageFolder).append(',').append(packet.statusFlags).append(',').append(packet.messageSize).append(',');
                        sb.append(packet.attachmentsSize).append(',').append(EncryptedResultSet.quote(packet.getCategoryLinks(), false)).append(',').append(packet.extraCode).append(',');
                        sb.append(packet.deliveryFlags).append(',').append(packet.deliveryFlags & 0x0802).append(',').append(packet.deliveryFlags & 0x1004).append(',');
                        sb.append(packet.deliveryFlags & 0x0300).append(',').append((short)(messageStatus & 0x0200)).append(',');
                        sb.append(serverDate).append(',').append(serverDate).append(',');
                        sb.append(packet.referenceCode).append(',').append(DatabaseUtils.getDbDateString(packet.getReceivedDate(), true)).append(',');
                        // localBlobLastModifiedDate is stamped as well, so the body stored below
                        // counts as cached and fetchMessageDates skips it.
                        sb.append(serverDate).append(',').append(serverDate).append(')');
                        update.executeUpdate(sb.toString());
                        packet.setDBCode(userMessageCode);
                        pending = packet.getDBCode() != 0;
                    }
                    if(pending) {
                        StringBuilder sb = new StringBuilder("INSERT INTO User_MessageDetails (UserMessageCode, Message, MessageHeaders," +
                            " UserCode, CreatedDate, LastModifiedDate) VALUES (");
                        sb.append(packet.getDBCode()).append(',').append(EncryptedResultSet.quote(messageBody, false)).append(',');
                        sb.append(EncryptedResultSet.quote(packet.getMessageHeaders(), false)).append(',');
                        sb.append(packet.getFolderUserCode()).append(",CURRENT_TIMESTAMP,CURRENT_TIMESTAMP)");
                        update.executeUpdate(sb.toString());
                    }
                    // Email details are added only for messages with an account code.
                    if(pending && packet.referenceCode != 0) {
                        buildHeaderList = true;
                    }
                } else {
                    // User_Messages
                    update.executeUpdate("UPDATE User_Messages SET ToUserCode = " + packet.getDestUserIDCode() +
                        ", Cmd = " + packet.getCmd() + ", MessageDate = " + DatabaseUtils.getDbDateString(packet.getSentDate(), (messageStatus & 0x2000) == 0) +
                        ", Subject = " + EncryptedResultSet.quote(handle, false) + ", Handle = " + EncryptedResultSet.quote(packet.getHandle(), false) +
                            ", BitFlags = " + (short)messageStatus + ", Priority = " + packet.getPriority() + ", BitFlags2 = " + packet.statusFlags + ", MessageSize = " + packet.messageSize +
                            ", AttachmentsSize = " + packet.attachmentsSize + ", FromCategoryLinks = " + EncryptedResultSet.quote(packet.getCategoryLinks(), false) +
                            ", Status = " + packet.deliveryFlags + ", localLastModifiedDate = CURRENT_TIMESTAMP WHERE Code = " + packet.getDBCode());
                    // User_MessageDetails
                    update.executeUpdate("UPDATE User_MessageDetails SET Message = " + EncryptedResultSet.quote(messageBody, false) +
                        ", LastModifiedDate = CURRENT_TIMESTAMP WHERE UserMessageCode = " + packet.getDBCode());

                    // User_MessageEmailDetails
                    ResultSet rs = update.executeQuery("SELECT AccountCode FROM User_MessageEmailDetails WHERE UserMessageCode = " + packet.getDBCode());
                    // An existing email details row is updated only when the account has changed.
                    // A missing row is inserted below when an account is set.
                    if(rs.next()) {
                        int userAccountCode = rs.getInt(1);
                        rs.close();
                        if(userAccountCode != packet.referenceCode) {        // if user set new account
                            update.executeUpdate("UPDATE User_MessageEmailDetails SET AccountCode = " + packet.referenceCode +
                                ", ContentType = " + EncryptedResultSet.quote(packet.getMimeString(), false) +
                                ", LastModifiedDate = CURRENT_TIMESTAMP WHERE UserMessageCode = " + packet.getDBCode());
                        }
                    } else {
                        rs.close();
                        if(packet.referenceCode != 0) {
                            buildHeaderList = true;
                        }
                    }

                    // User_MessageInstance
                    update.executeUpdate("UPDATE User_MessageInstance SET Status = 128, " +
                        "localLastModifiedDate = CURRENT_TIMESTAMP WHERE " +
                        "RecipientType IN (0,1,2) AND UserMessageCode = " + packet.getDBCode());
                    // User_MessageEmailRecipients
                    update.executeUpdate("UPDATE User_MessageEmailRecipients SET Status = 128, " +
                        "localLastModifiedDate = CURRENT_TIMESTAMP WHERE " +
                        "UserMessageCode = " + packet.getDBCode());
                }

                // buildHeaderList covers two cases: a new message with an account, and an edited
                // message that gains its first email details row.
                if(buildHeaderList) {
                    StringBuilder sb = new StringBuilder("INSERT INTO User_MessageEmailDetails (UserMessageCode, " +
                        "UserCode, MessageUID, MessageID, AccountCode, ContentType, InReplyTo, ReceivedDate, " +
                        "CreatedDate, localLastModifiedDate) VALUES(");
                    sb.append(packet.getDBCode()).append(',').append(packet.getFolderUserCode()).append(',');
                    sb.append(EncryptedResultSet.quote(uid, false)).append(',').append(EncryptedResultSet.quote(packet.messageIdHeader, false)).append(',');
                    sb.append(packet.referenceCode).append(',').append(EncryptedResultSet.quote(packet.getMimeString(), false)).append(',');
                    sb.append(EncryptedResultSet.quote(packet.inReplyTo, false)).append(',');
                    sb.append(DatabaseUtils.getDbDateString(packet.getReceivedDate(), true));
                    sb.append(",CURRENT_TIMESTAMP,CURRENT_TIMESTAMP)");
                    update.executeUpdate(sb.toString());
                }

                // store recipients of messages sent by the current user
                if(packet.getSrcUserIDCode() == gpi.getUserIDCode()) {
                    // For the current user's own sent messages, recipients are written anew. This
                    // replaces rows that an edit retired with Status 128, which the recipient
                    // queries exclude. dsConfig, the 0x0800 bit of statusFlags, is stored as each
                    // instance's BitFlags. The recipient lists of types 0, 1 and 2 go in with
                    // RecipientType 0, 1 and 2.
                    int dsConfig = (packet.statusFlags & 0x0800);
                    String sentTo = MessageData.buildRecipientString(packet.getRecipients(), 0, true);
                    if(sentTo != null) {
                        addRecipients(gpi, packet.getFolderUserCode(), packet.getDBCode(), sentTo, 0, dsConfig);
                    }
                    String sentCopies = MessageData.buildRecipientString(packet.getRecipients(), 1, true);
                    if(sentCopies != null) {
                        addRecipients(gpi, packet.getFolderUserCode(), packet.getDBCode(), sentCopies, 1, dsConfig);
                    }
                    String sentBlindCopies = MessageData.buildRecipientString(packet.getRecipients(), 2, true);
                    if(sentBlindCopies != null) {
                        addRecipients(gpi, packet.getFolderUserCode(), packet.getDBCode(), sentBlindCopies, 2, dsConfig);
                    }

                    // External recipients go through four parallel lists: type, user code, code
                    // and name.
                    if(MessageRecipientData.hasRecipientType(packet.getRecipients(), true)) {
                        StringBuilder recipientTypeBuffer = new StringBuilder();
                        StringBuilder recipientUserCodeBuffer = new StringBuilder();
                        StringBuilder recipientCodeBuffer = new StringBuilder();
                        StringBuilder recipientNameBuffer = new StringBuilder();
                        MessageData.buildRecipientLists(packet.getRecipients(), recipientTypeBuffer, recipientUserCodeBuffer, recipientCodeBuffer, recipientNameBuffer, 0, 0);
                        if(recipientNameBuffer.length() == 0) {
                            UVCLogger.log(UVCLogger.WARNING, "getEmailRecpientINBuffer returned 0 length!");
                        }

                        addEmailRecipients(gpi, packet.getFolderUserCode(), packet.getDBCode(), recipientTypeBuffer.toString(),
                            recipientUserCodeBuffer.toString(), recipientCodeBuffer.toString(), recipientNameBuffer.toString());
                    }
                }

                // An edit counts as pending once its statements have run. A new message counts
                // only when it received a local code.
                pending = !isNew || pending;
                if (pending) {
                    gpi.getLocalDatabaseManager().getTableManager().updateLocalLastModifiedDate("User_Messages", Calendar.getInstance().getTime());
                }
                update.close();
            } catch(Throwable err) {
                UVCLogger.logError(err, null, true);
                hasError = true;
            }

            if(connection != null) {
                gpi.getLocalDatabaseManager().releaseConnection(connection, !hasError);
            }
        }
        return pending;
    }

    /**
     * Inserts one User_MessageInstance row per comma-separated user code of a message, offline
     * with caching only. Online, it does nothing and returns false. Each row gets a fresh local
     * identity, MessageGroupCode 0 and dsConfig as BitFlags. An identity of 0 stops the loop but
     * keeps the rows already inserted. Returns true if any row was inserted; an unparsable code is
     * logged and fails the release flag.
     */
    public static boolean addRecipients(GlobalPoolInterface gpi, int userCode, int DBCode, String sentTo, int recipientType,
                                        int dsConfig) {
        boolean hasError = false;
        boolean success = false;
        if(gpi.isWorkingOffline() && gpi.isLocalCachingEnabled()) {
            Connection connection = gpi.getLocalDatabaseManager().getPooledConnection(null, "MessageDb.updateMessageRecipients");
            try(Statement update = connection.createStatement()) {
                String[] sentToList = StringUtils.split(sentTo, ',');
                for(String recipientDBCode : sentToList) {
                    int code = gpi.getLocalDatabaseManager().getTableManager().getNextLocalIdentity("User_MessageInstance");
                    if(code == 0) {
                        break;
                    }

                    update.executeUpdate("INSERT INTO User_MessageInstance (Code, UserCode, " +
                        "UserMessageCode, RecipientType, RecipientCode, MessageGroupCode, BitFlags, Status, StatusDeleted1, " +
                        "StatusDeleted2, CreatedDate, LastModifiedDate, localLastModifiedDate) " +
                        "VALUES(" + code + "," + userCode + "," + DBCode + "," +
                        recipientType + "," + Integer.parseInt(recipientDBCode.trim()) + ",0," + dsConfig +
                        ",0,0,0,CURRENT_TIMESTAMP,CURRENT_TIMESTAMP,CURRENT_TIMESTAMP)");
                    success = true;
                }

                update.close();
                if(success) {
                    gpi.getLocalDatabaseManager().getTableManager().updateLocalLastModifiedDate("User_MessageInstance", Calendar.getInstance().getTime());
                }
            } catch(Throwable err) {
                UVCLogger.logError(err, null, true);
                hasError = true;
            }
            if(connection != null) {
                gpi.getLocalDatabaseManager().releaseConnection(connection, !hasError);
            }
        }
        return success;
    }

    /**
     * Inserts external recipient rows from four parallel lists, offline with caching only. Entry j
     * of each list describes one recipient. The loop runs over the code list, so the other lists
     * must be at least as long. The table's local modification date is recorded even when no row
     * was inserted.
     */
    public static boolean addEmailRecipients(GlobalPoolInterface gpi, int userCode, int DBCode, String recipientType,
            String recipientUserCode, String recipientCode, String recipientName) {
        boolean hasError = false;
        boolean success = false;
        if(gpi.isWorkingOffline() && gpi.isLocalCachingEnabled()) {
            Connection connection = gpi.getLocalDatabaseManager().getPooledConnection(null, "MessageDb.updateMessageRecipients");
            try(Statement update = connection.createStatement()) {
                String[] recipientTypeList = StringUtils.split(recipientType, ',');
                String[] recipientUserCodeList = StringUtils.split(recipientUserCode, ',');
                String[] recipientCodeList = StringUtils.split(recipientCode, ',');
                String[] recipientNames = StringUtils.split(recipientName, ';'); // names can contain commas
                for(int j = 0; j < recipientCodeList.length; j++) {
                    int code = gpi.getLocalDatabaseManager().getTableManager().getNextLocalIdentity("User_MessageEmailRecipients");
                    if(code == 0) {
                        break;
                    }
                    update.executeUpdate("INSERT INTO User_MessageEmailRecipients (Code, UserCode, " +
                        "UserMessageCode, RecipientType, RecipientUserCode, RecipientCode, RecipientUserName, Status, " +
                        "localLastModifiedDate) " +
                        "VALUES(" + code + "," + userCode + "," + DBCode + "," +
                        Integer.parseInt(recipientTypeList[j].trim()) + "," + Integer.parseInt(recipientUserCodeList[j].trim()) + "," +
                        Integer.parseInt(recipientCodeList[j].trim()) +
                        "," + EncryptedResultSet.quote(recipientNames[j], false) + ",0,CURRENT_TIMESTAMP)");
                    success = true;
                }

                update.close();
                gpi.getLocalDatabaseManager().getTableManager().updateLocalLastModifiedDate("User_MessageEmailRecipients",
                    Calendar.getInstance().getTime());
            } catch(Throwable err) {
                UVCLogger.logError(err, null, true);
                hasError = true;
            }
            if(connection != null) {
                gpi.getLocalDatabaseManager().releaseConnection(connection, !hasError);
            }
        }
        return success;
    }

    /**
     * Sends the scheduled send date to the server, then flags the current user's User_Messages
     * table dirty so the cache reloads it. The first argument is 1 when deliveryFlags has bit
     * 0x20. The method always returns true.
     */
    public static boolean updateDelayedSendDate(GlobalPoolInterface gpi, MessageData mailPacket) {
        RemoteProcedureInterface remoteRS = gpi.getRemoteProcedure("GV_UpdateUserMessageDelayedSendDate_790",
            5, null);
        remoteRS.setParamValue(0, (mailPacket.deliveryFlags & 0x20) > 0 ? (short)1 : (short)0);
        remoteRS.setParamValue(1, mailPacket.getDBCode());
        remoteRS.setParamValue(2, mailPacket.getFolderUserCode());
        remoteRS.setParamValue(3, mailPacket.scheduledDate, true);
        remoteRS.setParamValue(4, (short)0);
        remoteRS.executeSql(2);
        remoteRS.close();
        if(gpi.isLocalCachingEnabled()) {
            gpi.getLocalDatabaseManager().getTableManager().setTablesDirty(gpi.getUserIDCode(),
                new String[] { "User_Messages" });
        }
        return true;
    }

    /**
     * Writes category links for each message on the server, then in the cache. Entries with a null
     * name or code 0 are skipped. Type 150 resolves per message to 150 for system messages and 151
     * for others. Locally these become index 0 or 1 into MOVE_CATEGORY_UPDATES and
     * INSTANCE_CATEGORY_UPDATES, and types from 151 up subtract 150, so the index must end up 0 or
     * 1. Offline, every entry counts as updated; online, only those the server answered.
     */
    public static boolean updateInPlaceName(GlobalPoolInterface gpi, int type, MessageData[] mailList,
            String[] nameList, boolean showErrorMessage) {

        boolean pending = false;
        Date[] dateList = new Date[mailList.length];
        boolean[] updatedRows = new boolean[mailList.length];
        RemoteProcedureInterface remoteRS = null;
        if(!gpi.isWorkingOffline()) {
            remoteRS = gpi.getRemoteProcedure("GV_UpdateInPlaceName_550", 5, null);
            if(!showErrorMessage) {
                remoteRS.setShowWarningMessage(false);
            }
        }

        for(int j = 0; j < mailList.length; j++) {
            if(!gpi.isWorkingOffline()) {
                if(nameList[j] == null || mailList[j].getDBCode() == 0) {
                    continue;
                }
                if(type == 150) {
                    if(mailList[j].isSystemMessage()) {
                        remoteRS.setParamValue(0, (short)150);
                    } else {
                        remoteRS.setParamValue(0, (short)151);
                    }
                } else {
                    remoteRS.setParamValue(0, (short)type);
                }
                remoteRS.setParamValue(1, mailList[j].getDBCode());
                remoteRS.setParamValue(2, nameList[j]);
                remoteRS.setParamValue(3, mailList[j].getFolderUserCode());
                remoteRS.setParamValue(4, mailList[j].getFolderCode());
                if(remoteRS.executeQuery(true) == 0 && remoteRS.moveNext()) {
                    updatedRows[j] = true;
                    pending  = true;
                    try {
                        dateList[j] = remoteRS.getDate(0);
                    } catch(Throwable err) {
                        UVCLogger.logError(err, null, true);
                    }
                }
            } else {
                updatedRows[j]  = true;
            }
        }

        if(remoteRS != null) {
            remoteRS.close();
        }
        if(gpi.isLocalCachingEnabled()) {
            boolean hasError = false;
            PreparedStatement update = null;
            PreparedStatement update2 = null;
            Connection connection = gpi.getLocalDatabaseManager().getPooledConnection(null, "MessageDb.updateInPlane");
            try {
                for(int j = 0; j < mailList.length; j++) {
                    if(updatedRows[j] && mailList[j].getFolderUserCode() == gpi.getUserIDCode() &&
                            nameList[j] != null && mailList[j].getDBCode() != 0) {
                        // Statements are prepared once, except for type 150. There the SQL depends
                        // on each message's system flag, so it is rebuilt for every row.
                        if(update == null || type == 150) {
                            if(update != null) {
                                update.close();
                            }
                            if(update2 != null) {
                                update2.close();
                            }
                            int updateIndex = type;
                            if(type == 150) {
                                if(mailList[j].isSystemMessage()) {
                                    updateIndex = 0;
                                } else {
                                    updateIndex = 1;
                                }
                            } else if(type >= 150) {
                                updateIndex -= 150;
                            }

                            // Offline, the placeholder becomes an extra localLastModifiedDate
                            // assignment. Online, it is removed.
                            String updateSql = StringUtils.replace(MOVE_CATEGORY_UPDATES[updateIndex],
                                "LocalLastModifiedPlaceHolder", (gpi.isWorkingOffline()) ? ", localLastModifiedDate = CURRENT_TIMESTAMP" : "");
                            String recipientUpdateSql = null;
                            recipientUpdateSql = StringUtils.replace(INSTANCE_CATEGORY_UPDATES[updateIndex], "LocalLastModifiedPlaceHolder",
                                (gpi.isWorkingOffline()) ? ", localLastModifiedDate = CURRENT_TIMESTAMP" : "");

                            update = connection.prepareStatement(updateSql);
                            if(updateIndex <= 1) {
                                update2 = connection.prepareStatement(recipientUpdateSql);
                            }
                        }

                        if(!mailList[j].isSystemMessage()) {
                            Date serverDate = dateList[j];
                            if(serverDate == null) {
                                serverDate = Calendar.getInstance().getTime();
                            }
                            setLocalBlobModified(connection, serverDate, Integer.toString(mailList[j].getDBCode()));
                        }
                        // Parameters follow the placeholders of both arrays: name, message code,
                        // folder user, then folder code.
                        update.setString(1, nameList[j]);
                        update.setInt(2, mailList[j].getDBCode());
                        update.setInt(3, mailList[j].getFolderUserCode());
                        update.setInt(4, mailList[j].getFolderCode());
                        update.executeUpdate();
                        if(update2 != null) {
                            update2.setString(1, nameList[j]);
                            update2.setInt(2, mailList[j].getDBCode());
                            update2.setInt(3, mailList[j].getFolderUserCode());
                            update2.setInt(4, mailList[j].getFolderCode());
                            update2.executeUpdate();
                        }
                        pending = true;
                    }
                }
                if(update != null) {
                    update.close();
                }
                if(update2 != null) {
                    update2.close();
                }
                if(gpi.isWorkingOffline()) {
                    gpi.getLocalDatabaseManager().getTableManager().updateLocalLastModifiedDate("User_Messages", Calendar.getInstance().getTime());
                    gpi.getLocalDatabaseManager().getTableManager().updateLocalLastModifiedDate("User_MessageInstance", Calendar.getInstance().getTime());
                }
            } catch(Throwable err) {
                UVCLogger.logError(err, null, true);
                hasError = true;
                // After a failure, only the first message's folder user is flagged dirty.
                if(mailList[0] != null) {
                    // ensure table is refreshed if memory transaction was not committed
                    markTablesDirty(gpi, mailList[0].getFolderUserCode());
                }
            }
            if(connection != null) {
                gpi.getLocalDatabaseManager().releaseConnection(connection, !hasError);
            }
        }
        return pending;
    }

    /**
    * Category link updates in User_Messages: recipient side (index 0) and sender side (index 1)
    */
    private static final String[] MOVE_CATEGORY_UPDATES = {
        "UPDATE User_Messages SET CategoryLinks = ? LocalLastModifiedPlaceHolder WHERE Code = ? AND ToUserCode = ? AND MessageFolder = ?",
        "UPDATE User_Messages SET FromCategoryLinks = ? LocalLastModifiedPlaceHolder WHERE Code = ? AND FromUserCode = ? AND FromMessageFolder = ?",
    };

    /**
    * Category link updates in User_MessageInstance: recipient instances (index 0) and sender instances (index 1)
    */
    private static final String[] INSTANCE_CATEGORY_UPDATES = {
        "UPDATE User_MessageInstance SET CategoryLinks = ? LocalLastModifiedPlaceHolder WHERE UserMessageCode = ? AND RecipientCode = ? AND MessageGroupCode = ? AND RecipientType IN (0,1,2)",
        "UPDATE User_MessageInstance SET CategoryLinks = ? LocalLastModifiedPlaceHolder WHERE UserMessageCode = ? AND RecipientCode = ? AND MessageGroupCode = ? AND RecipientType = 50",
    };

    /**
     * Returns the procedure name for this query type, so queryType must stay within 0 to 8.
     */
    @Override
    public String toString() {
        return REMOTE_PROCEDURE_NAMES[queryType];
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original Throwable, checked or not, is thrown
        // unchanged. At the call sites T is inferred as RuntimeException. The RuntimeException
        // return type lets callers write throw rethrow(err), so the compiler sees that path end.
        throw (T) thrown;
    }
}
