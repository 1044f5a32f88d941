/*
 * Builds the composer's recipient suggestions. run gathers the UVC user list and address-book
 * contacts, including the extra and other books when their ids are not 0, and relabels them as
 * name <address>. It adds each distinct lowercased email once. ContactCacheTask is started first;
 * it shares recipients, seenAddresses and savedAddresses, and waits on progress. runSwingUpdate
 * fills the recipient fields only when the static cache holds another user's code, then signals
 * progress so the cache task can append its entries.
 */
package app.messenger.ui;

import com.uvc.data.EmailInfoData;
import com.uvc.data.UserInfoData;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

class ContactLoader implements com.uvc.ui.SwingTask {
	ArrayList recipients;
	String[] savedAddresses;
	com.uvc.Signal progress;
	/**
	 * Lowercased emails already in recipients; this class and ContactCacheTask both check it
	 * before adding.
	 */
	HashSet seenAddresses;
	final MessageDetailPanel composer;

	ContactLoader(MessageDetailPanel composer) {
		super();
		this.recipients = new ArrayList();
		this.savedAddresses = new String[0];
		this.progress = new com.uvc.Signal();
		this.seenAddresses = new HashSet();
		this.composer = composer;
	}

	@Override
	public void run() {
		this.composer.appContext.getThreadPool().invokeInBackground(new ContactCacheTask(this));
		UserInfoData[] uvcContacts = this.composer.appContext
				.getMessengerModule().getUserInfoData(MessengerModuleInterface.UserInfoType.UVCLIST);
		EmailInfoData[] contacts = this.composer.appContext.getAddressBookModule()
				.getContactEmails(this.composer.globalPool.getUserIDCode(), -1, true, 0);
		// The list holds references to these same objects, so the setName calls below also relabel
		// entries already added.
		this.recipients.addAll(Arrays.asList(uvcContacts));
		this.recipients.addAll(Arrays.asList(contacts));
		if (this.composer.userSettings.extraAddressBookId != 0) {
			EmailInfoData[] additionalContacts = this.composer.appContext.getAddressBookModule()
					.getContactEmails(this.composer.userSettings.extraAddressBookId, -1, false, 0);
			// The arrays are concatenated so that the formatting and email pass below also cover
			// the extra book.
			EmailInfoData[] allContacts = new EmailInfoData[contacts.length + additionalContacts.length];
			System.arraycopy(contacts, 0, allContacts, 0, contacts.length);
			System.arraycopy(additionalContacts, 0, allContacts, contacts.length, additionalContacts.length);
			contacts = allContacts;

			this.recipients.addAll(Arrays.asList(additionalContacts));
		}
		if (this.composer.userSettings.otherAddressBookId != 0) {
			EmailInfoData[] additionalContacts2 = this.composer.appContext.getAddressBookModule()
					.getContactEmails(this.composer.userSettings.otherAddressBookId, -1, false, 0);
			EmailInfoData[] allContacts2 = new EmailInfoData[contacts.length + additionalContacts2.length];
			System.arraycopy(contacts, 0, allContacts2, 0, contacts.length);
			System.arraycopy(additionalContacts2, 0, allContacts2, contacts.length, additionalContacts2.length);
			contacts = allContacts2;

			this.recipients.addAll(Arrays.asList(additionalContacts2));
		}

		// Each UVC entry becomes its full name, with ';', '<' and '>' turned into spaces, followed
		// by ' <UVC: address>'.
		for (UserInfoData uvcContact : uvcContacts) {
			String name = StringUtils.replace(uvcContact.getFullName(), ";", " ");
			name = StringUtils.replace(name, "<", " ");
			name = StringUtils.replace(name, ">", " ");
			uvcContact.setName(name + " <UVC: " + uvcContact.getUVAddress() + ">");
		}
		this.formatContactNames(contacts);
		String email = null;
		for (EmailInfoData emailContact : contacts) {
			email = emailContact.getEmail().toLowerCase();
			if (!this.seenAddresses.contains(email)) {
				this.seenAddresses.add(email);
				this.recipients.add(email);
			}
		}

		// Set at the end of run; ContactCacheTask reads it only after its progress wait.
		this.savedAddresses = this.composer.messageActions.getRecentRecipients();
	}

	@Override
	public void runSwingUpdate() {
		if (MessageDetailPanel.cachedUserCode != this.composer.globalPool.getUserIDCode()) {
			this.composer.setRecipientFields(this.recipients, false);
		}
		// Releases ContactCacheTask from its await.
		this.progress.signal();
	}

	/**
	 * Relabels each contact in place as name <email>, replacing ';', '<' and '>' with spaces in
	 * both parts; a name A;B becomes A B.
	 */
	final void formatContactNames(EmailInfoData[] contacts) {
		String email;
		for (EmailInfoData emailContact : contacts) {
			String name = StringUtils.replace(emailContact.getContactName(), ";", " ");
			name = StringUtils.replace(name, "<", " ");
			name = StringUtils.replace(name, ">", " ");
			email = StringUtils.replace(emailContact.getEmail(), ";", " ");
			email = StringUtils.replace(email, "<", " ");
			email = StringUtils.replace(email, ">", " ");
			emailContact.setName(name + " <" + email + ">");
		}
	}
	
}
