/*
 * Models one row of a contact list. It holds identity fields, a status code and a list type, and
 * from these it derives a status icon and the display text that toString returns. Every
 * constructor funnels into the full one, which ends in updateStatus. updateStatus picks
 * currentIcon by list type and status code, clears the cached picture icon, then calls
 * refreshDisplayText, and the setters for handle, nickname and media counts rebuild that text the
 * same way. A lazily created list of name, e-mail and phone entries, locked on itself while it is
 * read or changed, feeds the lookups and the tooltip.
 */
package app.contacts;

import com.uvc.data.ContactInfoNodeData.ContactInfoNodeType;
import com.uvc.data.EmailInfoData;
import com.uvc.data.UserAvailabilityData;
import com.uvc.data.UserInfoData;
import com.uvc.ui.ListNode;
import com.uvc.ui.icons.BorderedIcon;
import com.uvc.ui.icons.IconAnchor;
import com.uvc.ui.icons.IconLoader;
import com.uvc.ui.images.ImageSizer;
import com.uvc.utils.LocaleUtils;

import contactinfo.ContactEntry;
import contactinfo.EmailEntry;
import model.EmailType;
import model.PhoneEntry;

import app.contacts2.ChatContactList;
import app.contacts2.ImClientBase;
import app.messenger.ui.Recipient;
import app.messenger.ui.SenderImageCache;

