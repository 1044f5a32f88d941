package com.uvc.ui.dialogs;

import com.uvc.gui.BaseDialog;
import com.uvc.utils.LocaleUtils;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

/** The OK / Cancel row at the foot of a dialog: OK runs the dialog's confirm(), Cancel closes it. */
public class ButtonPanel extends JPanel {

    /** okOnly: show the OK button alone. */
    public ButtonPanel(BaseDialog dialog, boolean okOnly) {
        super(new FlowLayout(FlowLayout.TRAILING, 5, 0));
        setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        JButton ok = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "OK"));
        ok.addActionListener(e -> dialog.confirm());
        add(ok);
        dialog.getRootPane().setDefaultButton(ok);
        if (!okOnly) {
            JButton cancel = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Cancel"));
            cancel.addActionListener(e -> {
                dialog.setConfirmed(false);
                dialog.closeDialog();
            });
            add(cancel);
        }
    }
}
