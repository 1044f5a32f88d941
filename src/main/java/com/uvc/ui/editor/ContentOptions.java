// How an editor takes text it is given (EditableTextPane.setContent): whether it looks whether the
// text is HTML, whether plain text shows as HTML (its line breaks kept), and where the caret goes.
package com.uvc.ui.editor;

public class ContentOptions {

    /** Text that starts with an HTML tag is shown as HTML. */
    public boolean detectHtml = true;
    /** Plain text in an editor with formatting shows as HTML, a line break a <br>. */
    public boolean plainAsHtml = true;
    /** The caret goes to the start of the text (else to its end). */
    public boolean caretAtStart = true;

    public ContentOptions() {
    }
}
