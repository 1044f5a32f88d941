// What a file or folder chooser does with the user's choice: the listener a chooser calls, and
// listeners for common cases (put the chosen path into a text field).
package com.uvc.ui;

import java.io.File;

import javax.swing.text.JTextComponent;

public final class BrowseListeners {

    /** Told the file or folder the user chose. */
    public interface BrowseListener {
        void selected(File file);
    }

    private BrowseListeners() {
    }

    /** Puts the chosen path into field. */
    public static BrowseListener getTextFieldBrowseListener(JTextComponent field) {
        return file -> field.setText(file.getAbsolutePath());
    }
}
