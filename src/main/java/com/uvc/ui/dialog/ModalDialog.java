// A dialog that shows one detail panel with a row of buttons (OK/Cancel or Close) at its foot;
// isAccepted() tells afterwards whether the user closed it with OK.
package com.uvc.ui.dialog;

import com.uvc.gui.BaseDialog;
import com.uvc.module.AbstractDetailPanel;
import com.uvc.ui.buttons.DialogButtonPanel;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class ModalDialog extends BaseDialog {

    private final AbstractDetailPanel content;

    /** icon (may be null) is the window's icon; buttons is the row at the foot. */
    public ModalDialog(Frame owner, boolean modal, AbstractDetailPanel content, String title, Image icon,
            DialogType buttons) {
        super(owner, modal);
        this.content = content;
        build(title, icon, buttons);
    }

    public ModalDialog(Dialog owner, boolean modal, AbstractDetailPanel content, String title, Image icon,
            DialogType buttons) {
        super(owner, modal);
        this.content = content;
        build(title, icon, buttons);
    }

    private void build(String title, Image icon, DialogType buttons) {
        setTitle(title);
        if (icon != null) {
            setIconImage(icon);
        }
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeDialog();
            }
        });
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(content, BorderLayout.CENTER);
        if (buttons == DialogType.CLOSE_ONLY) {
            JPanel row = new JPanel(new FlowLayout(FlowLayout.TRAILING, 10, 10));
            JButton close = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Close"));
            close.addActionListener(e -> closeDialog());
            row.add(close);
            getRootPane().setDefaultButton(close);
            getContentPane().add(row, BorderLayout.SOUTH);
        } else {
            getContentPane().add(new DialogButtonPanel(this, false), BorderLayout.SOUTH);
        }
    }

    @Override
    protected void onShown() {
        content.componentShown();
    }

    /** OK: the panel applies its input first; the dialog stays open when it refuses. */
    @Override
    public boolean confirm() {
        if (!content.doOk(true)) {
            return false;
        }
        return super.confirm();
    }

    /** Closes the dialog when the panel lets it (as a cancel unless OK was chosen). */
    @Override
    public void closeDialog() {
        if (content.componentClosing(!isConfirmed())) {
            super.closeDialog();
        } else {
            setConfirmed(false);
        }
    }

    /** Whether the dialog was closed with OK. */
    public boolean isAccepted() {
        return isConfirmed();
    }

    /** Standalone: the dialog opens at once on its own, centred on the screen rather than over a window. */
    public void setStandalone(boolean standalone) {
        if (standalone) {
            setLocationRelativeTo(null);
            setVisible(true);
        }
    }
}
