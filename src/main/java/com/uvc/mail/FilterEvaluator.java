// Tests one condition (model.FilterRule) of a rule or search against a message. The field and
// comparison codes are read from the mailbox's own rules and searches (MailboxController
// createFilterFromEmail, applyCriteria, the default search views):
//   fields:      0 subject, 1 sender, 2 message body, 3 categories, 6 To recipients, 7 Cc recipients;
//                any other field has no text (so only "contains ''" and the negations match it)
//   comparisons: 0 contains, 1 does not contain, 2 is, 3 is not, 4 begins with, 5 ends with,
//                6 is the user whose code the value holds (sender/recipient fields)
// Text comparisons ignore letter case.
package com.uvc.mail;

import app.messenger.ui.MessageData;

import com.uvc.data.MessageRecipientData;
import com.uvc.services.AddressBookModuleInterface;

import model.FilterRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class FilterEvaluator {

    private FilterEvaluator() {
    }

    /** Whether the message meets the condition. addressBook may be null. */
    public static boolean matches(FilterRule rule, MessageData message, AddressBookModuleInterface addressBook) {
        if (rule.condition == 6) {
            int userCode = rule.getIntValue();
            for (MessageRecipientData person : people(rule.field, message)) {
                if (person != null && person.getUserCode() == userCode) {
                    return true;
                }
            }
            return rule.field == 1 && message.getSrcUserIDCode() == userCode;
        }
        String value = rule.getValue() == null ? "" : rule.getValue().toLowerCase(Locale.ROOT);
        List<String> texts = texts(rule.field, message);
        boolean negate = rule.condition == 1 || rule.condition == 3;
        for (String text : texts) {
            if (compare(text == null ? "" : text.toLowerCase(Locale.ROOT), value, rule.condition)) {
                return !negate;
            }
        }
        return negate;
    }

    private static boolean compare(String text, String value, int condition) {
        switch (condition) {
            case 2:
            case 3:
                return text.equals(value);
            case 4:
                return text.startsWith(value);
            case 5:
                return text.endsWith(value);
            default:
                return text.contains(value);
        }
    }

    /** The texts of the field that a condition is compared with (a recipient field: one per person). */
    private static List<String> texts(int field, MessageData message) {
        List<String> texts = new ArrayList<>();
        switch (field) {
            case 0:
                texts.add(message.getSubject());
                break;
            case 2:
                texts.add(message.getMessageString(0));
                break;
            case 3:
                texts.add(message.getCategoryLinks());
                break;
            case 1:
            case 6:
            case 7:
                for (MessageRecipientData person : people(field, message)) {
                    if (person != null) {
                        texts.add(person.toString(true));
                    }
                }
                break;
            default:
                break;
        }
        if (texts.isEmpty()) {
            texts.add("");
        }
        return texts;
    }

    /** The sender (field 1), the To recipients (6) or the Cc recipients (7) of the message. */
    private static List<MessageRecipientData> people(int field, MessageData message) {
        List<MessageRecipientData> people = new ArrayList<>();
        if (field == 1) {
            if (message.isFromUserInfoSet()) {
                people.add(message.getFrom()[0]);
            }
        } else if (field == 6 || field == 7) {
            MessageRecipientData[] recipients = message.getRecipients();
            for (int i = 0; recipients != null && i < recipients.length; i++) {
                int type = recipients[i].getRecipientType();
                boolean to = type == 0 || type == 5;
                boolean cc = type == 1 || type == 6;
                if ((field == 6 && to) || (field == 7 && cc)) {
                    people.add(recipients[i]);
                }
            }
        }
        return people;
    }
}
