// An address-book contact as the modules pass it around: its codes and the values of its
// fields, keyed by the mail-merge field names (resources.BundleLoader.mergeFieldNames).
package com.uvc.data;

import java.util.HashMap;
import java.util.Map;

public class ContactInfoData {

    private final int code;
    private final int userCode;
    private final Map<String, String> fields;

    public ContactInfoData(int code, int userCode, Map<String, String> fields) {
        this.code = code;
        this.userCode = userCode;
        this.fields = new HashMap<>(fields);
    }

    public int getCode() {
        return code;
    }

    public int getUserCode() {
        return userCode;
    }

    /** The value of a field ("FirstName", "Email" ...), or null when the contact has none. */
    public String getFieldValue(String name) {
        return fields.get(name);
    }
}
