/*
 * Loads chat-contact data for the logged-in user, either from the local cache database or from a
 * server stored procedure. A query type fixed at construction indexes both the local SQL in
 * QUERIES and the procedure name in PROCEDURE_NAMES, so the two arrays must keep the same order.
 * loadResultSet runs the local SQL and returns this object open on the rows; getRemoteResultSet
 * instead executes the remote procedure and returns it. The static helpers flag the cached tables
 * dirty for a user, but only when local caching is on.
 */
package app.mail.ops;

import common.groups.GroupPermissionQuery;

import com.uvc.AppContext;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;

import data.sql.EncryptedResultSet;

import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;

public class ChatContactCache extends EncryptedResultSet
{
   /**
    * Remote procedure names, indexed by the query-type constants; toString also returns the entry
    * for the current type.
    */
   private static final String[] PROCEDURE_NAMES =
      new String[]
         {
              "GV_SelectUserChatContacts_380",
              "GV_SelectUserChatContactAddresses_380",
              "GV_SelectUserChatCategory_380",
              "GV_SelectUserChatSingleContact_380",
              "GV_SelectUserGroups_320",
              "GV_SelectUserActiveProfiles",
              "GV_SelectUserChatContactAllPermissions_380"
         };

   /**
    * The eight local tables this result set depends on; passed to the superclass, and flagged
    * dirty together by the static helpers.
    */
   private static final String[] TABLE_NAMES =
      new String[]
         {
            "User_ChatContactProfileInstance",
            "UVAddress",
            "User_ChatContactPermissions",
            "User_Category",
            "User_ChatContactCategory",
            "UserContact",
            "UserAddress",
            "Users"
         };

