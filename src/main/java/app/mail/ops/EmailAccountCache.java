/*
 * Loads a user's email accounts and the server message ids stored for them from the local cache
 * database, and keeps the local sync-detail rows current after server updates. A query type plus
 * account, folder and user codes choose one of four local SQL statements in runLocalQuery;
 * getResultSet sends requests for another user's accounts to the server instead. Server updates
 * run only while online, and runUpdateProcedure then mirrors the sync time, last message id and
 * error text into User_EmailAccountSyncDetails if that table is not dirty. saveErrors and
 * removeEntries feed this sync state, and a failed local write marks the affected table dirty.
 */
package app.mail.ops;

import com.uvc.AppContext;
import com.uvc.database.ResultSetInterface;
import com.uvc.mail.MessageContent;
import com.uvc.mail.ServerMessageEntry;
import com.uvc.records.TableRecord;
import com.uvc.records.UpdateDetails;
import com.uvc.records.query.CachedQuery;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.Date;

public class EmailAccountCache extends CachedQuery 
{
   /**
    * Tables this query depends on, registered with CachedQuery by both constructors.
    */
   private static final String[] TABLE_NAMES = 
     new String[]{
            "User_EmailAccounts", 
            "User_MessageEmailDetails", 
            "User_Messages",
            "User_EmailAccountSyncDetails"
         };
   
