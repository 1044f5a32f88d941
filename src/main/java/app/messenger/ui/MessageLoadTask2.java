/*
 * Applies a signature to the message being composed. run waits, bounded by 30000, for any pending
 * attachment task. It then picks the template whose DB code equals params.timestamp and, unless
 * the template is too large, stores it as lastSignatureMessage with its attachments made local.
 * runSwingUpdate copies those attachments into the attachment panel and writes the signature text
 * into the body editor. It falls back to params.body when no signature message is held, and shows
 * a warning when the template was too large.
 */
package app.messenger.ui;

import com.uvc.mail.MessageContent;
import com.uvc.ui.MessageDialogs;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import java.util.Iterator;

import core.attachments.MessageAttachment;

class MessageLoadTask2 implements com.uvc.ui.SwingTask {
	boolean tooLarge;
	final MessageSignature params;
	final MessageDetailPanel composer;
	
	MessageLoadTask2(MessageDetailPanel composer, MessageSignature params) {
		super();
		this.composer = composer;
		this.params = params;
	}

	@Override
	public void run() {
		if (this.composer.pendingAttachmentTask != null) {
			this.composer.pendingAttachmentTask.await(30000);
		}

		// A zero timestamp means no template is looked up.
		if (this.params.timestamp == 0) {
			return;
		}

		Iterator iterator = this.composer.messageActions.getTemplates().iterator();
		Object found = null;
		while (iterator.hasNext()) {
			found = iterator.next();
			if (((MessageData) found).getDBCode() == this.params.timestamp) {
				break;
			}

			// Cleared on each miss, so found is null after the loop unless a template matched.
			found = null;
		}

		if (found == null) {
			return;
		}

		// Templates whose messageSize is over 150000 are not applied; tooLarge only triggers the
		// warning on the Swing side.
		if (((MessageData) found).messageSize > 150000) {
			this.tooLarge = true;
			return;
		}

		this.composer.lastSignatureMessage = ((MessageData) found);
		this.composer.messageActions.updateMessageFlags(
				this.composer.lastSignatureMessage, 0, false);
		if (this.composer.lastSignatureMessage.getFileAttachments() == null) {
			this.composer.messageActions.ensureAttachmentsLocal(
					this.composer.lastSignatureMessage,
					(MessageContent) this.composer.accountCombo
							.getSelectedItem());
		}
	}

	@Override
	public void runSwingUpdate() {
		try {
			if (this.composer.lastSignatureMessage != null) {
				MessageAttachment[] attachments = this.composer.lastSignatureMessage
						.getFileAttachments();
				if ((attachments != null) && (attachments.length > 0)) {
					this.composer.signatureAttachments = new MessageAttachment[attachments.length];
					int index;
					for (index = 0; index < attachments.length; ++index) {
						this.composer.signatureAttachments[index] = this.composer.attachmentPanel
								.createAttachmentItem(attachments[index], 0);
					}

					this.composer.editorKit.attachments = this.composer.attachmentPanel
							.getAttachments();
				}

				this.composer.signatureText = this.composer.lastSignatureMessage
						.getMessageString(0);
			}
			else {
				this.composer.signatureText = this.params.body;
			}

			this.composer.bodyEditor.setHtmlText(this.composer.signatureText);
			// The caret goes to the end of the inserted text.
			this.composer.bodyEditor
					.setCaretPosition(this.composer.bodyEditor.getTextLength());
			if (this.tooLarge) {
				MessageDialogs.show(this.composer, LocaleUtils.getString(
						"Resources/Messenger/LocaleInfo",
						"SignatureAttachmentSizeTooBigWarning"), LocaleUtils
						.getString("Resources/MainPackage/LocaleInfo", "Warning"), 0,
						true);
			}
		}
		catch (Throwable error) {
			// Any failure is logged rather than thrown.
			UVCLogger.log(error, null, true);
		}
	}
}