   /**
    * Local SQL per query type. The first two entries carry the literal tokens selectTypeParam,
    * uvCodeParam and userCodeParam, which loadResultSet replaces with numbers before preparing;
    * the others use ? placeholders bound in order. In the first entry the leading constant column
    * is 0 for rows from the user's own contacts and 1 for rows where another user lists this user,
    * whose permission columns are fixed values; UNION drops duplicate rows. In the second entry
    * RecordType 0 addresses always return, type 1 only with home access above 0, type 2 only with
    * business access above 0.
    */
   private static final String[] QUERIES = new String[]
      {
         "SELECT CAST(0 as smallint), Users.Code, Users.Handle, UserID, User_ChatContactProfileInstance.Status, isBlocked, User_ChatContactPermissions.DisplayNameFlag, " +
            "User_ChatContactPermissions.DisplayName, ArchiveHistory, ContactPersonalDetailAccess, ContactHomeDetailAccess, ContactBusinessDetailAccess, " +
            "UVAddress2.Code, Users.Version, UserContact.Code, UserContact.Title, UserContact.Name, UserContact.Surname " +
            "FROM User_ChatContactProfileInstance " +
            "INNER JOIN UVAddress UVAddress2 ON User_ChatContactProfileInstance.UVAddressCode = UVAddress2.Code " +
            "INNER JOIN User_ChatContactPermissions ON User_ChatContactProfileInstance.ContactUserCode = User_ChatContactPermissions.ContactUserCode " +
            "AND User_ChatContactProfileInstance.UserCode = User_ChatContactPermissions.UserCode " +
            "INNER JOIN Users ON User_ChatContactProfileInstance.ContactUserCode = Users.Code " +
            "INNER JOIN UserContact ON Users.Code = UserContact.TableRefCode AND UserContact.TableRef = 1 " +
            "WHERE (uvCodeParam = 0 OR UVAddress2.Code = uvCodeParam) AND UVAddress2.UserCode = userCodeParam " +
            "AND ( " +
            "(selectTypeParam IN (0,1) AND User_ChatContactProfileInstance.Status IN (0,1,2, 3)) " +
            "OR (selectTypeParam = 2 AND User_ChatContactProfileInstance.Status IN (0, 3)) " +
            ") " +
            "UNION " +
            "SELECT CAST(1 as smallint), Users.Code, Users.Handle, UserID, User_ChatContactProfileInstance.Status, " +
            "CAST(0 as smallint), CAST(0 as smallint), '', CAST(0 as smallint), CAST(1 as smallint), " +
            "CAST(0 as smallint), CAST(0 as smallint), 0, Users.Version, UserContact.Code, UserContact.Title, UserContact.Name, UserContact.Surname " +
            "FROM User_ChatContactProfileInstance " +
            "INNER JOIN User_ChatContactPermissions ON User_ChatContactProfileInstance.UserCode = User_ChatContactPermissions.UserCode " +
            "AND User_ChatContactProfileInstance.ContactUserCode = User_ChatContactPermissions.ContactUserCode " +
            "INNER JOIN Users ON User_ChatContactProfileInstance.UserCode = Users.Code " +
            "INNER JOIN UserContact ON Users.Code = UserContact.TableRefCode AND UserContact.TableRef = 1 " +
            "WHERE selectTypeParam IN (0,1,3) AND User_ChatContactProfileInstance.ContactUserCode = userCodeParam " +
            "AND User_ChatContactProfileInstance.Status < 128 ",
         "SELECT User_ChatContactProfileInstance.ContactUserCode, UserAddress.TableRefCode, UserAddress.RecordType, UserAddress.City, " +
            "UserAddress.Province, UserAddress.ProvinceText, UserAddress.Country, UserAddress.PhoneCountryCode, UserAddress.Phone, UserAddress.PhoneExt, " +
            "UserAddress.Phone2, UserAddress.PhoneExt2, UserAddress.Fax, UserAddress.PhoneTemplate, UserAddress.Email, UserAddress.Url " +
            "FROM User_ChatContactProfileInstance " +
            "INNER JOIN UVAddress UVAddress2 ON User_ChatContactProfileInstance.UVAddressCode = UVAddress2.Code " +
            "INNER JOIN User_ChatContactPermissions ON User_ChatContactProfileInstance.ContactUserCode = User_ChatContactPermissions.ContactUserCode " +
            "AND User_ChatContactProfileInstance.UserCode = User_ChatContactPermissions.UserCode " +
            "INNER JOIN Users ON User_ChatContactProfileInstance.ContactUserCode = Users.Code " +
            "INNER JOIN UserContact ON Users.Code = UserContact.TableRefCode AND UserContact.TableRef = 1 " +
            "INNER JOIN UserAddress ON UserContact.Code = UserAddress.TableRefCode WHERE UVAddress2.Status = 0 AND UserAddress.TableRef = 0 AND " +
            "(uvCodeParam = 0 OR UVAddress2.Code = uvCodeParam) AND " +
            "UVAddress2.UserCode = userCodeParam AND ( (UserAddress.RecordType = 0) OR (UserAddress.RecordType = 1 AND ContactHomeDetailAccess > 0) " +
            "OR (UserAddress.RecordType = 2 AND ContactBusinessDetailAccess > 0) ) AND User_ChatContactProfileInstance.Status < 128",
         "SELECT UVAddressCode, ContactUserCode, CategoryCode FROM User_ChatContactCategory WHERE User_ChatContactCategory.UserCode = ? AND " +
            "\t(? = 0 OR User_ChatContactCategory.UVAddressCode = ?) AND " +
            "(? = 0 OR User_ChatContactCategory.ContactUserCode = ?) AND " +
            "User_ChatContactCategory.Status < 128",
         "",
         "SELECT User_Category.Code, User_Category.UVAddressCode, User_Category.Description, User_Category.IndexOffset " +
            "FROM User_Category " +
            "INNER JOIN UVAddress ON User_Category.UVAddressCode = UVAddress.Code " +
            "WHERE UVAddress.Status = 0 AND UVAddress.UserCode = ? AND User_Category.Status < 128",
         "SELECT UVAddress.Code, UVAddress.UVAddress, UVAddress.OnlineStatus, UVAddress.IMType, " +
            "UVAddress.IMPassword, UVAddress.IMServerAddress " +
            "FROM UVAddress " +
            "WHERE UVAddress.Status = 0 AND UVAddress.UserCode = ? ORDER BY UVAddress.IMType, UVAddress.Code",
         "SELECT User_ChatContactProfileInstance.Code, User_ChatContactPermissions.UserCode, Users.Handle, " +
            "User_ChatContactPermissions.ContactPersonalDetailAccess, User_ChatContactPermissions.ContactHomeDetailAccess, " +
            "User_ChatContactPermissions.ContactBusinessDetailAccess, User_ChatContactPermissions.ContactCalendarModuleAccess, " +
            "User_ChatContactPermissions.ContactABModuleAccess, User_ChatContactPermissions.ContactTaskModuleAccess, User_ChatContactPermissions.ContactNoteModuleAccess, " +
            "User_ChatContactPermissions.ContactTabooModuleAccess, User_ChatContactPermissions.ContactProjectModuleAccess, " +
            "User_ChatContactPermissions.ContactInboxModuleAccess, User_ChatContactProfileInstance.Status, UserContact.Code, UserContact.Title, UserContact.Name, UserContact.Surname " +
            "FROM  User_ChatContactPermissions " +
            "INNER JOIN User_ChatContactProfileInstance ON User_ChatContactPermissions.ProfileInstanceCode = User_ChatContactProfileInstance.Code " +
            "INNER JOIN Users ON User_ChatContactPermissions.UserCode = Users.Code " +
            "INNER JOIN UserContact ON Users.Code = UserContact.TableRefCode AND UserContact.TableRef = 1 " +
            "WHERE User_ChatContactPermissions.ContactUserCode = ? AND User_ChatContactPermissions.UserCode != User_ChatContactPermissions.ContactUserCode " +
            "AND User_ChatContactProfileInstance.Status < 128"
      };

