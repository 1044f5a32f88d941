// Heading of a section of a dialog or wizard page: bold caption followed by a rule.
package com.uvc.ui;

public class SectionLabel extends SectionHeader {

    public void setCaption(String caption) {
        setTitle(caption);
    }
}
