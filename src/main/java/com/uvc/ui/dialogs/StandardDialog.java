// A dialog with an optional banner (icon and text) at the top and a row of standard buttons at its foot;
// subclasses put their content in the center of the content pane.
package com.uvc.ui.dialogs;

import com.uvc.gui.BaseDialog;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class StandardDialog extends BaseDialog {

    /**
     * bannerIcon and bannerText (either may be null) make the banner at the top; without both there is none.
     * buttons: the row at the foot.
     */
    public StandardDialog(Frame owner, boolean modal, Icon bannerIcon, String title, String bannerText,
            DialogButtons buttons) {
        super(owner, modal);
        setTitle(title);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
        if (bannerIcon != null || bannerText != null) {
            JLabel banner = new JLabel(bannerText, bannerIcon, JLabel.LEADING);
            banner.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
            getContentPane().add(banner, BorderLayout.NORTH);
        }
        getContentPane().add(createButtons(buttons), BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                onDialogShown();
            }
        });
    }

    private JPanel createButtons(DialogButtons buttons) {
        if (buttons == DialogButtons.OK_CANCEL) {
            return new ButtonPanel(this, false);
        }
        JPanel row = new JPanel(new FlowLayout(FlowLayout.TRAILING, 5, 0));
        row.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        JButton close = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Close"));
        close.addActionListener(e -> closeDialog());
        row.add(close);
        getRootPane().setDefaultButton(close);
        return row;
    }

    /** Called once when the window first shows; subclasses move the focus here. */
    protected void onDialogShown() {
    }
}