   /**
    * Local SQL indexed by queryType. Entry 0 LEFT JOINs the sync row, so accounts without one
    * still appear with null sync fields. Entries 1 and 2 list non-null message ids, by account or
    * by account and folder, the latter joining direct folder membership with membership through
    * User_MessageInstance. Entry 3 holds a literal messageCodeInParam token that runLocalQuery
    * replaces with text.
    */
   private static final String[] QUERIES = new String[]{
        "SELECT Code, UserCode, AccountType, Name, Organization, EmailName, EmailAddress, ReplyEmailAddress, IncomingServerAddress, OutgoingServerAddress, " + 
        "UserName, UserPassword, RememberPassword, SPASecureLogin, OutgoingServerLoginType, OutgoingServerUserName, OutgoingServerUserPassword, OutgoingServerRememberPassword, " + 
        "OutgoingServerSPASecureLogin, IncomingServerPort, IncomingUseSSL, OutgoingServerPort, OutgoingUseSSL, LeaveCopyOnServer, RemoveCopyAfterNumDays, RemoveCopyFlags, " + 
        "SyncPeriod, ConnectionTimeout, BlockRemoteImages, DefaultAttachmentFolder,  PromptAttachmentFolder, ReturnReceiptFlags, ApplySignature, Status, " +
        "User_EmailAccountSyncDetails.LastMessageUID, User_EmailAccountSyncDetails.LastSyncTime, " +
        "300000, " +
        "UVCProxyType, EnableSpamFilter, SpamFilterBitFlags, LastModifiedDate, IndexOffset, " + 
        "DraftFolderCode, DraftFolderPath, TemplateFolderCode, TemplateFolderPath, " + 
        "DeletedItemsFolderPath, ArchivesFolderCode, ArchivesFolderPath, SentItemsFolderCode, SentItemsFolderPath, " + 
        "VacationResponderActive, VacationResponderStartDate, VacationResponderStopDate, VacationResponderSubject, " +
        "VacationResponderText, VacationResponderFlags, ApplySignatureReply, ApplySignatureForward " +
        "FROM User_EmailAccounts " +
        "LEFT JOIN User_EmailAccountSyncDetails ON User_EmailAccounts.Code = User_EmailAccountSyncDetails.EmailAccountCode " + 
        "WHERE (? = 0 OR Code = ?) AND UserCode = ? " +
        "AND User_EmailAccounts.Status < 128",
        "SELECT User_MessageEmailDetails.MessageUID, User_MessageEmailDetails.CreatedDate, User_MessageEmailDetails.UserMessageCode " +
        "FROM User_MessageEmailDetails " + 
        "INNER JOIN User_EmailAccounts ON User_MessageEmailDetails.AccountCode = User_EmailAccounts.Code " + 
        "INNER JOIN User_EmailAccountSyncDetails ON User_EmailAccounts.Code = User_EmailAccountSyncDetails.EmailAccountCode " + 
        "WHERE User_MessageEmailDetails.AccountCode = ? AND User_EmailAccounts.UserCode = ? " +
        "AND NOT MessageUID Is NULL AND User_MessageEmailDetails.Status = 0",
        "SELECT User_MessageEmailDetails.MessageUID, User_MessageEmailDetails.CreatedDate, User_MessageEmailDetails.UserMessageCode, User_Messages.BitFlags " +
        "FROM User_MessageEmailDetails " + 
        "INNER JOIN User_EmailAccounts ON User_MessageEmailDetails.AccountCode = User_EmailAccounts.Code " +
        "INNER JOIN User_Messages ON User_Messages.Code = User_MessageEmailDetails.UserMessageCode " +
        "WHERE User_MessageEmailDetails.AccountCode = ? AND User_EmailAccounts.UserCode = ? " + 
        "AND NOT MessageUID Is NULL AND User_Messages.MessageFolder = ? " +
        "AND User_Messages.StatusDeleted2 = 0" +
        "UNION ALL " +
        "SELECT User_MessageEmailDetails.MessageUID, User_MessageEmailDetails.CreatedDate, User_MessageEmailDetails.UserMessageCode, User_Messages.BitFlags " +
        "FROM User_MessageEmailDetails " + 
        "INNER JOIN User_EmailAccounts ON User_MessageEmailDetails.AccountCode = User_EmailAccounts.Code " +
        "INNER JOIN User_Messages ON User_Messages.Code = User_MessageEmailDetails.UserMessageCode " +
        "INNER JOIN User_MessageInstance ON User_MessageInstance.UserMessageCode = User_MessageEmailDetails.UserMessageCode " +
        "WHERE User_MessageEmailDetails.AccountCode = ? AND User_EmailAccounts.UserCode = ? " + 
        "AND NOT MessageUID Is NULL AND User_MessageInstance.MessageGroupCode = ? " +
        "AND User_MessageInstance.StatusDeleted2 = 0",       
        "SELECT User_Messages.Code, User_Messages.MessageDate, User_Messages.Subject, User_Messages.Handle, " +
        "User_MessageEmailDetails.ReceivedDate, User_MessageEmailDetails.MessageUID, " +
        "User_MessageEmailDetails.MessageID " +
        "FROM User_Messages " +
        "LEFT JOIN User_MessageEmailDetails ON User_Messages.Code = User_MessageEmailDetails.UserMessageCode " +
        "WHERE User_Messages.Code IN (messageCodeInParam) " +
        "AND User_Messages.ToUserCode = ?"
   };
   
   /**
    * Sets only the table names; no query parameters are given here.
    */
   public EmailAccountCache(int userCode, AppContext application, boolean isShared)
   {
      super(userCode, application, isShared);      
      this.setTableNames(TABLE_NAMES);     
   }

   public EmailAccountCache(int queryType, int accountCode, int folderCode, int userCode, int sortOptions, AppContext application)
   {
      super(userCode, application, false);
      this.setTableNames(TABLE_NAMES);
      this.setParameters(queryType, accountCode, folderCode, null, sortOptions);
   }

   /**
    * Does nothing when local caching is off, or when userCode is neither 0 nor the logged-in user;
    * otherwise flags only User_EmailAccounts dirty, leaving the other three tables alone.
    */
   public static void markEmailAccountsDirty(GlobalPoolInterface gpi, int userCode)
   {
      if(!gpi.isLocalCachingEnabled())
         return;
      
      if(userCode != 0 && userCode != gpi.getUserIDCode()){
         return;
      }
      
      gpi.getLocalDatabaseManager().getTableManager().setTablesDirty(userCode, 
            new String[]{"User_EmailAccounts"});
      
   }

