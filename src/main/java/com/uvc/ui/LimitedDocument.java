// A text field's document that takes at most a number of characters (the same document as LengthLimitedDocument).
package com.uvc.ui;

import com.uvc.widgets.LengthLimitedDocument;

public class LimitedDocument extends LengthLimitedDocument {

    public LimitedDocument(int maxLength, boolean upperCase) {
        super(maxLength, upperCase);
    }
}
