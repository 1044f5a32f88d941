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

    private java.awt.Window ownerWindow;
    private javax.swing.JRootPane ownerRootPane;
    private boolean formattingEnabled;
    private final java.util.List<javax.swing.JComponent> formatControls = new java.util.ArrayList<>();

    /** The window (and its root pane) the pane's dialogs (insert link, insert picture) belong to. */
    public void setOwner(java.awt.Window owner, javax.swing.JRootPane rootPane) {
        this.ownerWindow = owner;
        this.ownerRootPane = rootPane;
    }

    /** With formatting the pane edits HTML (bold, fonts, links, pictures); without it plain text. */
    public void setFormattingEnabled(boolean enabled) {
        if (enabled != formattingEnabled) {
            String text = enabled ? com.uvc.gui.html.HtmlUtils.escape(getPlainContent()).replace("\n", "<br>") : getPlainContent();
            formattingEnabled = enabled;
            if (enabled) {
                setHtmlText(text);
            } else {
                setContentType("text/plain");
                setText(text);
            }
            if (trackedDocument != null) {
                attachDocument(getDocument());
            }
        }
        for (javax.swing.JComponent control : formatControls) {
            control.setEnabled(enabled);
        }
    }

    public boolean isFormattingEnabled() {
        return formattingEnabled;
    }

    private String getPlainContent() {
        try {
            return getDocument().getText(0, getDocument().getLength());
        } catch (javax.swing.text.BadLocationException e) {
            return "";
        }
    }

    /**
     * The text as the user left it: the HTML when formatting is on, else the plain text. Longer
     * than maxLength characters (0: no limit), the plain text is given, cut at maxLength.
     */
    public String getContent(int maxLength) {
        String content = formattingEnabled ? getText() : getPlainContent();
        if (maxLength > 0 && content.length() > maxLength) {
            String plain = getPlainContent();
            content = plain.length() > maxLength ? plain.substring(0, maxLength) : plain;
        }
        return content;
    }

    /**
     * Shows text: as HTML when contentType says so (or, with a null contentType and the options'
     * detectHtml, when it starts with a tag), else as plain text (as HTML lines when formatting).
     */
    public void setContent(String text, String contentType, com.uvc.ui.editor.ContentOptions options) {
        if (options == null) {
            options = new com.uvc.ui.editor.ContentOptions();
        }
        if (text == null) {
            text = "";
        }
        boolean html = contentType != null ? contentType.toLowerCase().contains("html")
                : options.detectHtml && text.trim().startsWith("<") && text.toLowerCase().contains("</");
        if (html) {
            formattingEnabled = true;
            for (javax.swing.JComponent control : formatControls) {
                control.setEnabled(true);
            }
            setHtmlText(text);
        } else if (formattingEnabled && options.plainAsHtml) {
            convertLineBreaks(text);
        } else {
            setText(text);
        }
        setCaretPosition(options.caretAtStart ? 0 : getDocument().getLength());
    }

    /**
     * The formatting buttons for a toolbar: bold, italic, underline, text colour, alignment and
     * (withFont) a font size box. large: the larger buttons.
     */
    public java.util.List<javax.swing.JComponent> getToolbarComponents(boolean large, boolean withFont) {
        java.util.List<javax.swing.JComponent> list = new java.util.ArrayList<>();
        list.add(formatButton(new javax.swing.text.StyledEditorKit.BoldAction(), "B", java.awt.Font.BOLD, large));
        list.add(formatButton(new javax.swing.text.StyledEditorKit.ItalicAction(), "I", java.awt.Font.ITALIC, large));
        list.add(formatButton(new javax.swing.text.StyledEditorKit.UnderlineAction(), "U", java.awt.Font.PLAIN, large));
        javax.swing.JButton color = new javax.swing.JButton("A");
        color.setForeground(java.awt.Color.red);
        color.setFocusable(false);
        color.addActionListener(e -> {
            java.awt.Color chosen = javax.swing.JColorChooser.showDialog(ownerWindow != null ? ownerWindow : this,
                    com.uvc.utils.LocaleUtils.getString("Color"), java.awt.Color.black);
            if (chosen != null) {
                new javax.swing.text.StyledEditorKit.ForegroundAction("color", chosen).actionPerformed(
                        new java.awt.event.ActionEvent(this, java.awt.event.ActionEvent.ACTION_PERFORMED, ""));
                requestFocusInWindow();
            }
        });
        list.add(color);
        list.add(alignButton("\u2190", javax.swing.text.StyleConstants.ALIGN_LEFT));
        list.add(alignButton("\u2194", javax.swing.text.StyleConstants.ALIGN_CENTER));
        list.add(alignButton("\u2192", javax.swing.text.StyleConstants.ALIGN_RIGHT));
        if (withFont) {
            javax.swing.JComboBox<Integer> size = new javax.swing.JComboBox<>(new Integer[] {8, 10, 12, 14, 18, 24, 36});
            size.setSelectedItem(12);
            size.setMaximumSize(size.getPreferredSize());
            size.setFocusable(false);
            size.addActionListener(e -> {
                new javax.swing.text.StyledEditorKit.FontSizeAction("size", (Integer) size.getSelectedItem()).actionPerformed(
                        new java.awt.event.ActionEvent(this, java.awt.event.ActionEvent.ACTION_PERFORMED, ""));
                requestFocusInWindow();
            });
            list.add(size);
        }
        for (javax.swing.JComponent control : list) {
            control.setEnabled(formattingEnabled);
            formatControls.add(control);
        }
        return list;
    }

    /** The insert buttons for a toolbar: a link and (withPicture) a picture from a file. */
    public java.util.List<javax.swing.JComponent> getExtraToolbarComponents(boolean large, boolean withPicture) {
        java.util.List<javax.swing.JComponent> list = new java.util.ArrayList<>();
        javax.swing.JButton link = new javax.swing.JButton(com.uvc.utils.LocaleUtils.getString("Link"));
        link.setFocusable(false);
        link.addActionListener(e -> {
            String url = javax.swing.JOptionPane.showInputDialog(ownerWindow != null ? ownerWindow : this,
                    com.uvc.utils.LocaleUtils.getString("Link"), "https://");
            if (url != null && !url.trim().isEmpty()) {
                String label = getSelectedText() != null ? getSelectedText() : url.trim();
                insertHtml("<a href=\"" + com.uvc.gui.html.HtmlUtils.escape(url.trim()) + "\">"
                        + com.uvc.gui.html.HtmlUtils.escape(label) + "</a>");
            }
        });
        list.add(link);
        if (withPicture) {
            javax.swing.JButton picture = new javax.swing.JButton(com.uvc.utils.LocaleUtils.getString("Picture"));
            picture.setFocusable(false);
            picture.addActionListener(e -> {
                javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
                if (chooser.showOpenDialog(ownerWindow != null ? ownerWindow : this) == javax.swing.JFileChooser.APPROVE_OPTION) {
                    insertHtml("<img src=\"" + chooser.getSelectedFile().toURI() + "\">");
                }
            });
            list.add(picture);
        }
        for (javax.swing.JComponent control : list) {
            control.setEnabled(formattingEnabled);
            formatControls.add(control);
        }
        return list;
    }

    private void insertHtml(String html) {
        if (!(getEditorKit() instanceof javax.swing.text.html.HTMLEditorKit)) {
            replaceSelection(html.replaceAll("<[^>]*>", ""));
            return;
        }
        try {
            replaceSelection("");
            ((javax.swing.text.html.HTMLEditorKit) getEditorKit()).insertHTML((javax.swing.text.html.HTMLDocument) getDocument(),
                    getCaretPosition(), html, 0, 0, null);
        } catch (javax.swing.text.BadLocationException | java.io.IOException e) {
            replaceSelection(html.replaceAll("<[^>]*>", ""));
        }
        requestFocusInWindow();
    }

    private javax.swing.JToggleButton formatButton(javax.swing.Action action, String label, int style, boolean large) {
        javax.swing.JToggleButton button = new javax.swing.JToggleButton(label);
        button.setFont(button.getFont().deriveFont(style, large ? 14f : 12f));
        button.setFocusable(false);
        button.addActionListener(e -> {
            action.actionPerformed(new java.awt.event.ActionEvent(this, java.awt.event.ActionEvent.ACTION_PERFORMED, ""));
            requestFocusInWindow();
        });
        return button;
    }

    private javax.swing.JButton alignButton(String label, int alignment) {
        javax.swing.JButton button = new javax.swing.JButton(label);
        button.setFocusable(false);
        button.addActionListener(e -> {
            new javax.swing.text.StyledEditorKit.AlignmentAction("align", alignment).actionPerformed(
                    new java.awt.event.ActionEvent(this, java.awt.event.ActionEvent.ACTION_PERFORMED, ""));
            requestFocusInWindow();
        });
        return button;
    }

    /** The window closes: the pane stops watching its document. */
    public void cleanup() {
        setTracking(false);
        attachDocument(null);
    }
}