   /**
    * Prepares the local SQL for queryType, binds its parameters and returns this object open on
    * the rows, or null after logging, setting failed and closing on any Throwable.
    */
   public ResultSetInterface runLocalQuery()
   {
      try
      {
         PreparedStatement statement = null;
         if(queryType == 0){
            statement = prepare(QUERIES[queryType]);        
            // The filter reads "? = 0 OR Code = ?", so accountCode is bound twice; for example
            // account 0 with user 42 returns every account of user 42 whose Status is below 128.
            statement.setInt(1, accountCode);
            statement.setInt(2, accountCode);
            statement.setInt(3, userCode);
         }
         else if(queryType == 1){
            statement = prepare(QUERIES[queryType]);        
            statement.setInt(1, accountCode);
            statement.setInt(2, userCode);
         }
         else if(queryType == 2)
         {
            // Both halves of the UNION ALL take the same account, user and folder, so positions 4
            // to 6 repeat 1 to 3; a message found both ways appears twice because UNION ALL keeps
            // duplicates.
            statement = prepare(QUERIES[queryType]);        
            statement.setInt(1, accountCode);
            statement.setInt(2, userCode);
            statement.setInt(3, folderCode);

            statement.setInt(4, accountCode);
            statement.setInt(5, userCode);
            statement.setInt(6, folderCode);
         }
         else if(queryType == 3)
         {
            // messageCodes is pasted inside IN (...) as text, so it must already be a SQL list
            // such as "12,15"; only the user code is bound.
            statement = prepare(StringUtils.replace(QUERIES[queryType], "messageCodeInParam", messageCodes));
            statement.setInt(1, userCode);
         }
         openResultSet(statement);
         return this;
      }
      catch(Throwable ex)
      {
         UVCLogger.log(ex, null, true);
         failed = true;
         close();
         return null;
      }
   }

   @Override
   public ResultSetInterface getResultSet()
   {
      // Accounts of another user are always read from the server.
      if(queryType == 0 && userCode != globalPool.getUserIDCode()){
         return getRemoteResultSet();
      }
      
      // Every other case goes through CachedQuery's own path.
      return super.getResultSet();
   }

   @Override
   public boolean updateRecord(int cmdType, TableRecord tableRecord, 
      String[] fieldNames, String[] fieldValues, boolean inTransaction)
   {
      // While offline, updates are refused with false and CachedQuery is never called.
      if(globalPool.isWorkingOffline()){
         return false;
      }
      return super.updateRecord(cmdType, tableRecord, fieldNames, fieldValues, inTransaction);
   }  

