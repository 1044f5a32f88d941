// Checks that a text is an e-mail address: a local part, '@', and a domain of at least two labels.
package com.uvc.validation;

import java.util.regex.Pattern;

public final class EmailValidator {

    private static final EmailValidator INSTANCE = new EmailValidator();

    private static final Pattern ADDRESS = Pattern.compile(
            "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
            + "@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");

    private EmailValidator() {
    }

    public static EmailValidator getInstance() {
        return INSTANCE;
    }

    public boolean isValid(String address) {
        return address != null && ADDRESS.matcher(address).matches();
    }
}