import java.awt.Font;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class ContactNode implements ListNode {
	public static final int STATUS_NONE = 0;
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_DENIED = 2;
	public static final int STATUS_HIDDEN = 3;
	/**
	 * Value 5 is the list type that is tested as a bare literal in several methods below.
	 */
	public static final int TYPE_PHONE_BLOCK = 5;
	public static final int TYPE_OTHER = 6;
	/**
	 * Shared by all nodes and filled by loadIcons; until then they are null, so updateStatus
	 * yields no icon while default icons are in use.
	 */
	public static ImageIcon availableIcon;
	public static ImageIcon awayIcon;
	public static ImageIcon busyIcon;
	public static ImageIcon offlineIcon;
	public static ImageIcon cancelIcon;
	/**
	 * While true, updateStatus uses the static icons even when an account is set; when false and
	 * an account exists, it takes the account's own icons.
	 */
	static boolean useDefaultIcons = true;
	static Font regularFont;
	static Font boldFont;
	static Font italicFont;
	/**
	 * Indexed by statusCode - 55 for codes 55 to 60, so code 56 gives index 1 and "(Away)";
	 * entries are resource keys for LocaleUtils, and an empty entry means no suffix.
	 */
	static final String STATUS_SUFFIXES[] = {
			"", "(Away)", "(Busy)", "", "(Away)", ""
	};
	/**
	 * Same indexing as STATUS_SUFFIXES; used only for list type 5 display text.
	 */
	private static final String STATUS_LABELS[] = {
			"(Online)", "(Away)", "(Busy)", "(Invisible)", "(Away_Idle)", "(Custom)"
	};
	private static final String STATUS_NAMES[] = {
			"Online", "Away", "Busy", "Invisible", "(Away_Idle)", "(Custom)"
	};
	/**
	 * Indexed by the high byte of statusCode: 0x0200 gives index 2 and "(Denied)"; the array
	 * covers high bytes 0 to 5.
	 */
	static final String APPROVAL_LABELS[] = {
			"", "(Requesting_Approval)", "(Denied)", "(Hiding_From)", "(Pre-Approved)", "(Blocked)"
	};
	private int groupId;
	/**
	 * Compared as a whole against presence codes such as 51 and 55 to 60, while
	 * getProtocolSubtype, the approval labels and list type 3 read its high byte on its own.
	 */
	int statusCode;
	private short flags;
	short rank;
	private String handle;
	private String displayText = "";
	private String nickname;
	private short protocolType;
	private String name;
	private int userId;
	private short iconIndex;
	private int extraStatus;
	/**
	 * Null until the first add; the lookup methods treat null as empty.
	 */
	private ArrayList entries;
	private short listType;
	private short videoCount;
	private short audioCount;
	private int unreadCount;
	/**
	 * Status icon chosen by updateStatus, or cancelIcon while the node is selected.
	 */
	private Icon currentIcon;
	boolean hasPhoneEntries;
	boolean selected;
	short homePhoneFlags;
	short workPhoneFlags;
	short mobilePhoneFlags;
	short extraFlags;
	/**
	 * Holds an Icon or a SoftReference to one; getCachedIcon unwraps both. loadIcon fills it, and
	 * updateStatus and setSelected clear it.
	 */
	Object cachedIcon;
	private ImClientBase account;
	public static final short FLAG_ONLINE_BIT = 1;	// Set once phone entries were applied
	public static final short FLAG_REQUIRES_APPROVAL = 2; // Set once an e-mail entry was added from phone data
	public static final short FLAG_OFFLINE_ONLY = 64; // Contact shows no status icon
	public static final short FLAG_BLOCKED = 128; // Contact is blocked

	
	
	/**
	 * Constructor for contactnode with simple handle
	 * @param handle handle of the contact
	 * @param userId id of the user
	 */
	ContactNode(String handle, int userId) {
		// Starts with FLAG_OFFLINE_ONLY and no account, so updateStatus leaves the node without an
		// icon.
		this(0, userId, handle, "", null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, FLAG_OFFLINE_ONLY, null);
	}
	
	ContactNode(String handle, int listType, ImClientBase account) {
		this(0, 0, handle, "", null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, listType, FLAG_OFFLINE_ONLY, account);
	}
	
	public ContactNode(String name, String handle, int listType, int flags, int rank, ImClientBase account) {
		this(0, 0, handle, name, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, listType, flags, account);
		// Set after delegation because the full constructor takes no rank.
		this.rank = (short) rank;
	}
	
	public ContactNode(int groupId, String handle, String name, String nickname, int statusCode, ImClientBase account)
	{
		// Uses list type 5 and no flags, so the node can get a status icon once an account is
		// present.
		this(groupId, 0, handle, name, nickname, 0, statusCode, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, account);
	}
	
	/**
	 * statusCode and listType are not stored here directly; updateStatus stores them and also
	 * computes the icon and the text.
	 */
	public ContactNode(int groupId, int userId, String handle, String name, String nickname, int protocolType, int statusCode, int iconIndex, int unreadCount, int videoCount, int audioCount, int homePhoneFlags, int workPhoneFlags, int mobilePhoneFlags, int extraFlags, int listType, int flags, ImClientBase account) {
		this.handle = handle;
		this.nickname = nickname;
		this.protocolType = (short) protocolType;
		this.name = name;
		this.groupId = groupId;
		this.userId = userId;
		this.iconIndex = (short) iconIndex;
		this.unreadCount = unreadCount;
		this.flags = (short) flags;
		this.videoCount = (short) videoCount;
		this.audioCount = (short) audioCount;
		this.homePhoneFlags = (short) homePhoneFlags;
		this.workPhoneFlags = (short) workPhoneFlags;
		this.mobilePhoneFlags = (short) mobilePhoneFlags;
		this.extraFlags = (short) extraFlags;
		// computeHandleText calls handle.equals, so the handle must not be null before
		// updateStatus builds the text.
		if (this.handle == null)
			this.handle = "";
		// The account must be stored before updateStatus, since a null account means no icon.
		this.account = account;
		updateStatus(statusCode, listType);
	}
	
	/**
	 * Scales each of the five shared icons to iconSize by iconSize; nodes built earlier keep their
	 * old icon until updateStatus runs again.
	 */
	public static void loadIcons(Class resourceClass, int iconSize) {
		availableIcon = ImageSizer.scale(new javax.swing.ImageIcon(resourceClass.getResource("/Icons/available.png")), iconSize, iconSize, true);
		awayIcon = com.uvc.ui.images.ImageSizer.scale(new javax.swing.ImageIcon(resourceClass.getResource("/Icons/away.png")), iconSize, iconSize, true);
		busyIcon = com.uvc.ui.images.ImageSizer.scale(new javax.swing.ImageIcon(resourceClass.getResource("/Icons/busy.png")), iconSize, iconSize, true);
		offlineIcon = com.uvc.ui.images.ImageSizer.scale(new javax.swing.ImageIcon(resourceClass.getResource("/Icons/offline.png")), iconSize, iconSize, true);
		cancelIcon = com.uvc.ui.images.ImageSizer.scale(new javax.swing.ImageIcon(resourceClass.getResource("/Icons/Cancel16.gif")), iconSize, iconSize, true);
	}
	
	/**
	 * Prefers the text of the first CONTACTNAME entry and falls back to the handle text.
	 */
	String getContactName() {
		ContactEntry contactEntry = findEntry(ContactInfoNodeType.CONTACTNAME);
		return contactEntry != null ? contactEntry.toString() : computeHandleText();
	}
	
	public UserInfoData toUserInfo() {
		String s = getContactName();
		UserInfoData userInfo = new UserInfoData(0, userId, null, s, getHandle(), getNickname(), 
			getProtocolType(), getDisplayName(), 0, statusCode, getIconIndex(), getUnreadCount());
		userInfo.setIcon(getIcon());
		return userInfo;
	}
	
	Icon getIcon() {
		return currentIcon;
	}
	
	/**
	 * Returns the cached picture at once if there is one; otherwise asks the cache for the
	 * sender's image and returns null. The runnable later stores the result in cachedIcon and runs
	 * callback, so the caller can ask again. List type 5 nodes look the picture up by
	 * alternateUserId instead of their own id.
	 */
	public Icon loadIcon(final SenderImageCache client, int alternateUserId, boolean allowCache, final Runnable callback) {
		Icon icon = getCachedIcon();
		if (icon != null)
			return icon;
		int userId = getUserId();
		if(getListType() == 5)
			userId = alternateUserId;
		final Recipient sender = Recipient.fromUserCode(userId);
		client.loadDeferred(sender, 200L, allowCache, new Runnable() {
			public void run() {
				// With no image nothing is cached and callback is not run, so a later call
				// requests the image again.
				if (sender.view == null)
					return;
				ImageIcon imageIcon = new ImageIcon(com.uvc.ui.images.ImageSizer.toImage(sender.view));
				Icon icon = imageIcon;
				// getIcon is read when the image arrives, not when it was requested. Unless the
				// node currently shows offlineIcon, and always for list type 5, the picture is
				// wrapped with the status icon as overlay.
				if (getIcon() != offlineIcon || getListType() == 5) {
					BorderedIcon borderedImageIcon = new BorderedIcon(imageIcon, imageIcon.getIconWidth(), imageIcon.getIconHeight(), 0, IconAnchor.CORNER, 2, 2);
					borderedImageIcon.setOverlay(getIcon());
					icon = borderedImageIcon;
				}
				cachedIcon = icon;
				callback.run();
			}
		});
		return null;
	}
	
	/**
	 * A cleared SoftReference yields null, which loadIcon treats as a cache miss.
	 */
	public Icon getCachedIcon() {
		if (cachedIcon instanceof SoftReference)
			return (Icon) ((SoftReference) cachedIcon).get();
		else
			return (Icon) cachedIcon;
	}
	
	boolean hasFlagOnline() {
		return (flags & FLAG_ONLINE_BIT) > 0;
	}
	
	boolean hasFlagApproval() {
		return (flags & FLAG_REQUIRES_APPROVAL) > 0;
	}
	
	public int getIconIndex() {
		return iconIndex;
	}
	
	void setIconIndex(int iconIndex) {
		this.iconIndex = (short) iconIndex;
	}
	
	public int getExtraStatus() {
		return extraStatus;
	}
	
	void setExtraStatus(int extraStatus) {
		this.extraStatus = extraStatus;
	}
	
	int getUnreadCount() {
		return unreadCount;
	}
	
	/**
	 * Adds the phone and e-mail entries of the given row, depending on the row's flags.
	 */
	public void applyPhoneEntries(int rowId, String nickname, String handle, String phone1, String phoneLabel, String phoneNumber, 
		String phoneDetail, String phoneNumber2, String phoneDetail2, String phone5, int rank, String email, String phone6, int userId) 
	{
		// Set on every call, even when every value below is dropped.
		flags |= FLAG_ONLINE_BIT;
		// Row 0 keeps its numbers only if bit 2 of homePhoneFlags is set, rows 1 and 2 only if bit
		// 1 of workPhoneFlags or mobilePhoneFlags is set; any other row id keeps them.
		if (rowId == 0 && (homePhoneFlags & 2) == 0) {
			phoneNumber2 = phoneNumber = null;
		} else if (rowId == 1 && (workPhoneFlags & 1) == 0) {
			phoneNumber2 = phoneNumber = null;
		} else if (rowId == 2 && (mobilePhoneFlags & 1) == 0) {
			phoneNumber2 = phoneNumber = null;
		}
		// Rows 1 and 2 keep the e-mail only if bit 2 of their flags is set; row 0 and other rows
		// always keep it.
		if (rowId == 1 && (workPhoneFlags & 2) == 0) {
			email = null;
		} else if (rowId == 2 && (mobilePhoneFlags & 2) == 0) {
			email = null;
		}
		// These defaults apply to row 1 and any row other than 0 or 2.
		ContactInfoNodeType phoneType = ContactInfoNodeType.HPHONE;
		ContactInfoNodeType emailType = ContactInfoNodeType.EMAIL;
		EmailType addressType = EmailType.HOME;
		if (rowId == 0) {
			phoneType = ContactInfoNodeType.MPHONE;
			emailType = ContactInfoNodeType.EMAIL2;
			addressType = EmailType.PERSONAL;
		} else if (rowId == 2){
			phoneType = ContactInfoNodeType.BPHONE;
			emailType = ContactInfoNodeType.EMAIL3;
			addressType = EmailType.BUSINESS;
		}
		// The index is userId when rank is 0, else rank - 1, so rank 3 gives index 2.
		if(phoneNumber != null && phoneNumber.length() > 0)
			addPhoneEntry(phoneType, phoneLabel, phoneNumber, phoneDetail, rank == 0? userId : rank - 1);
		if(phoneNumber2 != null && phoneNumber2.length() > 0)
			addPhoneEntry(phoneType, phoneLabel, phoneNumber2, phoneDetail2, rank == 0? userId : rank - 1);
		// Empty strings are skipped like nulls, and only an added e-mail sets
		// FLAG_REQUIRES_APPROVAL.
		if(email != null && email.length() > 0) {
			addEmailEntry(emailType, email, addressType, false, false);
			flags = (short) (flags | FLAG_REQUIRES_APPROVAL);
		}
	}

	/**
	 * Adds a new contactEntry to this contact node
	 * @param entryType type of entry
	 * @param value value of entry
	 */
	public void addEntry(ContactInfoNodeType entryType, Object value)
	{
		// Any type other than EMAIL becomes a ContactNameEntry, so its value must be a String or
		// the cast throws ClassCastException.
		if(entryType == ContactInfoNodeType.EMAIL)
			addEmailEntry(ContactInfoNodeType.EMAIL, value, EmailType.DEFAULT, false, false);
		else
		{
			if(entries == null)
				entries = new ArrayList();
			synchronized(entries)
			{
				entries.add(new ContactNameEntry(entryType, (String)value));
			}
		}
	}
	
	/**
	 * Adds a new EmailEntry to this ContactNode
	 * @param entryType type of entry
	 * @param value value of entry
	 * @param addressType kind of e-mail address
	 */
	public void addEmailEntry(ContactInfoNodeType entryType, Object value, EmailType addressType, boolean hasBlocked, boolean hasBuddy)
	{
		if(entries == null)
			entries = new ArrayList();
		synchronized(entries)
		{
			entries.add(new EmailEntry(entryType, value, addressType, hasBlocked, hasBuddy));
		}
	}
	
	/**
	 * adds a new phone entry to this contactnode.
	 * @param phoneType phone type
	 * @param label label for the phone entry
	 * @param number value of phone entry
	 */
	public void addPhoneEntry(ContactInfoNodeType phoneType, String label, Object number, 
																String detail, int index)
	{
		if(entries == null)
			entries = new ArrayList();
		// Set even though the entry is added after this line.
		hasPhoneEntries = true;
		synchronized(entries)
		{
			entries.add(new PhoneEntry(phoneType, label, number, detail, index));
		}
	}
	
	/**
	 * Sets the account to this contactnode
	 * @param account account the node belongs to
	 */
	public void setAccount(ImClientBase account)
	{
		this.account = account;
		// Keeps status and list type (-1) but recomputes the icon, because both the icon source
		// and the null-account check depend on the account.
		updateStatus(-1, -1);
	}
	
	/**
	 * @return account linked to this contactnode
	 */
	public ImClientBase getAccount()
	{
		return account;
	}
	
	/**
	 * Only list type 0 shows media counts in the text.
	 */
	void setVideoCount(int videoCount) {
		this.videoCount = (short) videoCount;
		refreshDisplayText();
	}

	void setAudioCount(int audioCount) {
		this.audioCount = (short) audioCount;
		refreshDisplayText();
	}
	
	public int getVideoCount() {
		return videoCount;
	}
	
	public int getAudioCount() {
		return audioCount;
	}
	
	boolean hasMediaCounts() {
		return videoCount > 0 || audioCount > 0;
	}

	/**
	 * For list type 5 with a nickname, name "A" and nickname "W" give "A - W"; in every other case
	 * the name is returned as is, possibly null.
	 */
	public String getDisplayName()
	{
		if(listType == 5 && nickname != null && nickname.length() > 0)
			return name + " - " + nickname;
		return name;
	}
	
	/**
	 * Sets the name of this node's user
	 * @param displayName name of the user
	 */
	public void setName(String displayName)
	{
	  // Does not rebuild displayText; the text still uses the old name until the next refresh.
	  this.name = displayName;
	}
	
	/**
	 * @return The id of this nodes group
	 */
	int getGroupId()
	{
		return groupId;
	}
	
	/**
	 * @return The id of this nodes user
	 */
	public int getUserId()
	{
		return userId;
	}
	
	/**
	 * Chat list accounts identify the contact by numeric id; other accounts use the name.
	 */
	public String getUserIdText()
	{
		if((account instanceof ChatContactList))
			return Integer.toString(userId);
		return name;
	}
	
	/**
	 * Gets the high byte of the status code.
	 * @return The high byte of the status code
	 */
	public int getProtocolSubtype() {
		// For 0x0338 the mask leaves 0x0300 and the shift gives 3.
		return (statusCode & 0xFF00) >> 8;
	}
	
	/**
	 * Gets the online status for the node.
	 * @return The online status of the node
	 */
	public UserAvailabilityData.OnlineStatus getOnlineStatus() {
		return statusFromCode(statusCode);
	}
	
	/**
	 * Gets an online status from the status code.  Does not consider protocol subtypes.
	 * @param code The status code
	 * @return An online status
	 */
	public static UserAvailabilityData.OnlineStatus statusFromCode(int code) {
		// The whole code is matched, so a code with its high byte set, or 59 or 60, maps to
		// USERSTATUSUNKNOWN.
		switch (code) {
		case 51:
			return UserAvailabilityData.OnlineStatus.USEROFFLINE;
		case 55:
			return UserAvailabilityData.OnlineStatus.USERACTIVE;
		case 56:
			return UserAvailabilityData.OnlineStatus.USERAWAY;
		case 57:
			return UserAvailabilityData.OnlineStatus.USERBUSY;
		case 58:
			return UserAvailabilityData.OnlineStatus.USERINVISIBLE;
		}
		return UserAvailabilityData.OnlineStatus.USERSTATUSUNKNOWN;
	}
	
	public int getListType() {
		return listType;
	}

	/**
	 * Sets whether the contact is blocked
	 * @param blocked True if blocked by user
	 */
	void setBlocked(boolean blocked) {
		if (blocked)
			flags = (short) (flags | FLAG_BLOCKED);
		else
			flags = (short) (flags & (~FLAG_BLOCKED));
	}
	
	/**
	 * Returns whether the contact is blocked
	 * @return True if blocked
	 */
	boolean isBlocked() {
		return (flags & FLAG_BLOCKED) > 0;
	}
	
	boolean isSelectable() {
		// Excludes list types 5 and 6 and any node flagged offline-only.
		return listType != 5 && listType != 6
				&& (flags & FLAG_OFFLINE_ONLY) == 0;
	}

	/**
	 * Returns whether the provided status code represents an online state
	 * @param statusCode code for a status
	 * @return true if status is online, otherwise false
	 */
	public static boolean isOnlineCode(int statusCode)
	{
		// 55 to 57, 59 and 60 count as online; 51 and 58 do not.
		return (statusCode >= 55 && statusCode <= 57) || statusCode == 59 || statusCode == 60;
	}
	
	/**
	 * sets the selected flag.
	 * @param selected true if the node is selected, otherwise <code>false</code>
	 */
	void setSelected(boolean selected)
	{
		// The field must be set before updateStatus, because updateStatus leaves currentIcon
		// untouched while the node is selected.
		this.selected = selected;
		if(!selected)
		{
			updateStatus(-1, -1);
			return;
		} else 
		{
			// The cached picture is dropped because its overlay was built from the previous status
			// icon.
			currentIcon = cancelIcon;
			refreshDisplayText();
			cachedIcon = null;
			return;
		}
	}
	
	/**
	 * Updates the displayed status of the contactnode
	 * @param statusCode status code for the contact, -1 to keep the current one
	 * @param listType listtype for the node, -1 to keep the current one
	 * @return true if a new, non-null icon was set, otherwise false
	 */
	boolean updateStatus(int statusCode, int listType) {
		if (statusCode != -1)
			this.statusCode = statusCode;
		if (listType != -1)
			this.listType = (short) listType;
		// Kept to tell the caller whether the icon changed.
		Icon oldIcon = currentIcon;
		ImageIcon iconAvailable = availableIcon;
		ImageIcon iconAway = awayIcon;
		ImageIcon iconBusy = busyIcon;
		ImageIcon iconOffline = offlineIcon;
		ImageIcon iconDefaultOffline = null;
		ImageIcon iconDefaultContact = null;
		if (!useDefaultIcons && account != null) {
			iconAvailable = account.activeIcon;
			iconAway = account.awayIcon;
			iconBusy = account.busyIcon;
			// With account icons, the "offline" slot holds the account's invisible icon, and the
			// offline and contact defaults come from the account too.
			iconOffline = account.invisibleIcon;
			iconDefaultOffline = account.offlineIcon;
			iconDefaultContact = account.contactIcon;
		}
		// When default icons are in use, iconDefaultOffline and iconDefaultContact stay null, so
		// list types 1, 3 and the default case may end with no icon.
		if ((flags & FLAG_OFFLINE_ONLY) > 0 || account == null || iconAvailable == null)
			currentIcon = null;
		else {
			if (selected) {
				// Nothing to update
			} else {
				switch (this.listType) {
				case 0:
					// Blocking overrides status; 56 and 59 show away, 57 busy, and every other
					// code, 51 included, shows the available icon.
					if (isBlocked())
						currentIcon = iconOffline;
					else if (this.statusCode == 56 || this.statusCode == 59)
						currentIcon = iconAway;
					else if (this.statusCode == 57)
						currentIcon = iconBusy;
					else
						currentIcon = iconAvailable;
					break;
				case 1:
					currentIcon = iconDefaultOffline;
					break;
				case 3:
					// 768 is 0x0300, the high byte 3 that APPROVAL_LABELS maps to "(Hiding_From)".
					if ((this.statusCode & 0xFF00) == 768)
						currentIcon = iconOffline;
					else
						currentIcon = iconDefaultOffline;
					break;
				case 5:
					// Code 58 shows the offline icon; codes not listed show available.
					switch (this.statusCode) {
					case 56:
					case 59:
						currentIcon = iconAway;
						break;
					case 57:
						currentIcon = iconBusy;
						break;
					case 58:
						currentIcon = iconOffline;
						break;
					default:
						currentIcon = iconAvailable;
						break;
					} 
					break;
				case 6:
					currentIcon = null;
					break;
				default:
					currentIcon = iconDefaultContact;
					break;
				}
			}
		}
		// Cleared because a cached picture carries the previous status icon as its overlay.
		cachedIcon = null;
		refreshDisplayText();
		// False when the icon is null or the same object as before.
		return currentIcon != null && currentIcon != oldIcon;
	}
 	
	public void setHandle(String handle) {
		this.handle = handle;
		refreshDisplayText();
	}
	
	public String getNickname()
	{
		return nickname;
	}
	
	public int getProtocolType() {
		return protocolType;
	}
	
	public void setNickname(int protocolType, String nickname) {
		this.nickname = nickname;
		this.protocolType = (short)protocolType;
		refreshDisplayText();
	}
	
	public String getHandle()
	{
		return handle;
	}
	
	/**
	 * Only protocol 0 or 1 with a nickname uses it: for protocol 0 with nickname "n", handle "h1"
	 * and a different name, the result is "n-h1"; protocol 1 gives just "n". Otherwise the handle
	 * is returned.
	 */
	public String computeHandleText() {
		String abcName = handle;
		if ((this.protocolType == 0 || this.protocolType == 1) && nickname != null && nickname.length() > 0) {
			abcName = nickname;
			if (this.protocolType == 0 && !handle.equals(name))
				abcName = abcName + '-' + handle;
		}
		return abcName;
	}
	
	/**
	 * Gets the status text for the contact node
	 * @param showOfflineStatus True if offline status is desired
	 * @return The status text
	 */
	public String getStatusSuffix(boolean showOfflineStatus) {
		// Code 56 gives index 1 and a localized "(Away)"; code 55 maps to an empty entry, so no
		// lookup happens. The offline text appears only for list type 1 when asked for.
		if (this.statusCode >= 55 && this.statusCode <= 60) {
			if (STATUS_SUFFIXES[this.statusCode - 55].length() == 0)
				return "";
			return LocaleUtils.getString("Resources/Messenger/LocaleInfo", STATUS_SUFFIXES[this.statusCode - 55]);
		}
		
		if(showOfflineStatus)
		{
			if(listType == 1)
				return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "(Offline)");
		}
		
		return "";
	}

	private void refreshDisplayText() {
		String abcName = handle;
		// abcName is read only by the final branch, where list type 3 shows its CONTACTNAME entry
		// instead of the handle.
		if (listType == 3) {
			ContactEntry contactEntry = findEntry(ContactInfoNodeType.CONTACTNAME);
			if (contactEntry != null)
				abcName = contactEntry.toString();
		}
		// The suffix gets a leading space, the blocked text none; with both counts above zero the
		// tail reads "-Video/Audio", with audio only "-Audio".
		if (listType == 0) {
			displayText = computeHandleText();
			if (this.statusCode >= 55 && this.statusCode <= 60 && STATUS_SUFFIXES[this.statusCode - 55].length() > 0)
				displayText = displayText + ' ' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", STATUS_SUFFIXES[this.statusCode - 55]);
			if (isBlocked())
				displayText = displayText + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "(Blocked)");
			if (videoCount > 0 || audioCount > 0) {
				if (videoCount > 0) {
					displayText = displayText + '-' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Video");
					if (audioCount > 0)
						displayText = displayText + '/' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Audio");
				} else
					displayText = displayText + '-' + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Audio");
			}
		} else if (listType == 1) {
			displayText = computeHandleText();
			if (isBlocked())
				displayText = displayText + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "(Blocked)");
		} else if (listType == 5) {
			// The trailing space separates the status label, e.g. code 57 adds "(Busy)".
			if (nickname != null && nickname.length() > 0)
				displayText = this.handle + " - " + nickname + ' ';
			else
				displayText = this.handle + ' ';
			if (this.statusCode >= 55 && this.statusCode <= 60)
				displayText = displayText + LocaleUtils.getString("Resources/Messenger/LocaleInfo", STATUS_LABELS[this.statusCode - 55]);
		} else {
			// Any high byte picks an approval label, e.g. 0x0200 appends "(Denied)".
			if ((this.statusCode & 0xFF00) > 0)
				displayText = abcName + LocaleUtils.getString("Resources/Messenger/LocaleInfo", APPROVAL_LABELS[(this.statusCode & 0xFF00) >> 8]);
			else
				displayText = abcName;
		}
	}
	
	@Override
	public String toString() {
		return displayText;
	}
	
	/**
	 * @return Returns the correct status icon for this contact node
	 */
	Icon getStatusButtonIcon() {
		// List type 1 always shows the invisible button; 56 and 59 show away, 57 busy, everything
		// else online.
		if (getAccount() == null)
			return null;
		int statusCode = this.statusCode;
		if (listType == 1)
			statusCode = 51;
		switch (statusCode) {
		case 51:
			return IconLoader.getIcon("Messenger/InvisibleButton");

		case 56:
		case 59:
			return IconLoader.getIcon("Messenger/AwayButton");

		case 57:
			return IconLoader.getIcon("Messenger/BusyButton");
		}
		return IconLoader.getIcon("Messenger/OnlineButton");
	}
	
	private static void addTableRow(StringBuilder tooltip, String key, String value) {
		tooltip.append("<tr>");
		// Bold key and value are both HTML-escaped; for right-to-left layouts the value cell comes
		// first and both cells align right.
		if (LocaleUtils.getOrientation().isLeftToRight()) {
			tooltip.append("<td nowrap><b>").append(com.uvc.text.HtmlFormat.escaper.escape(key))
					.append("</b></td>");
			tooltip.append("<td width=\"100%\" nowrap>").append(com.uvc.text.HtmlFormat.escaper.escape(value))
					.append("</td>");
		} else {
			tooltip.append("<td align=\"right\" width=\"100%\" nowrap>").append(
					com.uvc.text.HtmlFormat.escaper.escape(value)).append("</td>");
			tooltip.append("<td align=\"right\" nowrap><b>").append(com.uvc.text.HtmlFormat.escaper.escape(key))
					.append("</b></td>");
		}
		tooltip.append("</tr>");
	}

	/**
	 * @return A tooltip for this contact node
	 */
	String getTooltip() {
		// List types 3 and 2 get fixed localized texts; type 6 or offline-only nodes get the plain
		// display text; all others get an HTML table.
		if (listType == 3)
			return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "ContactAccessToMeToolTip");
		if (listType == 2)
			return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "WaitingAppovalFromToolTip");
		if (listType == TYPE_OTHER || (flags & FLAG_OFFLINE_ONLY) > 0) {
			return displayText;
		} else {
			StringBuilder builder = new StringBuilder("<html>");
			builder.append("<font size=-1 color=black>");
			builder.append("<table width=\"100%\" border=\"0\" cellspacing=\"1\" cellpadding=\"1\">");
			addTableRow(builder, LocaleUtils
					.getString("Resources/Messenger/LocaleInfo", "Handle:"), handle);
			if (statusCode >= 55 && statusCode <= 60)
				addTableRow(builder, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Status:"),
						LocaleUtils.getString("Resources/Messenger/LocaleInfo", STATUS_NAMES[statusCode - 55]));
			if (entries != null) {
				ContactEntry row;
				// The body fetches the entry and the update clause adds its row, so each entry
				// yields one row after it is read.
				for (Iterator iterator = entries.iterator(); iterator.hasNext(); addTableRow(
						builder, row.getLabel(), row.formatValue(false, false)))
					row = (ContactEntry) iterator.next();

			}
			builder.append("</table>");
			builder.append("</font></html>");
			return builder.toString();
		}
	}
	
	/**
	 * Returns null when no usable address of that type exists; the account must be set, since its
	 * default icon is read. The display text is editStr, " - ", a W: or H: prefix for business or
	 * home, then the address.
	 */
	EmailInfoData buildEmailInfo(EmailType addressType, String editStr) {
		EmailEntry emailEntry = findEmailEntry(addressType);
		if (emailEntry == null)
			return null;
		String prefix = "";
		if(emailEntry.getEmailType() == EmailType.BUSINESS)
			prefix = LocaleUtils.getString("Resources/LocaleInfo", "W:")+' ';
		if(emailEntry.getEmailType() == EmailType.HOME)
			prefix = LocaleUtils.getString("Resources/LocaleInfo", "H:")+' ';
		EmailInfoData emailInfo = new EmailInfoData(getUserId(), getUserId(), 0, 0, editStr, editStr+" - "+prefix+emailEntry.getName(), emailEntry.getName(), emailEntry.getEmailType(), emailEntry.isPrimary(), emailEntry.isBlocked());
		emailInfo.setIcon(getAccount().getDefaultIcon());
		return emailInfo;
	}
	
	/**
	 * Returns the first entry of the given type, or null.
	 */
	ContactEntry findEntry(ContactInfoNodeType contactinfonodetype) {
		if (entries == null)
			return null;
		synchronized (entries) {
			Iterator iterator = entries.iterator();
			ContactEntry entry;
			do {
				if (!iterator.hasNext())
					return null;
				entry = (ContactEntry) iterator.next();
			} while (entry.getEntryType() != contactinfonodetype);
			return entry;
		}
	}
	
	/**
	 * Skips blocked and non-e-mail entries; returns the first primary match, else the last match
	 * seen, else null.
	 */
	EmailEntry findEmailEntry(EmailType type) {
		if (entries == null)
			return null;
		EmailEntry emailEntry = null;
		synchronized (entries) {
			Iterator iterator = entries.iterator();
Loop:
			do {
				ContactEntry entry;
				do {
					if (!iterator.hasNext())
						break Loop;
					entry = (ContactEntry) iterator.next();
				} while (!(entry instanceof EmailEntry) || ((EmailEntry) entry).getEmailType() != type
						|| ((EmailEntry) entry).isBlocked());
				emailEntry = (EmailEntry) entry;
			} while (!emailEntry.isPrimary());
			return emailEntry;
		}
	}
	
	public void sortEntries() {
		if (entries == null)
			return;
		synchronized (entries) {
			// Relies on the entries' natural order, so each entry must be Comparable.
			Collections.sort(entries);
		}
	}
	
	public Object getSortKey() {
		if (nickname == null || nickname.length() == 0)
			return handle;
		else
			return nickname;
	}
	
	public void setDisplayValue(Object entry) {
		// For type 6 a non-empty value replaces the handle; otherwise a value equal to the handle
		// clears the nickname and any other value becomes it, keeping the protocol type.
		if (listType == TYPE_OTHER) {
			if (entry.toString().length() > 0)
				setHandle(entry.toString());
		} else if(entry.toString().equals(getHandle()))
			setNickname(protocolType, "");
		else {
			setNickname(protocolType, entry.toString());
		}
	}
}