   @Override
   public boolean runUpdateProcedure(short cmdType, int updateProcType, 
      TableRecord tableRecord, UpdateDetails updateDetails, int code, 
      int modType, int opFlags, String date, boolean applyConstraints)
   {     
      // Offline, the server call is skipped but success stays true, so the local sync row is still
      // written. The returned value reflects only the server call; a local failure is logged and
      // marks the table dirty without changing it.
      boolean success = true;
      if(!globalPool.isWorkingOffline())
         success = super.runUpdateProcedure(cmdType, updateProcType, tableRecord, updateDetails, 
            code, modType, opFlags, date, applyConstraints);
      
      boolean hasError = false;
      Calendar cal = Calendar.getInstance();
      Date timestamp = cal.getTime();
       
      
      // The local write happens only when caching is on and the sync-details table is not dirty
      // for the logged-in user, which is exactly the state the catch below sets.
      if(success && globalPool.isLocalCachingEnabled() && 
            !globalPool.getLocalDatabaseManager().getTableManager().isTableDirty(globalPool.getUserIDCode(), 
               "User_EmailAccountSyncDetails", false))
      {
         Connection con = globalPool.getLocalDatabaseManager().getPooledConnection(null, "EmailAccountsDb.updateUserEmailAccountSyncDetails");
         try{
            // Types 0 and 1 record the last message id, the sync time and the error text passed in
            // date; type 2 records only the error text; other types write nothing.
            if(cmdType == 0 || cmdType == 1){
               try(PreparedStatement statement = 
                  con.prepareStatement("UPDATE User_EmailAccountSyncDetails SET LastMessageUID = ?, LastSyncTime = ?, LastSyncErrorCode = ? " + 
                     "WHERE EmailAccountCode = ?"))
               {
                  // Without updateDetails the last message id is cleared to null.
                  statement.setString(1, updateDetails != null ? updateDetails.lastMessageUID : null);
                  setTimestamp(statement, 2, timestamp, false);
                  statement.setString(3, date);
                  statement.setInt(4, tableRecord.code);
                  statement.executeUpdate();
               }
            }
            else if(cmdType == 2){
               try(PreparedStatement statement = 
                  con.prepareStatement("UPDATE User_EmailAccountSyncDetails SET LastSyncErrorCode = ? WHERE EmailAccountCode = ?"))
               {
                  statement.setString(1, date);
                  statement.setInt(2, tableRecord.code);
                  statement.executeUpdate();
               }
            }     
         }
         catch(Throwable ex)
         {
            UVCLogger.log(ex, null, true);
            hasError = true;
            globalPool.getLocalDatabaseManager().getTableManager().setTablesDirty(userCode, 
                  new String[]{"User_EmailAccountSyncDetails"});
         }
         if(con != null){
            // Passes whether the update succeeded when handing the connection back.
            globalPool.getLocalDatabaseManager().releaseConnection(con, !hasError);
         }
      }
      
      return success;
   }
   
   /**
    * Reports the messages a sync failed to take (their server ids and error texts) as the account's
    * last sync error.
    */
   public boolean saveErrors(int serverUid, MessageContent account, String[] syncIds, String[] errors,
      boolean applyConstraints)
   {
      // Maps onto command type 2: serverUid goes in as the update procedure type, opFlags carries
      // the number of sync ids, and the errors joined by newlines become the error text, e.g.
      // {"timeout", "bad header"} becomes "timeout\nbad header".
      return runUpdateProcedure((short)2, serverUid, new TableRecord(account.accountCode), null, 0, 0,
         syncIds.length, String.join("\n", errors), applyConstraints);
   }

   /**
    * Forgets the server ids of messages gone from the server: the local message rows keep their
    * content but no longer carry the id (the account's UID list skips them).
    */
   public boolean removeEntries(MessageContent account, ServerMessageEntry[] entries, boolean inTransaction)
   {
      // Caching off or an empty array counts as success with nothing done; a null connection
      // returns false.
      if(!globalPool.isLocalCachingEnabled() || entries.length == 0)
         return true;
      boolean hasError = false;
      Connection con = globalPool.getLocalDatabaseManager().getPooledConnection(null, "EmailAccountsDb.removeEntries");
      if(con == null)
         return false;
      // One statement is reused for every entry, and each run clears the id on this account's rows
      // carrying that uid. If one throws, the remaining entries are skipped and the table is
      // marked dirty.
      try(PreparedStatement statement = con.prepareStatement(
         "UPDATE User_MessageEmailDetails SET MessageUID = NULL WHERE AccountCode = ? AND MessageUID = ?"))
      {
         for(ServerMessageEntry entry : entries){
            statement.setInt(1, account.accountCode);
            statement.setString(2, entry.uid);
            statement.executeUpdate();
         }
      }
      catch(Throwable ex)
      {
         UVCLogger.log(ex, null, true);
         hasError = true;
         globalPool.getLocalDatabaseManager().getTableManager().setTablesDirty(userCode,
               new String[]{"User_MessageEmailDetails"});
      }
      // Returns true only if every update ran without throwing.
      globalPool.getLocalDatabaseManager().releaseConnection(con, !hasError);
      return !hasError;
   }

   @Override
   public String toString()
   {
      // The name comes from the inherited queryNames array, indexed by queryType.
      return queryNames[queryType];
   }

}
