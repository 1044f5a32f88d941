/*
 * A bar that shows a vacation-responder notice with an Edit link; clicking the link opens the
 * preferences dialog with the vacation responder settings panel from app.chat.prefs for the
 * mailbox's visible accounts. The notice text is set again each time the bar is made visible.
 */
package app.messenger;

import com.uvc.AppContext;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.styling.StyleUtils;
import com.uvc.ui.ActionFactory;
import com.uvc.widgets.ButtonStripWrapper;
import com.uvc.ui.SearchPanel;
import com.uvc.ui.WarningLabel;
import com.uvc.ui.DialogUtils;
import com.uvc.ui.controls.LinkButton;

import app.messenger.ui.MailboxController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;

public class VacationResponderPanel extends ButtonStripWrapper implements ActionListener
{
    private final AppContext application;
    private final MailboxController mailbox;
    private final LinkButton editButton;
    private JPanel buttonPanel;
    private JLabel statusLabel;


    public VacationResponderPanel(AppContext application, MailboxController mailbox)
    {
        // buildLayout must run before the link is created, because the link is added to
        // buttonPanel, which buildLayout makes.
        super(false, 0);
        buildLayout();
        setBorder(new CompoundBorder(StyleUtils.createPanelBorder(), BorderFactory.createEmptyBorder(5,10,5,10)));

        this.application = application;
        this.mailbox = mailbox;
        this.editButton = new LinkButton();
        // actionPerformed matches on the EditAction command given here.
        this.editButton.setAction(ActionFactory.createAction("Resources/LocaleInfo", "Edit", "EditAction", this));
        this.editButton.setForeground(Color.blue);

        buttonPanel.add(this.editButton);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The visible accounts are read at click time, so the settings panel gets the accounts
        // shown at that moment.
        if(e.getActionCommand() == "EditAction")
            application.showPreferenceDialog(DialogUtils.getWindow(this), new PluggablePanelInterface[]{new app.chat.prefs.VacationResponderPanel(application, mailbox.getVisibleAccounts(), null, mailbox)}, null);
    }

    /**
     * The cast always holds, because buildLayout creates statusLabel as a WarningLabel.
     */
    private void refreshStatus()
    {
        ((WarningLabel) this.statusLabel).setLocalizedText("Resources/Messenger/LocaleInfo", "VacationResponderActive");
    }

    @Override
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
        if(visible)
            refreshStatus();
    }

    private void buildLayout() {
        statusLabel = new WarningLabel();
        buttonPanel = new SearchPanel();
        setLayout(new BorderLayout());
        // The label sits before the line start, and the link strip fills the remaining centre
        // space.
        add(statusLabel, BorderLayout.BEFORE_LINE_BEGINS);
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 5, 0));
        add(buttonPanel, BorderLayout.CENTER);

    }
}
