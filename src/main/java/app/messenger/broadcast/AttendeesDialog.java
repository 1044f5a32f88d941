/*
 * Shows a dialog listing the given attendee entries in a scrolling list, with a single Close
 * button at the bottom that closes it. The constructor builds the layout first, because the button
 * and list fields are only created there and can be given their text, action and data only
 * afterwards.
 */
package app.messenger.broadcast;

import com.uvc.ui.PopupMenuUtils;
import com.uvc.gui.BaseDialog;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import resources.BundleLoader;

public class AttendeesDialog extends BaseDialog implements ActionListener {

    private final ResourceBundle messages = BundleLoader.load("Resources/Messenger/LocaleInfo");
    private JButton closeButton;
    private JList attendeeList;
    private JPanel buttonPanel;
    private JPanel listPanel;
    private JScrollPane listScroll;

    public AttendeesDialog(Frame frame, boolean modal, Object[] data) {
        super(frame, modal);
        buildLayout();
        // The button label comes from the main package bundle, while the title uses the messenger
        // bundle held in the messages field.
        closeButton.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Close"));
        // actionPerformed checks for this command string before closing, so the two strings must
        // stay identical.
        closeButton.setActionCommand("CloseAction");
        closeButton.addActionListener(this);
        // Each element of data is rendered by the list's default renderer, normally as its
        // toString text.
        attendeeList.setListData(data);
        PopupMenuUtils.install(this, true, true);
    }

    private void buildLayout() {

        buttonPanel = new JPanel();
        closeButton = new JButton();
        listPanel = new JPanel();
        listScroll = new JScrollPane();
        attendeeList = new JList();

        setTitle(messages.getString("Attendees"));
        // button panel
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        buttonPanel.add(closeButton);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // list panel
        listPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        listPanel.setLayout(new BorderLayout());
        // list scroll
        listScroll.setViewportView(attendeeList);
        listPanel.add(listScroll, BorderLayout.CENTER);
        getContentPane().add(listPanel, BorderLayout.CENTER);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if(actionEvent.getActionCommand() == "CloseAction") {
            closeDialog();
        }
    }
}
