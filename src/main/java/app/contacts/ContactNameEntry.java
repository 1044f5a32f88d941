/*
 * Gives a contact entry a name form: a CONTACTNAME entry shows its name and a localized "Name:"
 * label followed by a space. Other entry types show their formatted value and the inherited label.
 */
package app.contacts;

import com.uvc.data.ContactInfoNodeData.ContactInfoNodeType;
import com.uvc.utils.LocaleUtils;

import contactinfo.ContactEntry;

public class ContactNameEntry extends ContactEntry implements Comparable {
	ContactNameEntry(ContactInfoNodeType type, Object entry) {
		super(type, entry);
	}
	
	@Override
	public Object clone() {
		return new ContactNameEntry(entryType, value);
	}
	
	@Override
	public String toString() {
		if (entryType == ContactInfoNodeType.CONTACTNAME)
			return getName();
		else {
			// The tooltip in ContactNode calls formatValue with false, false, so the two texts can
			// differ.
			return formatValue(false, true);
		}
	}
	
	@Override
	public String getLabel() {
		if (entryType == ContactInfoNodeType.CONTACTNAME)
			return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Name:")+' ';
		else
			return super.getLabel();
	}
}
