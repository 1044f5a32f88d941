package app.chat.prefs;

import com.uvc.mail.MessageContent;

class DomainAccount
{
       /**
        * Constructs an object representing a domain account.
        *
        * @param manager the table owner
        * @param accountId the account identifier
        * @param displayName the name shown in the table
        * @param address the raw account address
        * @param serverId the server identifier
        * @param networkId the associated network identifier
        * @param options account options (such as whether the account is disabled)
        * @param accountType account type
        * @param encryptedPassword account password
        * @param serverAddress account server address
        */

       DomainAccount( AccountSetupPanel manager, int accountId, String displayName, String address, int serverId,
               int networkId, int options,
               int accountType, String encryptedPassword, String serverAddress)         {
           this.manager = manager;

           this.accountId = accountId;

           this.displayName = displayName;
           this.address = address;
           this.serverId = serverId;
           this.networkId = networkId;
           this.options = options;
           enabled = ( (networkId != 0) && ( (options & 1) == 0)) ? Boolean.
                   TRUE : Boolean.FALSE;
           defaultAccount = ( (networkId != 0) &&
                             ( (options & 2) > 0)) ? Boolean.TRUE :
                           Boolean.FALSE;

           this.accountType = accountType;
           this.encryptedPassword = encryptedPassword;
           this.serverAddress = serverAddress;
           modified = false;
       }

       @Override
       public String toString()
       {
           return displayName;
       }

       /** Email account details */
       MessageContent account;

       /** Account identifier; zero until the account is stored. */
       int accountId;

       /** Network address identifier. */
       int networkId;

       /** The account's display name; this value may be presented in the table. */
       String displayName;

       /** The account's raw address. */
       String address;

       /** Server identifier. */
       int serverId;

       String encryptedPassword;
       String serverAddress;

       /** True if this is the default account. */
       Boolean defaultAccount;

       /** Domain options. */
       int options;

       /** True if this account is enabled. */
       Boolean enabled;

       /** True if this entry was updated by the user. */
       boolean modified;

       /** Type of account. */
       int accountType;

       final AccountSetupPanel manager;
   };
