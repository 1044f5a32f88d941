-- Schema of the local cache database (H2 1.4.197), created when the database is first opened.
-- Tables mirror the server's tables with the columns the client's SQL reads and writes;
-- localLastModifiedDate / localBlobLastModifiedDate are local only (offline edits, cached bodies).

-- bookkeeping of the table manager
CREATE TABLE LocalTableStatus (UserCode INT NOT NULL, TableName VARCHAR(64) NOT NULL,
    Dirty BOOLEAN NOT NULL, SlowSync BOOLEAN NOT NULL, PRIMARY KEY (UserCode, TableName));
CREATE TABLE LocalTableInfo (TableName VARCHAR(64) PRIMARY KEY, NextLocalCode INT NOT NULL,
    localLastModifiedDate TIMESTAMP);

-- mail
CREATE TABLE User_Messages (Code INT PRIMARY KEY, UserCode INT NOT NULL,
    FromUserCode INT NOT NULL, ToUserCode INT NOT NULL, Cmd INT DEFAULT 0 NOT NULL,
    MessageDate TIMESTAMP, Subject VARCHAR, Handle VARCHAR, RecipientName VARCHAR,
    BitFlags SMALLINT DEFAULT 0 NOT NULL, BitFlags2 INT DEFAULT 0 NOT NULL, BitFlags3 INT DEFAULT 0 NOT NULL,
    Status INT DEFAULT 0 NOT NULL, StatusDeleted1 INT DEFAULT 0 NOT NULL, StatusDeleted2 INT DEFAULT 0 NOT NULL,
    StatusFolderType INT DEFAULT 0 NOT NULL, StatusEncrypted SMALLINT DEFAULT 0 NOT NULL,
    StatusSpam SMALLINT DEFAULT 0 NOT NULL, StatusBodyNotFetched SMALLINT DEFAULT 0 NOT NULL,
    MessageFolder INT DEFAULT 0 NOT NULL, FromMessageFolder INT DEFAULT 0 NOT NULL,
    Priority SMALLINT DEFAULT 0 NOT NULL, AccountCode INT DEFAULT 0 NOT NULL,
    CategoryLinks VARCHAR, FromCategoryLinks VARCHAR, ContactLinks VARCHAR, FromContactLinks VARCHAR,
    MessageSize INT DEFAULT 0 NOT NULL, AttachmentsSize INT DEFAULT 0 NOT NULL, InReplyToCode INT DEFAULT 0 NOT NULL,
    FollowUpFlag SMALLINT DEFAULT 0 NOT NULL, FollowUpDate TIMESTAMP, DelayedSendDate TIMESTAMP,
    ReceivedDate TIMESTAMP, CreatedDate TIMESTAMP, LastModifiedDate TIMESTAMP,
    localBlobLastModifiedDate TIMESTAMP, localLastModifiedDate TIMESTAMP);
CREATE INDEX User_Messages_Folder ON User_Messages (UserCode, ToUserCode, MessageFolder);
CREATE INDEX User_Messages_FromFolder ON User_Messages (UserCode, FromUserCode, FromMessageFolder);

-- (UserCode, UserMessageCode): the full-text key FT.KEYS[1] is the message code
CREATE TABLE User_MessageDetails (UserCode INT NOT NULL, UserMessageCode INT NOT NULL,
    Message CLOB, MessageHeaders CLOB, MessageObject BLOB, CreatedDate TIMESTAMP, LastModifiedDate TIMESTAMP,
    PRIMARY KEY (UserCode, UserMessageCode));

CREATE TABLE User_MessageEmailDetails (UserMessageCode INT PRIMARY KEY, UserCode INT NOT NULL,
    AccountCode INT DEFAULT 0 NOT NULL, MessageUID VARCHAR, MessageID VARCHAR, InReplyTo VARCHAR,
    ContentType VARCHAR, Status INT DEFAULT 0 NOT NULL, ReceivedDate TIMESTAMP, CreatedDate TIMESTAMP,
    LastModifiedDate TIMESTAMP, localLastModifiedDate TIMESTAMP);

