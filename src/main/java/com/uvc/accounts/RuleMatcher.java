// Tells whether a whole rule (a MessageFilter) applies to a message: each of its conditions is
// tested by com.uvc.mail.FilterEvaluator, and they combine as the rule says (all of them, or any
// of them). A rule without conditions applies to no message.
package com.uvc.accounts;

import app.messenger.ui.MessageData;

import com.uvc.mail.FilterEvaluator;
import com.uvc.services.AddressBookModuleInterface;

import filters.MessageFilter;

import model.FilterRule;

public final class RuleMatcher {

    private RuleMatcher() {
    }

    public static boolean matches(MessageFilter rule, MessageData message, AddressBookModuleInterface addressBook) {
        if (rule == null || rule.rules == null || rule.rules.isEmpty()) {
            return false;
        }
        boolean any = rule.isMatchAny();
        for (Object condition : rule.rules) {
            boolean hit = FilterEvaluator.matches((FilterRule) condition, message, addressBook);
            if (any && hit) {
                return true;
            }
            if (!any && !hit) {
                return false;
            }
        }
        return !any;
    }
}
