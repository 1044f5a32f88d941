// The e-mail recipients of a message as one text: plain ("Name <address>" entries separated by "; ")
// or HTML (escaped, optionally each address a mailto link).
package core;

import com.uvc.data.MessageRecipientData;
import com.uvc.gui.html.HtmlUtils;

import java.util.List;

public final class AddressFormatter {

    private AddressFormatter() {
    }

    /** The e-mail recipients (users of the program are left out) as plain text. */
    public static String formatText(List recipients) {
        StringBuilder text = new StringBuilder();
        for (Object item : recipients) {
            if (item instanceof MessageRecipientData && !((MessageRecipientData) item).isUVCRecipient()) {
                if (text.length() > 0) {
                    text.append("; ");
                }
                text.append(((MessageRecipientData) item).toString(true));
            }
        }
        return text.toString();
    }

    /** The e-mail recipients as HTML; links makes each address a mailto link showing the recipient's name. */
    public static String formatHtml(List recipients, boolean links) {
        StringBuilder html = new StringBuilder();
        for (Object item : recipients) {
            if (!(item instanceof MessageRecipientData) || ((MessageRecipientData) item).isUVCRecipient()) {
                continue;
            }
            MessageRecipientData recipient = (MessageRecipientData) item;
            if (html.length() > 0) {
                html.append("; ");
            }
            String address = MessageRecipientData.splitNameEmail(recipient.getEmailAddress())[1];
            if (links) {
                html.append("<a href=\"mailto:").append(HtmlUtils.escape(address)).append("\">")
                        .append(HtmlUtils.escape(recipient.toString(false))).append("</a>");
            } else {
                html.append(HtmlUtils.escape(recipient.toString(true)));
            }
        }
        return html.toString();
    }
}
