// The editor kit that mail bodies are shown and printed with: HTML.
package app.messenger.ui;

import javax.swing.text.html.HTMLEditorKit;

public class MessageEditorKit extends HTMLEditorKit {

    public MessageEditorKit() {
    }
}