   /**
    * Each query type is an index into both QUERIES and PROCEDURE_NAMES, so it must stay within 0
    * to 6.
    */
   public final static int CONTACTS = 0;
   public final static int CONTACT_ADDRESSES = 1;
   public final static int CATEGORIES = 2;
   public final static int SINGLE_CONTACT = 3;
   public final static int GROUPS = 4;
   public final static int ACTIVE_PROFILES = 5;
   public final static int ALL_PERMISSIONS = 6;


   /**
    * Address filter for the local queries, where 0 matches every address because the SQL tests "=
    * 0 OR".
    */
   private final int uvCode;
   /**
    * Contact filter used only by the local CATEGORIES query; 0 matches every contact.
    */
   private final int contactUserCode;

   private int queryType = 0;
   /**
    * Status filter for the first local query: 0 or 1 keeps statuses 0 to 3 plus the reverse rows,
    * 2 keeps statuses 0 and 3 without reverse rows, 3 keeps only the reverse rows. It is also sent
    * as a short to several remote procedures.
    */
   private int selectType = 0;

   public ChatContactCache(int queryType, int selectType, int uvCode, int contactUserCode, AppContext application)
   {
      // The first superclass argument is the logged-in user's code from the global pool; table and
      // procedure names go to EncryptedResultSet as well.
      super(application.getGlobalPool().getUserIDCode(), application, false, TABLE_NAMES, PROCEDURE_NAMES);
      this.queryType = queryType;
      this.selectType = selectType;
      this.uvCode = uvCode;
      this.contactUserCode = contactUserCode;
   }

   /**
    * Does nothing when local caching is off; otherwise flags every entry of TABLE_NAMES dirty for
    * userCode.
    */
   public static void markTablesDirty(GlobalPoolInterface gpi, int userCode){
      if(!gpi.isLocalCachingEnabled())
         return;

      gpi.getLocalDatabaseManager().getTableManager().setTablesDirty(userCode, TABLE_NAMES);
   }

   // Marks every table dirty except the ones listed in GroupPermissionQuery.excludedTables
   // (their slots are left null).
   public static void markTablesDirtyExcept(GlobalPoolInterface gpi, int userCode)
   {
      if(!gpi.isLocalCachingEnabled())
         return;


      // Same length and order as TABLE_NAMES; for example, excluding "Users" leaves index 7 null.
      String[] tableNames = new String[TABLE_NAMES.length];

      // List view over the exclusion array; contains compares with equals, so names must match
      // exactly, case included.
      List list = Arrays.asList(GroupPermissionQuery.excludedTables);

      for(int i = 0; i < TABLE_NAMES.length; ++i){
         if (!list.contains(TABLE_NAMES[i]))
         {
            tableNames[i] = TABLE_NAMES[i];
         }
      }
      gpi.getLocalDatabaseManager().getTableManager().setTablesDirty(userCode, tableNames);
   }

