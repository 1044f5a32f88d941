// One mail read by the MessageImporter: the mail record and the raw RFC 822 text it was read from.
package com.uvc.mail;

import app.messenger.ui.MessageData;

public class ImportResult {

    /** The mail record (not saved yet: code 0). */
    public final MessageData message;
    /** The mail's raw text (RFC 822), or null when it was larger than the importer's memory limit. */
    public final String rawContent;

    public ImportResult(MessageData message, String rawContent) {
        this.message = message;
        this.rawContent = rawContent;
    }
}