CREATE TABLE User_MessageInstance (Code INT PRIMARY KEY, UserCode INT NOT NULL, UserMessageCode INT NOT NULL,
    RecipientType SMALLINT NOT NULL, RecipientCode INT NOT NULL, MessageGroupCode INT DEFAULT 0 NOT NULL,
    RecipientName VARCHAR, BitFlags INT DEFAULT 0 NOT NULL, Status INT DEFAULT 0 NOT NULL,
    StatusDeleted1 INT DEFAULT 0 NOT NULL, StatusDeleted2 INT DEFAULT 0 NOT NULL,
    CategoryLinks VARCHAR, ContactLinks VARCHAR,
    CreatedDate TIMESTAMP, LastModifiedDate TIMESTAMP, localLastModifiedDate TIMESTAMP);
CREATE INDEX User_MessageInstance_Message ON User_MessageInstance (UserMessageCode);

-- (Code, UserCode, UserMessageCode): the full-text key FT.KEYS[2] is the message code
CREATE TABLE User_MessageEmailRecipients (Code INT NOT NULL, UserCode INT NOT NULL, UserMessageCode INT NOT NULL,
    RecipientType SMALLINT NOT NULL, RecipientUserCode INT DEFAULT 0 NOT NULL, RecipientCode INT DEFAULT 0 NOT NULL,
    RecipientUserName VARCHAR, Status INT DEFAULT 0 NOT NULL, localLastModifiedDate TIMESTAMP,
    PRIMARY KEY (Code, UserCode, UserMessageCode));
CREATE INDEX User_MessageEmailRecipients_Message ON User_MessageEmailRecipients (UserMessageCode);

CREATE TABLE FollowUp (UserCode INT NOT NULL, TableRef SMALLINT NOT NULL, TableRefCode INT NOT NULL,
    FollowUpMessage VARCHAR, FollowUpDate TIMESTAMP, PRIMARY KEY (UserCode, TableRef, TableRefCode));

CREATE TABLE UserMessageFileAttachments (Code INT PRIMARY KEY, TableRef SMALLINT NOT NULL, TableRefCode INT NOT NULL,
    Status INT DEFAULT 0 NOT NULL, LastModifiedDate TIMESTAMP, localLastModifiedDate TIMESTAMP, FileName VARCHAR, ContentId VARCHAR);

CREATE TABLE User_EmailAccounts (Code INT PRIMARY KEY, UserCode INT NOT NULL, AccountType SMALLINT DEFAULT 0 NOT NULL,
    Name VARCHAR, Organization VARCHAR, EmailName VARCHAR, EmailAddress VARCHAR, ReplyEmailAddress VARCHAR,
    IncomingServerAddress VARCHAR, OutgoingServerAddress VARCHAR, UserName VARCHAR, UserPassword VARCHAR,
    RememberPassword SMALLINT DEFAULT 0 NOT NULL, SPASecureLogin SMALLINT DEFAULT 0 NOT NULL,
    OutgoingServerLoginType SMALLINT DEFAULT 0 NOT NULL, OutgoingServerUserName VARCHAR,
    OutgoingServerUserPassword VARCHAR, OutgoingServerRememberPassword SMALLINT DEFAULT 0 NOT NULL,
    OutgoingServerSPASecureLogin SMALLINT DEFAULT 0 NOT NULL, IncomingServerPort INT DEFAULT 0 NOT NULL,
    IncomingUseSSL SMALLINT DEFAULT 0 NOT NULL, OutgoingServerPort INT DEFAULT 0 NOT NULL,
    OutgoingUseSSL SMALLINT DEFAULT 0 NOT NULL, LeaveCopyOnServer SMALLINT DEFAULT 0 NOT NULL,
    RemoveCopyAfterNumDays SMALLINT DEFAULT 0 NOT NULL, RemoveCopyFlags SMALLINT DEFAULT 0 NOT NULL,
    SyncPeriod INT DEFAULT 0 NOT NULL, ConnectionTimeout INT DEFAULT 0 NOT NULL,
    BlockRemoteImages SMALLINT DEFAULT 0 NOT NULL, DefaultAttachmentFolder VARCHAR,
    PromptAttachmentFolder SMALLINT DEFAULT 0 NOT NULL, ReturnReceiptFlags SMALLINT DEFAULT 0 NOT NULL,
    ApplySignature INT DEFAULT 0 NOT NULL, Status SMALLINT DEFAULT 0 NOT NULL, UVCProxyType SMALLINT DEFAULT 0 NOT NULL,
    EnableSpamFilter SMALLINT DEFAULT 0 NOT NULL, SpamFilterBitFlags INT DEFAULT 0 NOT NULL,
    LastModifiedDate TIMESTAMP, IndexOffset SMALLINT DEFAULT 0 NOT NULL,
    DraftFolderCode INT DEFAULT 0 NOT NULL, DraftFolderPath VARCHAR, TemplateFolderCode INT DEFAULT 0 NOT NULL,
    TemplateFolderPath VARCHAR, DeletedItemsFolderPath VARCHAR, ArchivesFolderCode INT DEFAULT 0 NOT NULL,
    ArchivesFolderPath VARCHAR, SentItemsFolderCode INT DEFAULT 0 NOT NULL, SentItemsFolderPath VARCHAR,
    VacationResponderActive SMALLINT DEFAULT 0 NOT NULL, VacationResponderStartDate TIMESTAMP,
    VacationResponderStopDate TIMESTAMP, VacationResponderSubject VARCHAR, VacationResponderText VARCHAR,
    VacationResponderFlags INT DEFAULT 0 NOT NULL, ApplySignatureReply INT DEFAULT 0 NOT NULL,
    ApplySignatureForward INT DEFAULT 0 NOT NULL);

