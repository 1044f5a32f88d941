/*
 * Puts a user combo box in a header above a MailboxController and shows the chosen user in that
 * controller through setCurrentUser. The user list loads in the background through
 * AccountLoadTask, on the first time the panel is shown and again on every refreshScreen call. The
 * suppressEvents flag mutes the combo's own action event during selectUser, so a programmatic
 * selection notifies the controller exactly once.
 */
package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.UserInfoData;
import com.uvc.gui.ComboBox;
import com.uvc.ui.SearchPanel;
import com.uvc.gui.panels.HeaderPanel;
import com.uvc.services.GlobalPoolInterface;

import client.session.ClientSession;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * This panel shows a user combo box above the mailbox view;
 * selecting a user shows that user in the mailbox view.
 */
public class UserSelectPanel extends SearchPanel implements RefreshScreenInterface, ActionListener, ComponentListener {

   private final GlobalPoolInterface globalPool;
   private final AppContext application;
   private final Frame frame;
   /**
    * True only while selectUser changes the combo, so actionPerformed ignores the event that
    * change fires.
    */
   boolean suppressEvents = false;
   final MailboxController contactPanel;
   final ComboBox userCombo;
   final HeaderPanel headerPanel;

   /**
    * Stays true until the first background load starts, and componentShown uses it to trigger that
    * load once.
    */
   private boolean initialLoad;
   private int index;

   /**
    * Creates a new instance of UserSelectPanel
    */
   public UserSelectPanel(Frame frame, GlobalPoolInterface globalPool, MailboxController contactPanel, AppContext application) {

      super(true);
      // Sets BorderLayout before the constructor adds the header to NORTH and the mailbox view to
      // CENTER.
      initLayout();
      this.globalPool = globalPool;

      this.frame = frame;
      this.contactPanel = contactPanel;
      this.application = application;
      initialLoad = true;
      headerPanel = new HeaderPanel();
      headerPanel.setPadding(0, 1);
      userCombo = headerPanel.getComboBox();

      headerPanel.add(userCombo, BorderLayout.CENTER);
      this.add(headerPanel, BorderLayout.NORTH);

      this.add(contactPanel, BorderLayout.CENTER);

      // Shares the same combo instance with the message table.
      contactPanel.messageTable.setUserCombo(headerPanel.getComboBox());

      userCombo.setActionCommand("UserComboAction");
      userCombo.addActionListener(this);
   }

   /**
    * Sets the tab index.
    */
   public void setIndex(int index) {
      this.index = index;
   }

   private void loadUsersInBackground() {
      // Cleared before the task is queued, so later shows of the panel don't start another load.
      initialLoad = false;

      contactPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      application.getThreadPool().invokeInBackground(new AccountLoadTask(this));
   }

   private void initLayout() {
      setLayout(new BorderLayout());
   }

   public void actionPerformed(ActionEvent evt) {
      String action = evt.getActionCommand();

      if (action == "UserComboAction") {
         // Skips the notification fired by selectUser's own setSelectedItem.
         if (suppressEvents) return;

         notifySelection(true);
      }
   }

   void notifySelection(boolean requestFocus) {
      UserInfoData data = (UserInfoData) userCombo.getSelectedItem();
      // With no selection, the current user of the mailbox view is left unchanged.
      if (data == null) {
         return;
      }

      contactPanel.setCurrentUser(data);
   }

   /**
    * Causes the specified user to be shown.  Does not show window.
    */
   public void selectUser(UserInfoData userToSelect, boolean requestFocus) {
      if (userToSelect != null) {
         // The flag is set around setSelectedItem and then cleared before notifySelection runs, so
         // exactly one notification happens. A null user is ignored.
         suppressEvents = true;

         userCombo.setSelectedItem(userToSelect);

         suppressEvents = false;
         notifySelection(requestFocus);
      }
   }

   public void refreshScreen(RefreshScreenInterface.RefreshType type, Object values) {
      // Load user data in background.
      loadUsersInBackground();
   }

   public void componentShown(ComponentEvent e) {
      // Events that arrive while the panel isn't actually on screen are ignored.
      if (!this.isShowing()) {
         return;
      }

      application.modulePanelShown(this);

      // When disconnected and not working offline, it reconnects and returns. initialLoad stays
      // true, so the next show still loads the users.
      if (globalPool.isDisconnected() && !globalPool.isWorkingOffline()) {
         ((ClientSession) globalPool).getClient().connect(true);
         return;
      }

      // The second argument is false on the first show and true once a load has started.
      contactPanel.onPanelShown(e, !initialLoad);

      if (initialLoad) {
         loadUsersInBackground();
      }
   }

   public void componentMoved(ComponentEvent e) {
   }

   public void componentResized(ComponentEvent e) {
   }

   public void componentHidden(ComponentEvent e) {
   }
}
