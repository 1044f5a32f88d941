// The editable text pane of the compose window. It can track changes of its document (the body
// counts as modified once the user typed in it), loads text through a given editor kit, and pastes
// the clipboard through processTransferText, which subclasses may override to clean pasted text.
package com.uvc.gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;

public class EditableTextPane extends PrintableEditor {

    private boolean tracking;
    private boolean modified;
    private Document trackedDocument;
    /** The application the pane works for. */
    protected com.uvc.AppContext appContext;

    private final DocumentListener changeListener = new DocumentListener() {
        public void insertUpdate(DocumentEvent e) {
            changed();
        }

        public void removeUpdate(DocumentEvent e) {
            changed();
        }

        public void changedUpdate(DocumentEvent e) {
        }
    };

    public EditableTextPane() {
    }

    private void changed() {
        if (tracking) {
            modified = true;
        }
    }

    /** Watches the document for changes (instead of the one watched so far). */
    public void attachDocument(Document document) {
        if (trackedDocument != null) {
            trackedDocument.removeDocumentListener(changeListener);
        }
        trackedDocument = document;
        if (document != null) {
            document.addDocumentListener(changeListener);
        }
    }

    /** While tracking, a change of the watched document marks the body modified. */
    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    /** Same as setTracking. */
    public void setChangeTracking(boolean tracking) {
        setTracking(tracking);
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isBodyModified() {
        return modified;
    }

    public int getTextLength() {
        return getDocument().getLength();
    }

    /** Shows the text through the kit (a null content type keeps the kit's own). */
    public void setEditorText(String text, String contentType, EditorKit kit) {
        setEditorKit(kit);
        if (contentType != null) {
            setContentType(contentType);
        }
        setText(text);
        setCaretPosition(0);
    }

    /** Same as setEditorText. */
    public void loadHtml(String text, String contentType, EditorKit kit) {
        setEditorText(text, contentType, kit);
    }

    /** Shows the HTML text (through an HTML kit when the pane has none yet). */
    public void setHtmlText(String html) {
        if (!"text/html".equals(getContentType())) {
            setContentType("text/html");
        }
        setText(html);
    }

    /** Replaces the text, keeping the pane's kit. */
    public void setBodyText(String text) {
        setText(text);
    }

    /**
     * Pastes the clipboard; with plain only its text. The text is passed through processTransferText
     * first (html: the clipboard holds HTML that the pane shows as such).
     */
    public void paste(boolean plain, boolean html) {
        try {
            Transferable contents = getToolkit().getSystemClipboard().getContents(this);
            if (contents == null || !contents.isDataFlavorSupported(DataFlavor.stringFlavor) || (!plain && html)) {
                paste();
                return;
            }
            String text = (String) contents.getTransferData(DataFlavor.stringFlavor);
            replaceSelection(processTransferText(text, DataFlavor.stringFlavor, html));
        } catch (java.awt.datatransfer.UnsupportedFlavorException | java.io.IOException e) {
            paste();
        }
    }

    /** The text as pasted; subclasses clean it. */
    public String processTransferText(String text, DataFlavor flavor, boolean html) {
        return text;
    }

    public void setAppContext(com.uvc.AppContext appContext) {
        this.appContext = appContext;
    }

    /** Sets the space between the pane's border and its text: horizontal on the left and right, vertical above and below. */
    public void setMargins(int horizontal, int vertical) {
        setMargin(new java.awt.Insets(vertical, horizontal, vertical, horizontal));
    }

    /** The offset where the body's text starts: the start of the BODY element in HTML, else 0. */
    public int getBodyStart() {
        Element body = findBody(getDocument().getDefaultRootElement());
        return body == null ? 0 : body.getStartOffset();
    }

    private static Element findBody(Element element) {
        if (element.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.BODY) {
            return element;
        }
        for (int i = 0; i < element.getElementCount(); i++) {
            Element body = findBody(element.getElement(i));
            if (body != null) {
                return body;
            }
        }
        return null;
    }

    /** Shows the plain text as HTML, each line break becoming a <br>. */
    public void convertLineBreaks(String text) {
        setHtmlText(com.uvc.gui.html.HtmlUtils.escape(text).replace("\r\n", "\n").replace("\n", "<br>"));
    }

    /** The window closes: the pane stops watching its document. */
    public void cleanup() {
        setTracking(false);
        attachDocument(null);
    }
}