CREATE TABLE User_EmailAccountSyncDetails (EmailAccountCode INT PRIMARY KEY, LastMessageUID VARCHAR,
    LastSyncTime TIMESTAMP, LastSyncErrorCode VARCHAR);

CREATE TABLE User_MessageSignatures (Code INT PRIMARY KEY, UserCode INT NOT NULL, TableRef SMALLINT DEFAULT 0 NOT NULL,
    TableRefCode INT DEFAULT 0 NOT NULL, Description VARCHAR, SignatureText VARCHAR, BitFlags SMALLINT DEFAULT 0 NOT NULL,
    IndexOffset SMALLINT DEFAULT 0 NOT NULL, CreatedDate TIMESTAMP, LastModifiedDate TIMESTAMP,
    SignatureTemplateCode INT DEFAULT 0 NOT NULL, Status INT DEFAULT 0 NOT NULL);

CREATE TABLE User_MessageTrustedSource (Code INT PRIMARY KEY, UserCode INT NOT NULL, Type SMALLINT DEFAULT 0 NOT NULL,
    RecipientType SMALLINT DEFAULT 0 NOT NULL, SourceUserCode INT DEFAULT 0 NOT NULL, EmailAddress VARCHAR,
    Status SMALLINT DEFAULT 0 NOT NULL);

-- the user's saved filters (rules, quick actions, search folders), their conditions and actions (model.db.ActionQuery)
CREATE TABLE User_MessageFilters (Code INT PRIMARY KEY, UserCode INT NOT NULL, Type SMALLINT DEFAULT 0 NOT NULL,
    FolderCode INT DEFAULT 0 NOT NULL, Description VARCHAR, Shortcut VARCHAR, IndexOffset SMALLINT DEFAULT 0 NOT NULL,
    MatchMode SMALLINT DEFAULT 0 NOT NULL, Disabled SMALLINT DEFAULT 0 NOT NULL, Status SMALLINT DEFAULT 0 NOT NULL,
    LastModifiedDate TIMESTAMP);

CREATE TABLE User_MessageFilterRules (Code INT PRIMARY KEY, UserCode INT NOT NULL, FilterCode INT NOT NULL,
    RuleField SMALLINT DEFAULT 0 NOT NULL, RuleValue VARCHAR, RuleCondition SMALLINT DEFAULT 0 NOT NULL,
    SecondValue VARCHAR, BitFlags SMALLINT DEFAULT 0 NOT NULL, Status SMALLINT DEFAULT 0 NOT NULL);

CREATE TABLE User_MessageFilterActions (Code INT PRIMARY KEY, UserCode INT NOT NULL, FilterCode INT NOT NULL,
    ActionType SMALLINT DEFAULT 0 NOT NULL, Parameter VARCHAR, Properties SMALLINT DEFAULT 0 NOT NULL,
    Status SMALLINT DEFAULT 0 NOT NULL);

