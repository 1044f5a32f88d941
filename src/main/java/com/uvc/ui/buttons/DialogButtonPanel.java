// The OK / Cancel row at the foot of a dialog: OK confirms the dialog, Cancel closes it.
package com.uvc.ui.buttons;

import com.uvc.gui.BaseDialog;
import com.uvc.utils.LocaleUtils;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

public class DialogButtonPanel extends JPanel {

    /** okOnly: only the OK button. */
    public DialogButtonPanel(BaseDialog dialog, boolean okOnly) {
        super(new FlowLayout(FlowLayout.TRAILING, 10, 10));
        JButton ok = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "OK"));
        ok.addActionListener(e -> dialog.confirm());
        add(ok);
        dialog.getRootPane().setDefaultButton(ok);
        if (!okOnly) {
            JButton cancel = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Cancel"));
            cancel.addActionListener(e -> dialog.closeDialog());
            add(cancel);
        }
    }
}
