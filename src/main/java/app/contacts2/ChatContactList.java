/*
 * Connects the client's own chat network to the shared contact tree. It loads contacts from the
 * local cache or from remote procedures, and turns each result row into a ContactNode wrapped in a
 * SortKey. Contact, category and block-flag changes go through named remote procedures on the
 * session. Peers are notified by ChannelRequest messages sent on the session's channel by
 * sendMessage, each with a numeric type and flags. Adding a contact takes two calls:
 * canShowProfile resolves the address into pendingUser, then getUserInfo submits it. File
 * transfers sit in a per-instance list, counted down through their flags, and direct sessions from
 * openSession stay in a map shared by all instances until closeSession.
 */
package app.contacts2;

import common.UserPreferences;
import core.api.BaseRecord;

import app.contacts.AccessService;
import app.contacts.ContactNode;
import app.contacts.ContactNode2;
import app.contacts.ContactTreeController;
import app.mail.ops.ChatContactCache;

import com.uvc.AppContext;
import com.uvc.data.ContactInfoNodeData;
import com.uvc.data.UserGroupMappingData;
import com.uvc.data.UserInfoData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.gui.MessageDialog;
import com.uvc.utils.ArrayMap;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.SystemUtils;
import com.uvc.utils.UVCLogger;

import client.session.ClientSession;
import messenger.protocol.ChannelRequest;
import protocol.channel.ChatResult;
import media.session.SessionHandle;