-- the user's folders as common.groups.GroupPermissionQuery.loadGroupFolders loaded them online, read back offline
CREATE TABLE GroupFolders (Code INT PRIMARY KEY, UserCode INT NOT NULL, TableRef SMALLINT NOT NULL,
    Type SMALLINT DEFAULT 0 NOT NULL, Description VARCHAR, ParentCode INT DEFAULT 0 NOT NULL, BitFlags INT DEFAULT 0 NOT NULL,
    Url VARCHAR, RelativePath VARCHAR);

-- messenger contacts
CREATE TABLE Users (Code INT PRIMARY KEY, Handle VARCHAR, UserID VARCHAR, Version INT DEFAULT 0 NOT NULL);

CREATE TABLE UserContact (Code INT PRIMARY KEY, TableRef SMALLINT NOT NULL, TableRefCode INT NOT NULL,
    Title VARCHAR, Name VARCHAR, Surname VARCHAR);

CREATE TABLE UserAddress (TableRef SMALLINT NOT NULL, TableRefCode INT NOT NULL, RecordType SMALLINT NOT NULL,
    City VARCHAR, Province VARCHAR, ProvinceText VARCHAR, Country VARCHAR, PhoneCountryCode VARCHAR,
    Phone VARCHAR, PhoneExt VARCHAR, Phone2 VARCHAR, PhoneExt2 VARCHAR, Fax VARCHAR, PhoneTemplate VARCHAR,
    Email VARCHAR, Url VARCHAR, PRIMARY KEY (TableRef, TableRefCode, RecordType));

CREATE TABLE UVAddress (Code INT PRIMARY KEY, UserCode INT NOT NULL, UVAddress VARCHAR,
    OnlineStatus SMALLINT DEFAULT 0 NOT NULL, IMType SMALLINT DEFAULT 0 NOT NULL, IMPassword VARCHAR,
    IMServerAddress VARCHAR, Status SMALLINT DEFAULT 0 NOT NULL);

CREATE TABLE User_ChatContactProfileInstance (Code INT PRIMARY KEY, UserCode INT NOT NULL,
    ContactUserCode INT NOT NULL, UVAddressCode INT NOT NULL, Status SMALLINT DEFAULT 0 NOT NULL);

CREATE TABLE User_ChatContactPermissions (UserCode INT NOT NULL, ContactUserCode INT NOT NULL,
    ProfileInstanceCode INT DEFAULT 0 NOT NULL, isBlocked SMALLINT DEFAULT 0 NOT NULL,
    DisplayNameFlag SMALLINT DEFAULT 0 NOT NULL, DisplayName VARCHAR, ArchiveHistory SMALLINT DEFAULT 0 NOT NULL,
    ContactPersonalDetailAccess SMALLINT DEFAULT 0 NOT NULL, ContactHomeDetailAccess SMALLINT DEFAULT 0 NOT NULL,
    ContactBusinessDetailAccess SMALLINT DEFAULT 0 NOT NULL, ContactCalendarModuleAccess SMALLINT DEFAULT 0 NOT NULL,
    ContactABModuleAccess SMALLINT DEFAULT 0 NOT NULL, ContactTaskModuleAccess SMALLINT DEFAULT 0 NOT NULL,
    ContactNoteModuleAccess SMALLINT DEFAULT 0 NOT NULL, ContactTabooModuleAccess SMALLINT DEFAULT 0 NOT NULL,
    ContactProjectModuleAccess SMALLINT DEFAULT 0 NOT NULL, ContactInboxModuleAccess SMALLINT DEFAULT 0 NOT NULL,
    PRIMARY KEY (UserCode, ContactUserCode));

CREATE TABLE User_ChatContactCategory (UserCode INT NOT NULL, UVAddressCode INT NOT NULL, ContactUserCode INT NOT NULL,
    CategoryCode INT NOT NULL, Status SMALLINT DEFAULT 0 NOT NULL,
    PRIMARY KEY (UserCode, UVAddressCode, ContactUserCode, CategoryCode));

CREATE TABLE User_Category (Code INT PRIMARY KEY, UVAddressCode INT NOT NULL, Description VARCHAR,
    IndexOffset SMALLINT DEFAULT 0 NOT NULL, Status SMALLINT DEFAULT 0 NOT NULL);
