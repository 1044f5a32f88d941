/*
 * Shows an approval dialog for one of four incoming requests: a user asking to be added, a
 * broadcast, a file transfer, or a request to receive my broadcast. It passes the user's Approve
 * or Decline answer on to an AccessService. Each constructor sets `mode`, stores only the fields
 * that mode uses, builds an HTML message into `messageLabel` and then calls `initBanner`, which
 * wires the buttons to `actionPerformed`. `actionPerformed` dispatches to `approveRequest` or
 * `declineRequest`, which choose the AccessService call by `mode` and then `close`. `close`
 * notifies the optional `closeListener` before the base dialog closes.
 */
package app.contacts;

import app.messenger.broadcast.LabeledValue;
import app.model.ContactRecord;
import app.contacts2.ImClientBase;
import com.uvc.gui.BaseDialog;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.dialogs.BannerPanel;
import com.uvc.gui.event.DialogCloseListener;
import com.uvc.html.HtmlText;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;
import resources.BundleLoader;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public final class ContactRequestDialog
        extends BaseDialog
        implements ActionListener {

    /**
     * The client object handed back to AccessService in add-user and file modes; the broadcast
     * constructors leave it null.
     */
    private ImClientBase request;
    private final AccessService approvalListener;
    /**
     * In add-user mode this is the caller's value; in broadcast mode it is the broadcast's user
     * id. It is returned by `getLevel` and passed to `setContactStatus` and
     * `setContactPermissions`.
     */
    private int level;
    /**
     * Holds the constructor's `initialText` argument, not `uvAddress`, and is only sent back on
     * approval in add-user mode.
     */
    private String handle;
    private String name;
    private ContactNode broadcast;
    private boolean broadcastFlag;
    private ContactRecord fileTransfer;
    private LabeledValue broadcastRequest;
    /**
     * The initializer is only a default, since every constructor assigns its own mode. Approve and
     * Decline branch on this value.
     */
    private int mode = ADD_USER_MODE;
    /**
     * Optional; while null, closing just closes the dialog.
     */
    private DialogCloseListener closeListener;
// dialog modes
    public static final int ADD_USER_MODE = 0;
    public static final int BROADCAST_MODE = 1;
    public static final int CONTACT_MODE = 2;
    public static final int FILE_MODE = 3;
    public static final int RECEIVE_BROADCAST_MODE = 4;
    public static final int MAX_LENGTH = 100;

    /**
     * Instance field initializers run before any constructor body, so this bundle is ready when
     * `initComponents` reads titles and labels from it.
     */
    private final ResourceBundle strings = BundleLoader.getBundle("Resources/Messenger/LocaleInfo");
    private JPanel centerPanel;
    private JButton approveButton;
    private JButton closeButton;
    private JButton declineButton;
    private JPanel contentPanel;
    private JPanel buttonPanel;
    private JLabel messageLabel;

    /**
     * For the add-user request, `uvAddress` and `name` may each be null, which drops their lines
     * from the message. Both values are HTML-escaped before they are inserted.
     */
    public ContactRequestDialog(Frame frame, boolean modal, AccessService approvalListener, ImClientBase request, String uvAddress, String name, int level, String initialText) {
        super(frame, modal);
        // This must come first: it creates `messageLabel` and the buttons that the code below and
        // `initBanner` use.
        initComponents();
        mode = ADD_USER_MODE;
        this.approvalListener = approvalListener;
        this.request = request;
        this.level = level;
        this.handle = initialText;
        this.name = name;

        StringBuilder text = new StringBuilder("<html>");  // NOI18N
        // For right-to-left locales the paragraph is right-aligned, so the text lines up with the
        // mirrored layout.
        if (LocaleUtils.getOrientation().isLeftToRight()) {
            text.append("<p>"); //NOI18N
        } else {
            text.append("<p align=\"right\">"); //NOI18N
        }

        text.append(strings.getString("RequestAddUserApproval")).append("<br>");  // NOI18N

        if (uvAddress != null) {
            text.append("<br><b>Handle: </b>").append(HtmlText.escape(uvAddress));  // NOI18N
        }

        // When `name` is null, its line and the blank line after it are omitted. For example, with
        // only a handle "bob" the HTML ends "...<b>Handle: </b>bob" followed directly by the
        // second approval string.
        text.append(name != null ? "<br><b>Name: </b>" + HtmlText.escape(name) + "<br><br>" : "")  // NOI18N
                .append(strings.getString("RequestAddUserApproval2")).append("</p></html>");  // NOI18N

        messageLabel.setText(text.toString());
        messageLabel.setIcon(new ImageIcon(getClass().getResource("/Icons/MessengerIn.png")));  // NOI18N
        initBanner();
    }

    /**
     * `fileTransfer` is dereferenced for its title, file name and size, so it must not be null.
     */
    public ContactRequestDialog(Frame frame, boolean modal, AccessService approvalListener, ImClientBase request, ContactRecord fileTransfer) {
        super(frame, modal);
        initComponents();
        mode = FILE_MODE;
        this.approvalListener = approvalListener;
        this.request = request;
        this.fileTransfer = fileTransfer;
        // The Close button is hidden in this mode, so the dialog offers only Approve and Decline,
        // and both of them send an answer before closing.
        closeButton.setVisible(false);

        StringBuilder text = new StringBuilder("<html>");  // NOI18N
        if (LocaleUtils.getOrientation().isLeftToRight()) {
            text.append("<p>"); //NOI18N
        } else {
            text.append("<p align=\"right\">"); //NOI18N
        }
        // The result reads as: bold sender title, the "requesting to send" text, then Filename and
        // Size lines. Title and file name are escaped; the size comes from
        // `StringUtils.formatSize`.
        text.append("<b>").append(HtmlText.escape(fileTransfer.getTitle())).append("</b> ");
        text.append(strings.getString("is_requesting_to_send_you_a_file.")).append("<br><br><b>");
        text.append(strings.getString("Filename")).append(":</b> ").append(HtmlText.escape(fileTransfer.getFileName()));
        text.append("<br><b>").append(strings.getString("Size:")).append("</b> ");
        text.append(StringUtils.formatSize(fileTransfer.getSize(), false)).append("<br></p></html>");

        messageLabel.setText(text.toString());
        messageLabel.setIcon(new ImageIcon(getClass().getResource("/Icons/FileStoreIn.png")));  // NOI18N
        initBanner();
    }

    /**
     * `broadcast` is read immediately for its user id and handle text, so it must not be null.
     */
    ContactRequestDialog(Frame frame, boolean modal, AccessService approvalListener, ContactNode broadcast, boolean broadcastFlag) {
        super(frame, modal);
        initComponents();
        mode = BROADCAST_MODE;
        this.approvalListener = approvalListener;
        this.broadcast = broadcast;
        this.broadcastFlag = broadcastFlag;
        level = broadcast.getUserId();

        // Decline is hidden, leaving Approve and Close; `declineRequest` would not call
        // AccessService in this mode anyway.
        declineButton.setVisible(false);
        StringBuilder text = new StringBuilder("<html>");  // NOI18N
        if (LocaleUtils.getOrientation().isLeftToRight()) {
            text.append("<p>"); //NOI18N
        } else {
            text.append("<p align=\"right\">"); //NOI18N
        }
        text.append("<b>").append(HtmlText.escape(broadcast.computeHandleText())).append("</b> ").append(strings.getString("RequestBroadcastApproval")).append("</p></html>");  // NOI18N

        messageLabel.setText(text.toString());
        messageLabel.setIcon(new ImageIcon(getClass().getResource("/Icons/Radar.gif")));  // NOI18N
        initBanner();
    }

    /**
     * This constructor takes `name` before the listener, unlike the others.
     */
    ContactRequestDialog(Frame frame, boolean modal, String name, AccessService approvalListener, LabeledValue broadcastRequest) {
        super(frame, modal);
        initComponents();
        mode = RECEIVE_BROADCAST_MODE;
        this.approvalListener = approvalListener;
        this.broadcastRequest = broadcastRequest;
        this.name = name;
        declineButton.setVisible(false);

        // `String.valueOf` turns a null name into the text "null" instead of throwing. This
        // message has no paragraph wrapper or icon, unlike the other modes.
        messageLabel.setText("<html>" + HtmlText.escape(String.valueOf(name)) + ' '  // NOI18N
                + HtmlText.escape(strings.getString("is_requesting_to_receive_my_broadcast._I_want_to_...")) + "</html>");  // NOI18N
        initBanner();
    }

    public void setCloseListener(DialogCloseListener listener) {
        this.closeListener = listener;
    }

    /**
     * `contentPanel` uses BorderLayout, so adding without a constraint places the panel in its
     * CENTER region, below the message label. `pack` then resizes the dialog to fit.
     */
    public void setCenterPanel(JPanel p) {
        centerPanel = p;
        contentPanel.add(centerPanel);
        pack();
    }

    public JPanel getCenterPanel() {
        return centerPanel;
    }

    public int getLevel() {
        return level;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Must run after `initComponents`, because it uses the buttons created there. Each constructor
     * calls it exactly once, so each button gets a single listener.
     */
    private void initBanner() {
        BannerPanel banner = new BannerPanel(null, strings.getString("RequestApprovalBanner"), null);  // NOI18N
        getContentPane().add(banner, BorderLayout.NORTH);
        banner.setCompact(true);

        // Set strings
        closeButton.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Close"));  // NOI18N
        // These command strings are exactly what `actionPerformed` compares against; changing one
        // requires changing the matching branch.
        closeButton.setActionCommand("CloseAction");  // NOI18N
        closeButton.addActionListener(this);
        approveButton.setActionCommand("ApproveButtonAction");  // NOI18N
        declineButton.setActionCommand("DeclineButtonAction");  // NOI18N
        approveButton.addActionListener(this);
        declineButton.addActionListener(this);
        PopupMenuUtils.install(this, true, true);
    }

    /**
     * Builds the shared layout: a right-aligned button row in SOUTH and a padded content panel in
     * CENTER, with the message label at its top.
     */
    private void initComponents() {
        buttonPanel = new JPanel();
        approveButton = new JButton();
        declineButton = new JButton();
        closeButton = new JButton();
        contentPanel = new JPanel();
        messageLabel = new JLabel();

        setTitle(strings.getString("RequestApprovalDialog.title"));  // NOI18N

        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        approveButton.setText(strings.getString("Approve"));  // NOI18N
        buttonPanel.add(approveButton);

        declineButton.setText(strings.getString("Decline"));  // NOI18N
        buttonPanel.add(declineButton);

        buttonPanel.add(closeButton);

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        contentPanel.setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));
        contentPanel.setLayout(new BorderLayout());

        // This is only placeholder text; every constructor replaces it with its own message.
        messageLabel.setText(strings.getString("RequestAddUserApproval"));  // NOI18N
        messageLabel.setIconTextGap(20);
        // Keeps the top of a multi-line message level with the top of the icon.
        messageLabel.setVerticalTextPosition(SwingConstants.TOP);
        contentPanel.add(messageLabel, BorderLayout.NORTH);

        getContentPane().add(contentPanel, BorderLayout.CENTER);
    }

    /**
     * The listener hears about every close path (Close, Approve and Decline) before the base
     * dialog closes, and always receives 0 as the second argument.
     */
    @Override
    public void close() {
        if (closeListener != null) {
            closeListener.dialogClosed(this, 0);
        }
        super.close();
    }

    /**
     * Any command other than the three set in `initBanner` is ignored.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        String ac = evt.getActionCommand();
        if (ac == "CloseAction") {// NOI18N
            close();
        } else if (ac == "ApproveButtonAction") {// NOI18N
            approveRequest(evt);
        } else if (ac == "DeclineButtonAction") {// NOI18N
            declineRequest(evt);
        }
    }

    /**
     * Only add-user and file modes send a refusal; the broadcast modes hide Decline, so they just
     * close.
     */
    private void declineRequest(ActionEvent evt) {
        if (mode == ADD_USER_MODE) {
            approvalListener.setContactStatus(request, level, name);
        } else if (mode == FILE_MODE) {
            // This differs from the file-mode approval only in the code, 24 here against 23.
            approvalListener.updateContact(request, 24, fileTransfer);
        }
        close();
    }

    /**
     * The final else branch handles every mode not named above; among the constructors here, only
     * add-user mode reaches it.
     */
    private void approveRequest(ActionEvent evt) {
        if (mode == BROADCAST_MODE) {
            approvalListener.onContactWindowClosed(broadcast, this);
        } else if (mode == RECEIVE_BROADCAST_MODE) {
            approvalListener.addTransfer(broadcastRequest);
        } else if (mode == FILE_MODE) {
            approvalListener.updateContact(request, 23, fileTransfer);
        } else {
            approvalListener.setContactPermissions(request, level, name, handle, this);
        }
        close();
    }
}
