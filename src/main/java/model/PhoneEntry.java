// A phone number of a contact, with the label the user gave it and an optional detail
// (extension, note) shown after the number.
package model;

import com.uvc.gui.html.HtmlUtils;

import contactinfo.ContactEntry;

public class PhoneEntry extends ContactEntry {

    private final String label;
    private final String detail;

    public PhoneEntry(ContactInfoNodeType entryType, String label, Object number, String detail, int index) {
        super(entryType, number);
        this.label = label;
        this.detail = detail;
    }

    public String getNumber() {
        return getName();
    }

    /** The user's label when there is one, else the label of the kind of phone. */
    @Override
    public String getLabel() {
        return label != null && label.length() > 0 ? label + ": " : super.getLabel();
    }

    /** The number (escaped for HTML when html), after the label when withLabel, with the detail in brackets. */
    public String format(boolean html, boolean withLabel) {
        String text = formatValue(html, withLabel);
        if (detail != null && detail.length() > 0) {
            text += " (" + (html ? HtmlUtils.escape(detail) : detail) + ")";
        }
        return text;
    }
}