   /**
    * Prepares and opens the local query for queryType and returns this object positioned on its
    * results, or null after logging, setting failed and closing when anything is thrown.
    */
   public ResultSetInterface loadResultSet()
   {
      try
      {
         PreparedStatement statement = null;
         if(queryType == CONTACTS || queryType == CONTACT_ADDRESSES){
            // Each token becomes decimal text; for example selectType 2, uvCode 0 and userCode 57
            // give "(0 = 0 OR UVAddress2.Code = 0) AND UVAddress2.UserCode = 57", so all of user
            // 57's addresses match, and the second UNION branch returns nothing because 2 is not
            // in (0,1,3).
            statement = prepare(StringUtils.replace(StringUtils.replace(StringUtils.replace(QUERIES[queryType], "selectTypeParam", Integer.toString(selectType)), "uvCodeParam", Integer.toString(uvCode)),
               "userCodeParam", Integer.toString(userCode)));
         }
         else if(queryType == CATEGORIES){
            statement = prepare(QUERIES[queryType]);
            // Binding follows the five ? marks: the user, then the address filter twice and the
            // contact filter twice, because each filter reads "? = 0 OR column = ?".
            statement.setInt(1, userCode);
             statement.setInt(2, this.uvCode);
             statement.setInt(3, this.uvCode);
             statement.setInt(4, this.contactUserCode);
             statement.setInt(5, this.contactUserCode);
         }
         else if(queryType == GROUPS || queryType == ACTIVE_PROFILES || queryType == ALL_PERMISSIONS){
            statement = prepare(QUERIES[queryType]);
            // Each of these queries has a single ? for the user code.
            statement.setInt(1, userCode);
         }
         // The rows are then read through this instance, which is why it returns itself.
         openResultSet(statement);
         return this;
      }
      catch(Throwable ex)
      {
         UVCLogger.log(ex, null, true);
         this.failed = true;
         this.close();
         return null;
      }
   }

   /**
    * Builds the server procedure for queryType, fills its parameters, executes it and returns the
    * procedure itself as the result set. Returns null for a type with no branch here, such as
    * SINGLE_CONTACT, or after logging and closing when execution reports a non-zero code.
    */
   public ResultSetInterface getRemoteResultSet()
   {
      RemoteProcedureInterface statement = null;
      boolean usePlainTextPassword = false;
      if(queryType == CONTACTS){
         statement = this.globalPool.getRemoteProcedure(PROCEDURE_NAMES[queryType], 3, null);
         // Requests 200 records per fetch; the GROUPS, ACTIVE_PROFILES and ALL_PERMISSIONS
         // branches do not set this.
         statement.setRecordReqCount(200);

         // The count of 3 passed above must match the parameters set here: the select type as a
         // short, the address filter, then null.
         statement.setParamValue(0, (short)selectType);
         statement.setParamValue(1, uvCode);
         statement.setParamValue(2, null, usePlainTextPassword);
      }
      else if(queryType == CONTACT_ADDRESSES){
         statement = this.globalPool.getRemoteProcedure(PROCEDURE_NAMES[queryType], 2, null);
         statement.setRecordReqCount(200);

         statement.setParamValue(0, uvCode);
         statement.setParamValue(1, null, usePlainTextPassword);
      }
      else if(queryType == CATEGORIES){
         statement = this.globalPool.getRemoteProcedure(PROCEDURE_NAMES[queryType], 3, null);
         statement.setRecordReqCount(200);

         // The server categories call is always unfiltered: zeros are sent in place of uvCode and
         // contactUserCode, unlike the local query.
         statement.setParamValue(0, (short)0);
         statement.setParamValue(1, 0);
         statement.setParamValue(2, 0);
      }
      else if(queryType == GROUPS || queryType == ACTIVE_PROFILES){
         statement = this.globalPool.getRemoteProcedure(PROCEDURE_NAMES[queryType], 1, null);

         statement.setParamValue(0, (short)selectType);
      }
      else if(queryType == ALL_PERMISSIONS){
         statement = this.globalPool.getRemoteProcedure(PROCEDURE_NAMES[queryType], 3, null);

         // Only the user code is a real value; the cast on null fixes which setParamValue overload
         // receives it.
         statement.setParamValue(0, (short)0);
         statement.setParamValue(1, userCode);
         statement.setParamValue(2, (String)null);
      }

      if(statement == null){
         return null;
      }

      // Any non-zero return from executeQuery is treated as failure.
      if(statement.executeQuery(false) != 0)
      {
         UVCLogger.log(null, "getRemoteResultSet failed for: " + statement.toString(), false);
         statement.close();
         return null;
      }
      else
         return statement;
   }

   @Override
   public String toString()
   {
      // A queryType outside 0 to 6 throws ArrayIndexOutOfBoundsException here.
      return PROCEDURE_NAMES[queryType];
   }
}
