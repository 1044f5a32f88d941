/*
 * Shows a block of text in a 700x550 scrolling area, either read-only with a Close button or
 * editable with OK and Cancel.
 */
package app.messenger.ui;

import com.uvc.ui.PlainTextArea;
import com.uvc.ui.dialogs.DialogButtons;
import com.uvc.ui.dialogs.StandardDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextViewDialog extends StandardDialog {

    /**
     * Package-visible, so code in this package can read the edited text after the dialog closes.
     */
    JTextArea textArea;
    private JScrollPane scrollPane;

    public TextViewDialog(Frame owner, boolean modal, String contentTitle, String contentText, boolean editable){

        super(owner, modal, null, contentTitle, null, editable ? DialogButtons.OK_CANCEL : DialogButtons.CLOSE);

        buildLayout();

        textArea.setText(contentText);
        // Moves the caret to the start so a long text opens scrolled to the top rather than
        // following the caret to the end.
        textArea.setCaretPosition(0);
        textArea.setEditable(editable);
    }

    private void buildLayout() {

        scrollPane = new JScrollPane();
        textArea = new PlainTextArea();

        scrollPane.setPreferredSize(new Dimension(700, 550));
        scrollPane.setViewportView(textArea);

        getContentPane().add(scrollPane, BorderLayout.CENTER);
    }
}
