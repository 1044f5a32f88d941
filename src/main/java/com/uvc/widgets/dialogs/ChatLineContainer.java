// What a find dialog searches in: a text editor with its document, whose found text it selects.
package com.uvc.widgets.dialogs;

import javax.swing.JEditorPane;
import javax.swing.text.Document;

public interface ChatLineContainer {

    /** Selects start..end; backwards puts the caret at start (a search upwards). */
    void selectRange(int start, int end, boolean backwards);

    JEditorPane getEditor();

    Document getDocument();
}
