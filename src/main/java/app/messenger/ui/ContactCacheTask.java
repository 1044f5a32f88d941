/*
 * Background half of contact loading, started by ContactLoader.run through the thread pool. It
 * formats a wider contact query, then waits on the loader's progress signal before it touches the
 * shared recipients list and seenAddresses set. It then appends entries whose lowercased email is
 * new and publishes the list in MessageDetailPanel's static cache.
 */
package app.messenger.ui;

import com.uvc.data.EmailInfoData;
import com.uvc.data.MessageRecipientData;
import com.uvc.utils.StringUtils;

import java.lang.ref.SoftReference;

class ContactCacheTask implements com.uvc.ui.SwingTask {
	final ContactLoader loader;
	
	ContactCacheTask(ContactLoader loader) {
		super();
		this.loader = loader;
	}

	@Override
	public void run() {
		this.loader.composer.userSettings.getFileSizeLimit(100);
		EmailInfoData[] contacts = this.loader.composer.appContext.getAddressBookModule()
				.getContactEmails(this.loader.composer.globalPool.getUserIDCode(), -100, false, 0);
		this.loader.formatContactNames(contacts);
		// Waits until the loader has applied its first recipient list.
		this.loader.progress.await(45000);
		String email = null;
		EmailInfoData[] contactArray = contacts;
		int count = contactArray.length;
		int index = 0;
		while (index < count) {
			EmailInfoData contact = contactArray[index];
			email = contact.getEmail().toLowerCase();
			// Each new contact goes in twice: once as the contact object and once as its
			// lowercased email string.
			if (!this.loader.seenAddresses.contains(email)) {
				this.loader.seenAddresses.add(email);
				this.loader.recipients.add(contact);
				this.loader.recipients.add(email);
			}

			++index;
		}

		String[] savedAddresses = this.loader.savedAddresses;
		count = savedAddresses.length;
		index = 0;
		while (index < count) {
			String address = savedAddresses[index];
			String[] nameAndEmail = MessageRecipientData.splitNameEmail(address);
			email = nameAndEmail[1].toLowerCase();
			if (!this.loader.seenAddresses.contains(email)) {
				this.loader.seenAddresses.add(email);
				// A quoted entry is rebuilt as name <email>, with the first and last characters of
				// the name part dropped.
				if (address.startsWith("'") && (nameAndEmail[0] != null)) {
					address = nameAndEmail[0].substring(1, nameAndEmail[0].length() - 1) + " <" + nameAndEmail[1] + ">";
				}

				String cleanedAddress = StringUtils.replace(address, ";", " ");
				this.loader.recipients.add(cleanedAddress);
			}

			++index;
		}

		synchronized (MessageDetailPanel.cacheLock) {
			MessageDetailPanel.cachedUserCode = this.loader.composer.globalPool.getUserIDCode();
			// Held through a SoftReference, so the garbage collector may clear the list;
			// ContactLoader.runSwingUpdate compares cachedUserCode with the current user.
			MessageDetailPanel.cachedUserList = new SoftReference(this.loader.recipients);
		}
	}

	@Override
	public void runSwingUpdate() {
		// The fields are set with false only when signal() returns false, then with true either
		// way.
		if (!this.loader.progress.signal()) {
			this.loader.composer.setRecipientFields(this.loader.recipients, false);
		}

		this.loader.composer.setRecipientFields(this.loader.recipients, true);
	}
}
