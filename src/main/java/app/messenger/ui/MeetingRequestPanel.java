// A meeting request shown inside a message body: what, where, when and the notes of the iCalendar
// request (an attached .ics file, or the request message's own text), placed at the end of the editor.
package app.messenger.ui;

import calendar.ics.ParsedMessage;

import com.uvc.AppContext;
import com.uvc.gui.PrintableEditor;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

class MeetingRequestPanel extends JPanel {

    private final PrintableEditor editor;
    private final AppContext session;
    private final MailboxController controller;

    MeetingRequestPanel(PrintableEditor editor, AppContext session, MailboxController controller) {
        super(new GridBagLayout());
        this.editor = editor;
        this.session = session;
        this.controller = controller;
        setOpaque(false);
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.lightGray),
                BorderFactory.createEmptyBorder(6, 8, 6, 8)));
    }

    /** Shows the request of the message's own text (its iCalendar content, if it has one). */
    void showRequest(MessageData message) {
        String text = message.getMessageString(0);
        show(text != null && text.contains("BEGIN:VCALENDAR") ? parse(text) : null, message);
    }

    /** Shows the request of an iCalendar file attached to the message. */
    void loadFromFile(MessageData message, File file) {
        ParsedMessage request = null;
        try {
            request = parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            UVCLogger.log(e, null, false);
        }
        show(request, message);
    }

    private static ParsedMessage parse(String text) {
        ParsedMessage request = new ParsedMessage();
        request.parse(text);
        return request;
    }

    private void show(ParsedMessage request, MessageData message) {
        removeAll();
        int row = 0;
        String subject = request != null && request.subject != null ? request.subject : message.getSubject();
        row = addRow(row, "Subject:", subject);
        if (request != null) {
            row = addRow(row, "Location:", request.body);
            row = addRow(row, "When:", when(request));
            row = addRow(row, "Notes:", request.notes);
        }
        try {
            Document document = editor.getDocument();
            SimpleAttributeSet attributes = new SimpleAttributeSet();
            StyleConstants.setComponent(attributes, this);
            document.insertString(document.getLength(), " ", attributes);
        } catch (Exception e) {
            UVCLogger.log(e, null, false);
        }
    }

    private static String when(ParsedMessage request) {
        if (request.startString == null) {
            return null;
        }
        return request.endString == null ? request.startString : request.startString + " - " + request.endString;
    }

    private int addRow(int row, String labelKey, String value) {
        if (value == null || value.trim().isEmpty()) {
            return row;
        }
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(1, 0, 1, 8);
        JLabel label = new JLabel(LocaleUtils.getString("Resources/Messenger/LocaleInfo", labelKey));
        label.setForeground(Color.gray);
        add(label, c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(new JLabel(value), c);
        return row + 1;
    }
}
