// A style sheet that extends a base sheet: the base's rules apply, rules added here come on top.
package com.uvc.ui.html;

import javax.swing.text.html.StyleSheet;

public class ExtendedStyleSheet extends StyleSheet {

    /** base may be null: then the sheet starts empty. */
    public ExtendedStyleSheet(StyleSheet base) {
        if (base != null) {
            addStyleSheet(base);
        }
    }
}