import java.awt.Cursor;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public final class ChatContactList extends ImClientBase
{
    /**
     * Shared by every instance. It maps each ChatResult channel returned by openSession to its
     * SessionHandle, so sendSessionInfo and closeSession can find the handle; the synchronized
     * wrapper guards each single put, get and remove.
     */
    private static final Map activeSessions;

    /**
     * Receives the transfer status events 20, 24, 26 and 27, always with this instance as the
     * source.
     */
    private final ContactTreeController eventSink;
    private final UserPreferences account;
    private final ClientSession session2;
    /**
     * Holds app.model.ContactRecord transfers; each one's flags count the releases still expected
     * before it leaves the list.
     */
    private final ArrayList transfers;
    /**
     * Set by canShowProfile to the resolved user and read by getUserInfo; it keeps the last lookup
     * until another lookup replaces it.
     */
    private UserInfoData pendingUser;
    /**
     * Put into every ChannelRequest this class builds and given to each SessionHandle.
     */
    private final int ownerUVCode;
    /**
     * The local user's code: the acting user in the contact and category procedures, and the value
     * compared with SortKey.index in updateContacts.
     */
    private final int userCode;

    static
    {
        activeSessions = Collections.synchronizedMap(new ArrayMap());
    }

    /**
     * Passes the display name and the account's myName to the base class and applies the
     * connection settings before any field is stored.
     */
    public ChatContactList(ClientSession session, int ownerUVCode, int userCode,
                           String displayName, UserPreferences account, int connectionFlags, String details,
                           AccessService accessService, ContactTreeController eventSink)
    {
        super(displayName, account.myName);
        transfers = new ArrayList();

        super.setConnection(connectionFlags, details);

        this.account = account;
        // The inherited session field gets the access service, not the ClientSession, which is
        // kept in session2; updateContacts and SessionHandle use this one.
        this.session = accessService;
        this.eventSink = eventSink;
        this.session2 = session;
        this.ownerUVCode = ownerUVCode;
        this.userCode = userCode;
    }

    /**
     * Tells peers about a contact's status unless the status is 51. The body is tab-separated:
     * contact 12 with local presence 2 and sub-status 0 gives "12\t2\t0". It goes out with type
     * 309370, and the status itself is the flags.
     */
    public void notifyContactStatus(int contactId, int status)
    {
        if (status != 51)
        {
            String idText = Integer.toString(contactId);
            sendMessage("", idText + '\t'
                            + Integer.toString(session2.getLocalPresence().getStatus()) + '\t'
                            + Integer.toString(session2.getLocalPresence().getSubStatus()), false,
                    309370, status);
        }
    }

    public int getUserCode() {
        return userCode;
    }

    /**
     * Wraps the address, the inherited status message and ownerUVCode with the given type and
     * flags in a ChannelRequest, then sends the text under code 200 on the session's main channel.
     */
    public void sendMessage(String address, String text, boolean sendFlag, int messageType, int messageFlags)
    {
        ChannelRequest request = new ChannelRequest(address, statusMessage, ownerUVCode,
                messageType, messageFlags);
        session2.getChannel().send(200, text, sendFlag, request, true);
    }

    /**
     * Sends under the same code 200 as sendMessage, but on any given ChatResult; sendSessionInfo
     * uses it with a fully built request.
     */
    public static void sendMessageVia(ChannelRequest request, String text, boolean sendFlag, ChatResult result)
    {
        result.send(200, text, sendFlag, request, true);
    }

    /**
     * Reads one block of contact columns starting at offset and records in columnCount how many
     * columns it consumed, so a caller can step to the next block. From offset 0 it reads 3 key
     * columns plus 13 data columns, 16 in all. From any other offset it reads the 13 data columns
     * only and leaves the key fields zero.
     */
    private static ContactRecord readContact(ResultSetInterface resultSet, int offset)
    {
        int contactCode = 0;
        int parentUVCode = 0;
        short categoryIndex = 0;
        int startOffset = offset;

        // The leading key columns are only present when reading from the first column
        if (offset == 0)
        {
            contactCode = resultSet.getLong(offset++);
            parentUVCode = resultSet.getLong(offset++);
            categoryIndex = resultSet.getShort(offset++);
        }

        String displayName = resultSet.getString(offset++);
        String userAddressRaw = resultSet.getStringNoNull(offset++);
        String serverAddress = resultSet.getStringNoNull(offset++);
        String firstName = resultSet.getStringNoNull(offset++);
        String lastName = resultSet.getString(offset++);
        String company = resultSet.getString(offset++);
        String phoneRaw = resultSet.getStringNoNull(offset++);
        String email = resultSet.getString(offset++);
        String mobileRaw = resultSet.getStringNoNull(offset++);
        String notes = resultSet.getString(offset++);
        short statusFlags = resultSet.getShort(offset++);
        String title = resultSet.getString(offset++);
        String department = resultSet.getString(offset++);

        // lastName is the only trimmed field read with getString, so it alone has a null check;
        // the address, phone and mobile values trimmed below come from getStringNoNull.
        if (lastName != null) {
            lastName = lastName.trim();
        }

        String userAddress = userAddressRaw.trim();
        String phone = phoneRaw.trim();
        String mobile = mobileRaw.trim();

        return new ContactRecord(contactCode, parentUVCode, categoryIndex,
                displayName, userAddress, serverAddress, firstName, lastName,
                company, phone, email, mobile, notes, statusFlags, title,
                department, offset - startOffset);
    }

    /**
     * Runs the contact cache query for ownerCode and reads each row from column 0 into a
     * ContactRecord. A row that fails to read is logged and skipped, and a null result set yields
     * an empty list.
     */
    public static ArrayList loadContactAddresses(AppContext application, int ownerCode) {
        ArrayList list = new ArrayList();

        ChatContactCache cache = new ChatContactCache(1,
                0, ownerCode, 0, application);
        ResultSetInterface resultSet = cache.query();

        if (resultSet != null)
        {
            while (resultSet.moveNext())
            {
                try {
                    list.add(readContact(resultSet, 0));
                } catch (Throwable error) {
                    UVCLogger.log(error, "getContactAddresses: " + error, false);
                }
            }

            // Reached after every row, because the per-row catch keeps one bad row from ending the
            // loop early.
            resultSet.close();
        }

        return list;
    }

    /**
     * Runs the cache query with ownerCode and limit and parses each row without address blocks and
     * without a status override. Rows that fail to parse come back null and are dropped, and a key
     * already present by SortKey.equals is not added twice.
     */
    public static ArrayList loadContacts(int ownerCode,
                                         AppContext application,
                                         UserPreferences prefs,
                                         int limit)
    {
        ArrayList contacts = new ArrayList();

        ChatContactCache cache = new ChatContactCache(0,
                ownerCode, limit, 0, application);
        ResultSetInterface resultSet = cache.query();

        if (resultSet != null)
        {
            while (resultSet.moveNext())
            {
                SortKey sortKey = parseContact(resultSet, -1, application.getGlobalPool().getUserIDCode(), false);

                if (sortKey != null && !contacts.contains(sortKey))
                {
                    contacts.add(sortKey);
                }
            }

            resultSet.close();
        }

        return contacts;
    }

    /**
     * Places contacts into the mapped categories. For each mapping, the first contact whose user
     * id and index match and whose list type is not 3 takes the category as its priority if it has
     * none yet (-1). Otherwise a copy of the key with that category is appended. Example: a
     * contact matched by mappings for categories 5 and 8 gets priority 5 plus an extra key with
     * priority 8. The list is then sorted in SortKey's natural order, even when there are no
     * mappings.
     */
    public static void applyGroupMappings(ArrayList contacts, UserGroupMappingData[] groupMappings)
    {
        if (groupMappings != null && groupMappings.length > 0)
        {
            for (UserGroupMappingData mapping : groupMappings)
            {
                for (Object contactObj : contacts)
                {
                    SortKey sortKey = (SortKey) contactObj;

                    if (sortKey.message.getUserId() == mapping.userCode
                            && sortKey.index == mapping.parentUVCode) {

                        if (sortKey.message.getListType() != 3) {
                            if (sortKey.priority == -1)
                            {
                                sortKey.priority = mapping.categoryCode;
                            } else {
                                // The break right after this append stops the for-each before its
                                // iterator advances over the changed list.
                                contacts.add(new SortKey(sortKey.message, mapping.categoryCode, sortKey.index));
                            }

                            break;
                        }
                    }
                }
            }
        }

        Collections.sort(contacts);
    }

    /**
     * Calls GV_SelectUserChatSingleContact_380 for userCode and contactId. The first parameter is
     * 2 when onlyActive is set, else 1 when mode is 0, else 0. A statusOverride other than -1
     * replaces the default status 51 in parseContact.
     */
    public ArrayList loadUserChatContacts(int contactId, boolean onlyActive, int mode, int statusOverride)
    {
        ArrayList list = new ArrayList();

        RemoteProcedureInterface remoteProcedure = session2.getRemoteProcedure(
                "GV_SelectUserChatSingleContact_380", 3, null);

        if (onlyActive)
        {
            remoteProcedure.setParamValue(0, (short) 2);
        } else if (mode == 0) {
            remoteProcedure.setParamValue(0, (short) 1);
        } else {
            remoteProcedure.setParamValue(0, (short) 0);
        }

        remoteProcedure.setParamValue(1, userCode);
        remoteProcedure.setParamValue(2, contactId);
        remoteProcedure.executeQuery(true);

        while (remoteProcedure.moveNext())
        {
            // Rows from this procedure carry the three address blocks, so withEntries is true
            // here, unlike in loadContacts.
            SortKey sortKey = parseContact(remoteProcedure, statusOverride, session2.getUserIDCode(), true);

            if (sortKey != null)
            {
                list.add(sortKey);
            }
        }

        remoteProcedure.close();
        return list;
    }

    /**
     * Claims each key that belongs here, meaning its index equals userCode, or its index is 0 and
     * it has no account yet, and inserts it under parent. A positive priority becomes the category
     * text and anything else becomes an empty string; keys for other users are skipped.
     */
    public void updateContacts(ContactNode2 parent, ArrayList sortKeys)
    {
        for (Object sortKeyObj : sortKeys)
        {
            SortKey sortKey = (SortKey) sortKeyObj;

            if ((sortKey.index == 0 && sortKey.message.getAccount() == null)
                || sortKey.index == userCode)
            {
                sortKey.message.setAccount(this);

                String priorityText;
                if (sortKey.priority > 0) {
                    priorityText = Integer.toString(sortKey.priority);
                } else {
                    priorityText = "";
                }

                session.insertContact(parent, sortKey.message, priorityText);
            }
        }
    }

    /**
     * Turns one contact row into a ContactNode wrapped in a SortKey with no priority (-1) and the
     * row's index column. Columns 0 to 17 hold the contact, and columns 14 and 15 are read only to
     * advance. With withEntries, three 13-column address blocks follow at columns 18, 31 and 44.
     * Any read failure is logged and gives null, which callers drop.
     */
    private static SortKey parseContact(ResultSetInterface resultSet,
                                        int statusOverride,
                                        int userId,
                                        boolean withEntries)
    {
        try
        {
            int offset = 0;
            int statusCode;
            int nodeFlags = 0;
            int listType;

            boolean blocked = resultSet.getBoolean(offset++);
            int contactCode = resultSet.getLong(offset++);
            String handle = resultSet.getString(offset++);
            String name = resultSet.getString(offset++);
            short typeCode = resultSet.getShort(offset++);
            boolean special = resultSet.getBoolean(offset++);
            short statusBits = resultSet.getShort(offset++);
            String userAddress = resultSet.getString(offset++);
            short optionFlags = resultSet.getShort(offset++);
            short nameFlags = resultSet.getShort(offset++);
            short detailFlags = resultSet.getShort(offset++);
            short serviceFlags = resultSet.getShort(offset++);
            int index = resultSet.getLong(offset++);
            int contactUserCode = resultSet.getLong(offset++);
            resultSet.getLong(offset++);
            resultSet.getString(offset++);
            String firstName = resultSet.getStringNoNull(offset++);
            String lastName = resultSet.getStringNoNull(offset++);
            listType = 0;
            statusCode = 51;

            // The status starts at 51 unless overridden, and the branches below derive the list
            // type and status. Examples: blocked with type code 2 gives list 3 and status 512.
            // Type code 1 keeps the status with list 2. No override with type 4 gives list 1 and
            // status 51. Override 1 with type 4 gives list 0 and status 1 | 1024 = 1025.
            if (statusOverride != -1) {
                statusCode = statusOverride;
            }

            // The type code is carried in the high byte of the status code
            if (blocked)
            {
                listType = 3;
                statusCode = typeCode << 8;
            } else if (typeCode == 1 || typeCode == 2) {
                listType = 2;
                if (typeCode == 2)
                {
                    statusCode = typeCode << 8;
                }
            } else if (statusCode == 51) {
                listType = 1;
            } else {
                statusCode |= typeCode << 8;
            }

            if (special)
            {
                nodeFlags |= 0x80;
            }

            ContactNode node = new ContactNode(0, contactCode,
                    handle, name, userAddress, statusBits, statusCode, contactUserCode,
                    0, 0, 0, nameFlags, detailFlags, serviceFlags, optionFlags, listType, nodeFlags, null);

            // Bit 0 of nameFlags decides whether a CONTACTNAME entry is added: nameFlags 3 adds it
            // and nameFlags 2 does not.
            if ((nameFlags & 1) > 0) {
                node.addEntry(ContactInfoNodeData.ContactInfoNodeType.CONTACTNAME, firstName + ' ' + lastName);
            }

            if (withEntries) {
                // Three address records follow the contact columns
                int entryIndex = 0;
                do
                {
                    ContactRecord record = readContact(resultSet, offset);

                    // Overwrites the category index with the block position 0, 1 or 2, since
                    // readContact from a nonzero offset leaves it zero; the offset then advances
                    // past the 13 columns just read.
                    record.categoryIndex = entryIndex;
                    record.copyTo(node, userId);
                    offset += record.columnCount;
                    entryIndex++;
                }
                while (entryIndex <= 2);
            }

            // Sorted once, after the name and address entries have all been added.
            node.sortEntries();
            return new SortKey(node, -1, index);
        } catch (Throwable error) {
            UVCLogger.log(error, "parseSingleContact: " + error, true);
            return null;
        }
    }

    /**
     * Announces the local presence to peers as "0\t<presence>", so presence 2 gives "0\t2". It
     * uses type 309370, the same type as notifyContactStatus, with flags 85.
     */
    public void sendPresence(int presence)
    {
        int presenceMessageType = 309370;
        int statusCode = 85;
        String body = "0\t" + Integer.toString(presence);
        sendMessage("", body, false, presenceMessageType, statusCode);
    }

    /**
     * Sets the block flag for the listed contacts in one GV_UpdateBlockUserFlag_380 call. Nonzero
     * parsed codes are joined with commas, so {"12", "x", "0", "7"} gives "12,7", and the comma is
     * passed as the separator. The flag passed is the inverse of locked, and the method returns
     * true whatever the procedure reports.
     */
    @Override
    public boolean syncContacts(String[] contactCodes, String[] contactNames, boolean locked)
    {
        RemoteProcedureInterface remoteProcedure = session2.getRemoteProcedure(
                "GV_UpdateBlockUserFlag_380", 3, null);
        StringBuilder builder = new StringBuilder();
        boolean hasValue = false;

        for (String codeText : contactCodes)
        {
            int code = NumberUtils.parseInt(codeText, 0);

            if (code != 0)
            {
                if (hasValue)
                {
                    builder.append(',');
                }

                builder.append(code);
                hasValue = true;
            }
        }

        remoteProcedure.setParamValue(0, builder.toString());
        remoteProcedure.setParamValue(1, ',');
        remoteProcedure.setParamValue(2, !locked);
        remoteProcedure.executeSql(2);
        remoteProcedure.close();
        return true;
    }

    @Override
    public boolean renameContact(String oldName, String newName)
    {
        // Only a nonzero numeric code is sent on, as command 66 with the code as the message type;
        // the method returns false on both paths.
        int contactCode = NumberUtils.parseInt(oldName, 0);

        if (contactCode == 0) {
            return false;
        }

        sendMessage("", oldName, false, contactCode, 66);
        return false;
    }

    /**
     * Answers a contact's request to add the user: tells the contact (command 66), whose client then
     * moves the user from its pending requests to its contacts.
     */
    @Override
    public void approveContact(String contactAddr, String name)
    {
        // A zero or non-numeric address is ignored; the parsed code becomes the message type and
        // the address text the body.
        int contactCode = NumberUtils.parseInt(contactAddr, 0);

        if (contactCode != 0)
        {
            sendMessage("", contactAddr, false, contactCode, 66);
        }
    }

    /**
     * Declines a contact's request: the server marks the request denied (status 2) and the contact
     * is told (command 67), whose client then shows the user as "(Denied)".
     */
    @Override
    public void denyContact(String contactAddr, String name)
    {
        int contactCode = NumberUtils.parseInt(contactAddr, 0);

        if (contactCode != 0)
        {
            // Action 2 with option 2 runs first with warnings shown, and the peer is told whatever
            // that call returned.
            executeUserChatContact(2, userCode, contactCode, 2, null, true);
            sendMessage("", contactAddr, false, contactCode, 67);
        }
    }

    @Override
    public boolean removeContact(String contactName, String contactAddress)
    {
        // Does the same server update and command 67 as denyContact, with the code parsed from
        // contactName; it returns false only when that code is zero or not a number.
        int contactCode = NumberUtils.parseInt(contactName, 0);

        if (contactCode == 0)
        {
            return false;
        } else {
            executeUserChatContact(2, userCode, contactCode, 2, null, true);
            sendMessage("", contactName, false, contactCode, 67);
            return true;
        }
    }

    /**
     * Runs GV_UserChatContact_380 with 16 parameters: the action, 0, the user and contact codes,
     * three zero shorts, the text, the option and seven more zero shorts. It returns true only
     * when executeSql returns 0; showWarning sets whether the procedure layer shows its own
     * warning message.
     */
    private boolean executeUserChatContact(int action,
                                           int userCode,
                                           int contactCode,
                                           int option,
                                           String text,
                                           boolean showWarning)
    {

        RemoteProcedureInterface remoteProcedure = session2.getRemoteProcedure(
                "GV_UserChatContact_380", 16, null);

        remoteProcedure.setShowWarningMessage(showWarning);
        int paramIndex = 0;
        remoteProcedure.setParamValue(paramIndex++, (short) action);
        remoteProcedure.setParamValue(paramIndex++, 0);
        remoteProcedure.setParamValue(paramIndex++, userCode);
        remoteProcedure.setParamValue(paramIndex++, contactCode);
        remoteProcedure.setParamValue(paramIndex++, (short) 0);
        remoteProcedure.setParamValue(paramIndex++, (short) 0);
        remoteProcedure.setParamValue(paramIndex++, (short) 0);
        remoteProcedure.setParamValue(paramIndex++, text);
        remoteProcedure.setParamValue(paramIndex++, (short) option);
        remoteProcedure.setParamValue(paramIndex++, (short) 0);
        remoteProcedure.setParamValue(paramIndex++, (short) 0);
        remoteProcedure.setParamValue(paramIndex++, (short) 0);
        remoteProcedure.setParamValue(paramIndex++, (short) 0);
        remoteProcedure.setParamValue(paramIndex++, (short) 0);
        remoteProcedure.setParamValue(paramIndex++, (short) 0);
        remoteProcedure.setParamValue(paramIndex++, (short) 0);

        int executeSql = remoteProcedure.executeSql(2);

        remoteProcedure.close();
        return executeSql == 0;
    }

    /**
     * Resolves an address for a later getUserInfo. An address on either excluded mail domain is
     * refused with a dialog. Otherwise it looks up the user code for the lowercased address, reads
     * that user's permission status from column 3 (-1 when no row comes back) and stores both in
     * pendingUser. Resolving to the user's own code gives an error dialog and false. Every return
     * after the wait cursor is set closes the procedure and restores the cursor.
     */
    @Override
    public boolean canShowProfile(String address, Window window)
    {
        String lowerAddress = address.toLowerCase();

        if (!lowerAddress.contains("@hotmail.com") && !lowerAddress.contains("@msn.com"))
        {
            int foundUserCode = 0;
            RemoteProcedureInterface remoteProcedure = session2.getRemoteProcedure(
                    "GV_SelectUserCode_510", 1, null);

            // Cursor type 3 is the AWT wait cursor, shown while the two lookups run.
            window.setCursor(Cursor.getPredefinedCursor(3));

            short status;

            if (foundUserCode == 0) {
                remoteProcedure.setParamValue(0, lowerAddress);
                remoteProcedure.executeQuery(true);

                if (remoteProcedure.moveNext()) {
                    try {
                        foundUserCode = remoteProcedure.getLong(0);
                    } catch (Throwable error) {
                        MessageDialog.show(window, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error_Reading_Record"),
                                LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, false);

                        remoteProcedure.close();
                        window.setCursor(null);
                        return false;
                    }
                } else {
                    MessageDialog.show(window, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Invalid_UV_Address"),
                            LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Warning"), 2, true);

                    remoteProcedure.close();
                    window.setCursor(null);
                    return false;
                }
            }

            // Reuses the same procedure object for the permission query, so each path below closes
            // it exactly once.
            remoteProcedure.resetRemoteProcedure("GV_SelectUserChatContactPermissions_380", 2, null);
            remoteProcedure.setParamValue(0, (short) 3);
            remoteProcedure.setParamValue(1, foundUserCode);
            remoteProcedure.executeQuery(true);

            status = -1;

            if (remoteProcedure.moveNext()) {
                try {
                    status = remoteProcedure.getShort(3);
                } catch (Throwable error) {
                    MessageDialog.show(window, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error_Reading_Record"),
                            LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, false);

                    remoteProcedure.close();
                    window.setCursor(null);
                    return false;
                }
            }

            boolean result;
            if (foundUserCode == session2.getUserIDCode()) {
                MessageDialog.show(window, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "UVCAddress_already_exists"),
                        LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 2, true);

                result = false;
            } else {
                // The lowercased address fills every address slot of the user record, and status
                // carries the permission value read above.
                pendingUser = new UserInfoData(0, foundUserCode, lowerAddress, lowerAddress,
                        lowerAddress, null, 0, lowerAddress, 0, status);

                result = true;
            }

            remoteProcedure.close();
            window.setCursor(null);
            return result;
        } else {
            MessageDialog.show(window, LocaleUtils
                    .getString("Resources/Messenger/LocaleInfo", "In_order_to_add_an_MSN_contact_you_must_first_select_a_valid_MSN_profile."),
                    LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 2, true);

            return false;
        }
    }

    public UserInfoData getPendingUser()
    {
        return pendingUser;
    }

    /**
     * Submits the add request for an address. A pendingUser with a matching address is reused
     * without a new lookup; otherwise canShowProfile fills it. Status 4 runs action 11. Any other
     * status runs action 0 with option 1 and the info text, shows its own dialog on failure, and
     * also sends command 65 to the user when no permission row was found (-1). Returns
     * pendingUser, or null when the lookup or the update fails.
     */
    @Override
    public UserInfoData getUserInfo(String address, String info, Window window)
    {
        if ((pendingUser != null && pendingUser.getUVAddress().equals(address))
                || canShowProfile(address, window))
        {
            window.setCursor(Cursor.getPredefinedCursor(3));

            if (pendingUser.getStatus() == 4)
            {
                if (!executeUserChatContact(11, userCode,
                        pendingUser.getUserCode(), 0, null, true))
                {
                    window.setCursor(null);
                    return null;
                }
            } else {
                if (!executeUserChatContact(0, userCode, pendingUser
                        .getUserCode(), 1, info, false)) {
                    window.setCursor(null);

                    MessageDialog.show(window, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Add/Update_Failed"),
                            LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), 0, false);
                    return null;
                }

                if (pendingUser.getStatus() == -1)
                {
                    sendMessage("", Integer.toString(pendingUser.getUserCode()),
                            false, pendingUser.getUserCode(), 65);
                }
            }

            window.setCursor(null);
            return pendingUser;
        } else {
            return null;
        }
    }

    /**
     * Runs action 4 when addNow is set and action 3 otherwise; it returns true for any nonzero
     * code, whatever the procedure returns.
     */
    @Override
    public boolean addContact(String name, String details, boolean addNow)
    {
        int contactCode = NumberUtils.parseInt(name, 0);

        if (contactCode == 0)
        {
            return false;
        }

        if (addNow)
        {
            executeUserChatContact(4, userCode, contactCode, 0, null, true);
        } else {
            executeUserChatContact(3, userCode, contactCode, 0, null, true);
        }

        return true;
    }

    /**
     * Calls GV_UserChatContactCategory_380 with action 2 and the parsed category in both category
     * slots. A non-numeric category name becomes 0, and the result is true only when executeSql
     * returns 0.
     */
    @Override
    public boolean moveContactToGroup(String contactName, String contactAddress, String categoryName, String categoryAddress)
    {
        int categoryCode = NumberUtils.parseInt(categoryName, 0);
        int contactCode = NumberUtils.parseInt(contactName, 0);

        if (contactCode == 0)
        {
            return false;
        }

        RemoteProcedureInterface remoteProcedure = session2.getRemoteProcedure(
                "GV_UserChatContactCategory_380", 5, null);

        remoteProcedure.setParamValue(0, (short) 2);
        remoteProcedure.setParamValue(1, userCode);
        remoteProcedure.setParamValue(2, contactCode);
        remoteProcedure.setParamValue(3, categoryCode);
        remoteProcedure.setParamValue(4, categoryCode);
        boolean success = remoteProcedure.executeSql(2) == 0;
        remoteProcedure.close();
        return success;
    }

    /**
     * Same procedure and parameters as moveContactToGroup, except action 0 in the first slot.
     */
    @Override
    public boolean addContactToGroup(String contactName, String contactAddress, String categoryName, String categoryAddress)
    {
        int categoryCode = NumberUtils.parseInt(categoryName, 0);
        int contactCode = NumberUtils.parseInt(contactName, 0);

        if (contactCode == 0)
        {
            return false;
        }

        RemoteProcedureInterface remoteProcedure = session2.getRemoteProcedure(
                "GV_UserChatContactCategory_380", 5, null);

        remoteProcedure.setParamValue(0, (short) 0);
        remoteProcedure.setParamValue(1, userCode);
        remoteProcedure.setParamValue(2, contactCode);
        remoteProcedure.setParamValue(3, categoryCode);
        remoteProcedure.setParamValue(4, categoryCode);
        boolean success = remoteProcedure.executeSql(2) == 0;
        remoteProcedure.close();
        return success;
    }

    /**
     * Action 1 of the same procedure, where the last slot holds the category parsed from
     * categoryAddress instead of repeating the new one: categoryName "5" with categoryAddress "3"
     * passes 5 then 3.
     */
    @Override
    public boolean updateContact(String contactName, String contactAddress, String categoryName,
                                 String categoryAddress, String contactValue, String contactField)
    {
        int categoryCode = NumberUtils.parseInt(categoryName, 0);
        int oldCategoryCode = NumberUtils.parseInt(categoryAddress, 0);
        int contactCode = NumberUtils.parseInt(contactName, 0);

        if (contactCode == 0)
        {
            return false;
        }

        RemoteProcedureInterface remoteProcedure = session2.getRemoteProcedure(
                "GV_UserChatContactCategory_380", 5, null);

        remoteProcedure.setParamValue(0, (short) 1);
        remoteProcedure.setParamValue(1, userCode);
        remoteProcedure.setParamValue(2, contactCode);
        remoteProcedure.setParamValue(3, categoryCode);
        remoteProcedure.setParamValue(4, oldCategoryCode);
        boolean success = remoteProcedure.executeSql(2) == 0;
        remoteProcedure.close();
        return success;
    }

    /**
     * Calls GV_UserCategory with action 0 for userCode, with status as the text and type as the
     * last short. It returns the key from executeSqlWithPKey as decimal text, so 42 becomes "42".
     */
    @Override
    public String getStatusText(String status, int type)
    {
        RemoteProcedureInterface remoteProcedure = session2.getRemoteProcedure("GV_UserCategory", 6, null);

        remoteProcedure.setParamValue(0, (short) 0);
        remoteProcedure.setParamValue(1, 0);
        remoteProcedure.setParamValue(2, userCode);
        remoteProcedure.setParamValue(3, status);
        remoteProcedure.setParamValue(4, (short) 0);
        remoteProcedure.setParamValue(5, (short) type);

        int executeSqlWithPKey = remoteProcedure.executeSqlWithPKey();

        remoteProcedure.close();
        return Integer.toString(executeSqlWithPKey);
    }

    /**
     * Calls GV_UserCategory with action 1, passing the parsed address as the second parameter,
     * categoryName as the text and categoryId as the last short; it returns true whatever the
     * procedure returns.
     */
    @Override
    public boolean sendFile(String address, String name, String categoryName, int categoryId)
    {
        int contactCode = NumberUtils.parseInt(address, 0);
        RemoteProcedureInterface remoteProcedure = session2.getRemoteProcedure("GV_UserCategory", 6, null);

        remoteProcedure.setParamValue(0, (short) 1);
        remoteProcedure.setParamValue(1, contactCode);
        remoteProcedure.setParamValue(2, userCode);
        remoteProcedure.setParamValue(3, categoryName);
        remoteProcedure.setParamValue(4, (short) 0);
        remoteProcedure.setParamValue(5, (short) categoryId);
        remoteProcedure.executeSql(2);
        remoteProcedure.close();
        return true;
    }

    /**
     * Calls GV_UserCategory with action 2 for the category parsed from address, with a null text
     * and zero shorts, and returns true in every case.
     */
    @Override
    public boolean renameGroup(String address, String name)
    {
        int categoryCode = NumberUtils.parseInt(address, 0);
        RemoteProcedureInterface remoteProcedure = session2.getRemoteProcedure("GV_UserCategory", 6, null);

        remoteProcedure.setParamValue(0, (short) 2);
        remoteProcedure.setParamValue(1, categoryCode);
        remoteProcedure.setParamValue(2, userCode);
        remoteProcedure.setParamValue(3, (String) null);
        remoteProcedure.setParamValue(4, (short) 0);
        remoteProcedure.setParamValue(5, (short) 0);
        remoteProcedure.executeSql(2);
        remoteProcedure.close();
        return true;
    }

    @Override
    public boolean supportsAvatars()
    {
        return true;
    }

    @Override
    public boolean isExternal()
    {
        return false;
    }

    /** The program's own network is connected while the session is (AddUserDialog lists its contacts then). */
    @Override
    public boolean isConnected()
    {
        return !session2.isDisconnected();
    }

    public int getTransferCount()
    {
        return transfers.size();
    }

    /**
     * Linear search by transfer id: the first match wins, and null means no listed transfer has
     * that id.
     */
    public app.model.ContactRecord findTransfer(String transferId)
    {
        for (Object transferObj : transfers) {
            app.model.ContactRecord transfer = (app.model.ContactRecord) transferObj;
            if (transfer.getTransferId().equals(transferId)) {
                return transfer;
            }
        }

        return null;
    }

    public void addTransfer(app.model.ContactRecord transfer)
    {
        transfers.add(transfer);
    }

    public void cancelTransfer(app.model.ContactRecord transfer)
    {
        releaseTransfer(transfer);
    }

    @Override
    public void onRecordRemoved(app.model.ContactRecord transfer) {
    }

    @Override
    public void onRecordAdded(app.model.ContactRecord transfer) {
        releaseTransfer(transfer);
    }

    /**
     * Decrements the count held in the transfer's flags and removes the transfer once the count is
     * zero or below. A transfer with flags 2 stays after one release and is removed after the
     * second.
     */
    private void releaseTransfer(app.model.ContactRecord transferHolder) {
        int remaining = transferHolder.getFlags() - 1;
        transferHolder.setFlags(remaining);

        if (remaining <= 0)
        {
            transfers.remove(transferHolder);
        }
    }

    @Override
    public void onRecordUpdated(app.model.ContactRecord transfer) {
        // Forwards the update to the tree controller as event 20, with this instance as the
        // source.
        eventSink.scheduleStatusUpdate(this, 20, transfer);
    }

    /**
     * Registers a file as a new transfer record with the direction, the contact code, the
     * session's user id, the file's absolute path and its length; flags sets how many releases it
     * takes to remove it.
     */
    public void addFileTransfer(int direction, int contactCode, String address, File file, String fileName, int flags)
    {
        app.model.ContactRecord transfer = new app.model.ContactRecord(direction, contactCode,
                session2.getUserIDCode(), fileName, file.getAbsolutePath(),
                (int) file.length(), null);
        transfer.setFlags(flags);
        transfers.add(transfer);
    }

    public void onTransferAttached(BaseRecord transfer) {
    }

    public void onTransferDetached(BaseRecord transfer) {
    }

    /**
     * Logs the error and stops the progress indicator; unlike onTransferFinished, it does not
     * release the transfer.
     */
    public void onTransferError(BaseRecord transfer, Throwable error) {
        UVCLogger.log(error, null, true);
        transfer.getProgress().stop();
    }

    public void onTransferProgress(BaseRecord transfer, int progress) {
    }

    /**
     * Reports event 24 on success. A failure reports 26 when progress had reached 100 percent, and
     * 27 otherwise, including when there is no progress object. Then one reference is released.
     */
    public void onTransferFinished(BaseRecord transfer, boolean success) {
        if (success) {
            eventSink.scheduleStatusUpdate(this, 24, (app.model.ContactRecord) transfer);
        } else {
            if (transfer.getProgress() != null && transfer.getProgress().getPercent() >= 100) {
                eventSink.scheduleStatusUpdate(this, 26, (app.model.ContactRecord) transfer);
            } else {
                eventSink.scheduleStatusUpdate(this, 27, (app.model.ContactRecord) transfer);
            }
        }

        releaseTransfer((app.model.ContactRecord) transfer);
    }

    /**
     * Opens a direct session, logs it in, then polls every 100 ms for at most 450 tries, about 45
     * seconds. On connection the handle is stored in activeSessions under its channel, and that
     * channel is returned. On timeout, a zero status code, a failed sleep or any exception, the
     * handle is closed and null is returned.
     */
    public ChatResult openSession(String address, int port, boolean flag, int type, int length)
    {
        SessionHandle sessionHandle = null;

        try
        {
            sessionHandle = new SessionHandle(address, port, flag,
                    type, length, ownerUVCode, session);

            sessionHandle.login(accountId, statusMessage, "", "", 0, 1);

            // Poll until connected, the status code drops to zero or 450 attempts have passed
            int attempt = 0;
            do
            {
                if (attempt >= 450 || sessionHandle.isConnected()) break;
                if (sessionHandle.getStatus().getCode() == 0)
                {
                    break;
                }

                attempt++;

                if (!SystemUtils.sleep(100L))
                {
                    sessionHandle.close();
                    break;
                }
            }
            while (true);

            if (sessionHandle.isConnected())
            {
                activeSessions.put(sessionHandle.getChannel(), sessionHandle);
            } else {
                sessionHandle.close();
                return null;
            }

            return sessionHandle.getChannel();
        } catch (Throwable error) {
            UVCLogger.log(error, "createNewSession: " + error, false);

            if (sessionHandle != null)
            {
                sessionHandle.close();
            }

            return null;
        }
    }

    /**
     * Only sessions opened by openSession are found; any other channel gives false. It sends the
     * session socket's host and port as "V2\r<host>:<port>\r" on the main session channel, in a
     * request with channel type 13, the session id, the channel's style, encoding 4 and flags 16.
     */
    public boolean sendSessionInfo(ChatResult chatResult, int statusCode) {
        SessionHandle sessionHandle = (SessionHandle) activeSessions.get(chatResult);

        if (sessionHandle == null)
        {
            return false;
        }

        int channelType = 13;
        long channelSubType = 0L;
        int sessionId = sessionHandle.getSessionId();
        int style = chatResult.getStyle();
        int encoding = 4;
        int flags = 16;
        StringBuilder buff = new StringBuilder();

        buff.append("V2\r").append(sessionHandle.getSocket().getInetAddress().getHostAddress())
                .append(':').append(Integer.toString(sessionHandle.getSocket().getPort()))
                .append('\r');

        ChannelRequest request = new ChannelRequest("", statusMessage, ownerUVCode,
                statusCode, channelType, channelSubType, sessionId, style,
                encoding, flags);

        sendMessageVia(request, buff.toString(), false, session2.getChannel());
        return true;
    }

    /**
     * Removes the session from the shared map. Only a session that was still registered has its
     * channel state set to 1 and its handle closed, so a second call does nothing.
     */
    public void closeSession(ChatResult chatResult)
    {
        SessionHandle sessionHandle = (SessionHandle) activeSessions.remove(chatResult);

        if (sessionHandle != null) {
            chatResult.setState(1);
            sessionHandle.close();
        }
    }
}
