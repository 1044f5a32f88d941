package com.uvc.data;

/** One piece of a contact's details (name, an e-mail address, a phone number): its kind and its value. */
public class ContactInfoNodeData {

    /** The kinds of contact details: the name, three e-mail addresses (main, home, business), three phones. */
    public enum ContactInfoNodeType { CONTACTNAME, EMAIL, EMAIL2, EMAIL3, HPHONE, BPHONE, MPHONE }

    protected ContactInfoNodeType entryType;
    protected Object value;

    public ContactInfoNodeData(ContactInfoNodeType entryType, Object value) {
        this.entryType = entryType;
        this.value = value;
    }

    public ContactInfoNodeType getEntryType() {
        return entryType;
    }

    public Object getValue() {
        return value;
    }
}
