// Answers a file request (message command 98) from another user: asks the user whether to send a
// file, lets them choose files starting in the download directory and sends them to the requester
// through the contact list's chat-line file sending.
package model.handlers;

import app.contacts.AccessService;
import app.contacts.ContactNode;
import com.uvc.AppContext;
import com.uvc.services.MessengerMessageInterface;
import com.uvc.ui.DialogUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.widgets.UVCFileChooser;
import common.UserPreferences;
import java.awt.Frame;
import java.io.File;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class FileRequestHandler {

    private final AppContext appContext;
    private final UserPreferences userSettings;
    private final String downloadDirectory;

    public FileRequestHandler(AppContext appContext, UserPreferences userSettings, String downloadDirectory) {
        this.appContext = appContext;
        this.userSettings = userSettings;
        this.downloadDirectory = downloadDirectory;
    }

    /** Asks on the event thread; the message text (what is asked for) is shown in the question. */
    public void handleRequest(MessengerMessageInterface message, String messageText) {
        if (!(appContext.getMessengerModule() instanceof AccessService)) {
            return;
        }
        AccessService contacts = (AccessService) appContext.getMessengerModule();
        SwingUtilities.invokeLater(() -> {
            ContactNode requester = contacts.findOrCreateContact(message.getSrcUserIDCode(), message.getHandle(),
                    null, contacts.getServerConnection());
            if (requester == null || requester.getUserId() == 0) {
                return;
            }
            Frame frame = contacts.getFrame();
            String title = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Send_a_File_or_Photo...");
            String text = requester.computeHandleText();
            if (messageText != null && messageText.trim().length() > 0) {
                text += ":\n" + messageText.trim();
            }
            if (DialogUtils.showConfirmDialog(frame, text + "\n\n" + title, title,
                    JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return;
            }
            UVCFileChooser chooser = UVCFileChooser.getInstance(frame, true);
            String directory = downloadDirectory != null ? downloadDirectory : userSettings.getDownloadDirectory();
            if (directory != null) {
                chooser.setCurrentDirectory(new File(directory));
            }
            chooser.setMultiSelectionEnabled(true);
            if (chooser.showUVCOpenDialog(frame) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFiles().length > 0) {
                contacts.sendFilesToContact(requester, chooser.getSelectedFiles());
            }
        });
    }
}
