/*
 * Lets the user pick one of a mailbox's templates to reply with. The constructor fills the list
 * from account.getTemplates, and confirm stores the selected entry. getSelectedTemplate returns
 * that entry afterward, so callers read it only once the dialog is confirmed. With nothing
 * selected, confirm returns false and the dialog stays open.
 */
package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.style.ScrollPaneStyler;
import com.uvc.gui.BaseDialog;
import com.uvc.ui.TitleHeader;
import com.uvc.ui.dialogs.ButtonPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import resources.BundleLoader;

public final class TemplatePickerDialog extends BaseDialog {

    private final Frame owner;
    private final AppContext listener;
    private final MailboxController account;

    private MessageData selectedTemplate;
    /**
     * Field initializers run before the constructor body, so the bundle is ready when buildLayout
     * sets the title from it.
     */
    private final ResourceBundle bundle = BundleLoader.getBundle("Resources/Messenger/LocaleInfo");

    private JList templateList;
    private JPanel buttonPanel;
    private JPanel contentPanel;
    private JScrollPane scrollPane;

    public TemplatePickerDialog(Frame frame, boolean modal, MailboxController account, AppContext listener) {
        super(frame, modal);

        // Builds the components before the final fields are assigned; buildLayout uses only the
        // bundle.
        buildLayout();

        owner = frame;

        this.listener = listener;
        this.account = account;

        TitleHeader header = new TitleHeader(false, null, bundle.getString("Templates"));
        header.attachTo(scrollPane);

        ScrollPaneStyler.apply(scrollPane, true, false, true, false, null, 160);

        templateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        loadTemplates();

        // Large screens get a 600x450 list area, others 400x300.
        scrollPane.setPreferredSize(com.uvc.ui.PopupMenuUtils.isLargeScreen() ? new Dimension(600, 450) :
                new Dimension(400, 300));

        getContentPane().add(new ButtonPanel(this, false), BorderLayout.SOUTH);
        com.uvc.ui.PopupMenuUtils.applyDefaults(this);
        com.uvc.ui.PopupMenuUtils.packAndCenter(this, false, true);
    }

    MessageData getSelectedTemplate(){ return selectedTemplate;}

    /**
     * Replaces the whole list contents, so calling it again refreshes the view; confirm casts
     * entries to MessageData, so the templates are expected to be of that type.
     */
    void loadTemplates(){
        List list = account.getTemplates();
        templateList.setListData(list.toArray());
    }

    private void buildLayout() {

        contentPanel = new JPanel();
        scrollPane = new JScrollPane();
        templateList = new JList();
        buttonPanel = new JPanel();

        setTitle(bundle.getString("Reply_with_Template"));

        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
        contentPanel.setLayout(new BorderLayout());

        scrollPane.setViewportView(templateList);

        contentPanel.add(scrollPane, BorderLayout.CENTER);

        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        contentPanel.add(buttonPanel, BorderLayout.NORTH);

        getContentPane().add(contentPanel, BorderLayout.CENTER);
    }

    @Override
    protected void onShown() {
        super.onShown();
        templateList.requestFocusInWindow();
    }

    public boolean confirm(){

        // Selection mode is single, so there is at most one value; the cast requires it to be a
        // MessageData.
        selectedTemplate = (MessageData)templateList.getSelectedValue();
        if(selectedTemplate == null) {
            return false;
        }

        setConfirmed(true);
        closeDialog();
        return true;
    }
}
