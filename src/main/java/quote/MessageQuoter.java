// Texts that introduce a quoted message (a mail history block, a reply or forward quote): who sent it.
package quote;

import app.messenger.ui.MessageData;
import com.uvc.data.MessageRecipientData;
import com.uvc.gui.html.HtmlUtils;
import com.uvc.mail.MessageContent;

public final class MessageQuoter {

    private MessageQuoter() {
    }

    /**
     * The sender of the message as "Name <address>" (or the name or address alone when only one is known).
     * A message of ours (not incoming) sent through a mail account names the account's sender; account may
     * be null. With html set the text is escaped for HTML.
     */
    public static String describeSender(MessageData message, MessageContent account, boolean html) {
        String text = "";
        if (!message.isIncomingMessage() && account != null) {
            String name = account.getDisplayName() == null ? "" : account.getDisplayName();
            String address = account.emailAddress == null ? "" : account.emailAddress;
            if (name.isEmpty()) {
                text = address;
            } else if (address.isEmpty()) {
                text = name;
            } else {
                text = name + " <" + address + ">";
            }
        } else {
            MessageRecipientData[] from = message.getFrom();
            if (from != null && from.length > 0 && from[0] != null && from[0].getEmailAddress() != null) {
                // the address text holds the name too ("Name <address>")
                text = from[0].toString(true);
            }
        }
        return html ? HtmlUtils.escape(text) : text;
    }

    /**
     * The body of a reply: room to write, the original message's header lines (from, sent, subject) and
     * its text quoted. plainText: text and result are plain text ("> " in front of each quoted line);
     * otherwise HTML (the quoted body in a cite blockquote).
     */
    public static String quoteReply(MessageData message, MessageContent account, String text, boolean plainText) {
        return quote(message, account, text, plainText, true);
    }

    /** The body of a forward: room to write, the original message's header lines and its text as it is. */
    public static String quoteForward(MessageData message, MessageContent account, String text, boolean plainText) {
        return quote(message, account, text, plainText, false);
    }

    private static String quote(MessageData message, MessageContent account, String text, boolean plainText,
            boolean cite) {
        String title = com.uvc.utils.LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                "--------Original_Message--------");
        String from = com.uvc.utils.LocaleUtils.getString("Resources/Messenger/LocaleInfo", "From:");
        String sent = com.uvc.utils.LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Sent:");
        String subject = com.uvc.utils.LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Subject:");
        java.util.Date date = message.getSentDate() != null ? message.getSentDate() : message.getDate();
        String dateText = date == null ? "" : java.text.DateFormat.getDateTimeInstance().format(date);
        String sender = describeSender(message, account, false);
        String subjectText = message.getSubject() == null ? "" : message.getSubject();
        String body = text == null ? "" : text;
        if (plainText) {
            StringBuilder result = new StringBuilder("\n\n").append(title).append('\n')
                    .append(from).append(' ').append(sender).append('\n')
                    .append(sent).append(' ').append(dateText).append('\n')
                    .append(subject).append(' ').append(subjectText).append("\n\n");
            for (String line : body.split("\r?\n", -1)) {
                result.append(cite ? "> " : "").append(line).append('\n');
            }
            return result.toString();
        }
        String header = "<p>" + HtmlUtils.escape(title) + "<br>" + HtmlUtils.escape(from) + " "
                + HtmlUtils.escape(sender) + "<br>" + HtmlUtils.escape(sent) + " " + HtmlUtils.escape(dateText)
                + "<br>" + HtmlUtils.escape(subject) + " " + HtmlUtils.escape(subjectText) + "</p>";
        String content = bodyContent(body);
        return "<html><head></head><body><p></p><p></p>" + header
                + (cite ? "<blockquote type=\"cite\">" + content + "</blockquote>" : content) + "</body></html>";
    }

    /** What is between the body tags of the HTML (all of it without them). */
    private static String bodyContent(String html) {
        String lower = html.toLowerCase();
        int open = lower.indexOf("<body");
        int start = open < 0 ? 0 : lower.indexOf('>', open) + 1;
        int end = lower.lastIndexOf("</body>");
        if (start <= 0 && open >= 0) {
            start = 0;
        }
        return end > start ? html.substring(start, end) : html.substring(start);
    }
}
