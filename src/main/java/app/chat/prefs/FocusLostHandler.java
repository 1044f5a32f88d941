/*
 * Passes each focus-lost event to the owning dialog's autoFillFromEmail, which does all the work.
 */
package app.chat.prefs;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusLostHandler extends FocusAdapter {
	final AccountSettingsDialog owner;

	FocusLostHandler(AccountSettingsDialog owner) {
		this.owner = owner;
	}

	@Override
	public void focusLost(FocusEvent evt) {
		owner.autoFillFromEmail(evt);
	}

}
