/*
 * Lets the user insert mail-merge placeholders into an editor. The list shows
 * BundleLoader.mergeFieldLabels, and inserting takes the name at the same index in
 * BundleLoader.mergeFieldNames, so the two arrays must stay aligned. Both the Add button and a
 * double-click on the list, forwarded by MergeFieldMouseListener, call insertSelectedField, which
 * replaces the editor's selection. The dialog is non-modal and makes itself visible at the end of
 * its constructor, so the editor stays usable while it is open.
 */
package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.gui.PrintableEditor;
import com.uvc.ui.TitleHeader;
import com.uvc.ui.dialogs.DialogButtons;
import com.uvc.ui.dialogs.StandardDialog;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import resources.BundleLoader;

public final class MailMergeDialog extends StandardDialog implements ActionListener{

    private final Frame owner;
    private final AppContext listener;
    private final PrintableEditor editor;

    private JButton addButton;
    private JList fieldList;
    private JPanel buttonPanel;
    private JPanel contentPanel;
    private JScrollPane scrollPane;

    public MailMergeDialog(Frame frame, PrintableEditor editor, AppContext listener){
        super(frame,false, null, LocaleUtils.getString(
                "Resources/LocaleInfo", "Mail_Merge_Fields"), null, DialogButtons.CLOSE);

        // Runs before the final fields are assigned; it only builds components and doesn't touch
        // owner, listener or editor.
        buildLayout();

        owner = frame;
        this.listener = listener;
        this.editor = editor;

        TitleHeader header = new TitleHeader(false, null,
                LocaleUtils.getString("Resources/LocaleInfo", "Mail_Merge_Fields"));
        header.attachTo(scrollPane);

        fieldList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        fieldList.setListData(BundleLoader.mergeFieldLabels);

        addButton.setActionCommand("AddAction");
        addButton.addActionListener(this);

        // Large screens get a 600x450 list area, others 400x300.
        scrollPane.setPreferredSize(com.uvc.ui.PopupMenuUtils.isLargeScreen() ? new Dimension(600, 450) :
                new Dimension(400, 300));

        com.uvc.ui.PopupMenuUtils.applyDefaults(this);
        com.uvc.ui.PopupMenuUtils.packAndCenter(this, false, true);

        setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent event) { insertSelectedField(); }

    // inserts the selected merge field as a [placeholder] into the editor
    private void insertSelectedField(){

        // No selection (index -1) inserts nothing. Example: with index 2 selected,
        // mergeFieldNames[2] is wrapped in square brackets and replaces the editor's current
        // selection.
        if(fieldList.getSelectedIndex() == -1) return;
        editor.replaceSelection("[" + BundleLoader.mergeFieldNames[fieldList.getSelectedIndex()] + "]");
    }

    private void buildLayout() {

        contentPanel = new JPanel();
        scrollPane = new JScrollPane();
        fieldList = new JList();
        buttonPanel = new JPanel();
        addButton = new com.uvc.ui.ToolbarAction();

        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
        contentPanel.setLayout(new BorderLayout());

        fieldList.addMouseListener(new MergeFieldMouseListener(this));
        scrollPane.setViewportView(fieldList);

        contentPanel.add(scrollPane, BorderLayout.CENTER);

        buttonPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));

        addButton.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Add"));
        buttonPanel.add(addButton);

        contentPanel.add(buttonPanel, BorderLayout.NORTH);

        getContentPane().add(contentPanel, BorderLayout.CENTER);
    }

    /**
     * Only a click count of exactly 2 inserts; single clicks just select, and a triple click,
     * reported as count 3, inserts nothing more.
     */
    void onListClick(MouseEvent evt) { if(evt.getClickCount() == 2)insertSelectedField();}

    @Override
    protected void onDialogShown() {
        super.onDialogShown();
        fieldList.requestFocusInWindow();
    }

    public boolean confirm(){

        // Confirming only marks the dialog confirmed and closes it, since fields were already
        // inserted as they were added.
        setConfirmed(true);
        closeDialog();
        return true;
    }
}
