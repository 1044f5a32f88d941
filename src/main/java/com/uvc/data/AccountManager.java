// The local user's mail account manager: the account settings reach the account's servers through it.
package com.uvc.data;

import com.uvc.mail.ServerProber;

public class AccountManager extends ServerProber {
}
