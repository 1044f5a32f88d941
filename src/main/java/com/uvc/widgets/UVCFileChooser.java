// The application's file chooser: one per use, opening in the folder last chosen in any of them; its
// action listeners hear "ApproveSelection" when the user picks files. A save can ask before
// overwriting a file.
package com.uvc.widgets;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

public class UVCFileChooser extends JFileChooser {

    private static File lastDirectory;

    private boolean confirmOverwrite;

    private UVCFileChooser(boolean open) {
        super(lastDirectory);
        setDialogType(open ? OPEN_DIALOG : SAVE_DIALOG);
    }

    /** A chooser for opening (open) or saving files, starting in the folder last chosen. */
    public static UVCFileChooser getInstance(Component parent, boolean open) {
        UVCFileChooser chooser = new UVCFileChooser(open);
        chooser.setLocale(parent != null ? parent.getLocale() : chooser.getLocale());
        return chooser;
    }

    /** A listener that puts the chosen file's path into the text field. */
    public static ActionListener getTextFieldBrowseListener(JTextComponent field) {
        return (ActionEvent event) -> {
            if (APPROVE_SELECTION.equals(event.getActionCommand())) {
                File file = ((JFileChooser) event.getSource()).getSelectedFile();
                if (file != null) {
                    field.setText(file.getAbsolutePath());
                }
            }
        };
    }

    /** Shows the chooser for opening files over the parent; the result also goes to the action listeners. */
    public int showUVCOpenDialog(Component parent) {
        return showOpenDialog(parent);
    }

    /** Shows the chooser for saving over the parent; with confirmOverwrite, choosing an existing file asks first. */
    public int showUVCSaveDialog(Component parent, boolean confirmOverwrite) {
        this.confirmOverwrite = confirmOverwrite;
        return showSaveDialog(parent);
    }

    @Override
    public void approveSelection() {
        File file = getSelectedFile();
        if (confirmOverwrite && getDialogType() == SAVE_DIALOG && file != null && file.exists()
                && JOptionPane.showConfirmDialog(this, file.getName() + " exists. Replace it?", getDialogTitle(),
                        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        File directory = getCurrentDirectory();
        if (directory != null) {
            lastDirectory = directory;
        }
        super.approveSelection();
    }
}
