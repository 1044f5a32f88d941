/*
 * Provides a panel for editing one message filter: a name field, a list of rule conditions and a
 * list of actions, all working on the same MessageFilter object. The components are built lazily
 * on the first componentShown, which also creates a blank filter when none was supplied. doOk
 * records whether anything changed, copies the name and has the rule and action subpanels apply
 * their edits into the filter. When the panel was created with saveOnOk set, doOk then hands the
 * filter to FilterPreferencePanel.loadFilterList itself; otherwise the caller reads the changed
 * flag and getFilter after the dialog closes.
 */
package app.chat.prefs;

import app.messenger.ui.MailboxController;
import app.messenger.ui.RuleActionsPanel;
import common.FilterType;
import filters.MessageFilter;
import filters.RuleListPanel;
import com.uvc.AppContext;
import com.uvc.gui.LabelStyle;
import com.uvc.ui.DialogUtils;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.SearchPanel;
import com.uvc.ui.SeparatorPanel;
import com.uvc.ui.WarningLabel;
import com.uvc.module.AbstractDetailPanel;
import com.uvc.utils.LocaleUtils;
import resources.BundleLoader;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class FilterEditorPanel extends AbstractDetailPanel
{
   private final MailboxController mailboxController;
   private RuleListPanel ruleListPanel;
   private RuleActionsPanel ruleActionsPanel;
   private MessageFilter filter;
   private final AppContext application;
   /**
    * Comes from the constructor's add argument. FilterPreferencePanel passes false because it
    * keeps the edited filter in its own table and saves the whole list later.
    */
   private final boolean saveOnOk;
   /**
    * Becomes true on the first componentShown. Until then the subpanels and nameField do not
    * exist, so hasChanges, doOk and refreshRules check it before touching them.
    */
   private boolean initialized = false;
   private final ResourceBundle strings = BundleLoader.getBundle("Resources/Messenger/LocaleInfo");  
   /**
    * Package-private so FilterPreferencePanel's dialog callback can read it after doOk has set it.
    */
   boolean changed = false;

   private JPanel actionsPanel;
   private JTextField nameField;
   private JLabel titleLabel;
   private JLabel nameLabel;
   private JLabel conditionsLabel;
   private JPanel headerPanel;
   private JPanel rulesPanel;
   private JSeparator separator;

   /**
    * filterx may be null, in which case componentShown creates a new filter. The preferred size is
    * 1000x600 on high-resolution screens and 640x440 otherwise.
    */
   public FilterEditorPanel(MailboxController ms, MessageFilter filterx, boolean add, AppContext ci)
   {
      mailboxController = ms;
      filter = filterx;
      saveOnOk = add;
      application = ci;
      setPreferredSize(PopupMenuUtils.isHighResolution() ?  new Dimension(1000, 600):new Dimension(640, 440));
   }

   /**
    * Returns the object the subpanels edit, which is the newly created filter if the panel was
    * given null.
    */
   MessageFilter getFilter()
   {
      return filter;
   }

   /**
    * Lays the panel out as a GridBag with row 0 for the header, row 1 for the name label and
    * field, row 2 for the conditions label, row 3 for the rules panel and row 4 for the actions
    * panel. componentShown must call this before it adds the subpanels to rulesPanel and
    * actionsPanel.
    */
   private void buildComponents()
   {
      headerPanel = new SearchPanel();
      titleLabel = new WarningLabel(LabelStyle.BOLD);
      separator = new SeparatorPanel(5);
      rulesPanel = new JPanel();
      nameLabel = new JLabel();
      nameField = new JTextField();
      conditionsLabel = new JLabel();
      actionsPanel = new JPanel();

      this.setLayout(new java.awt.GridBagLayout());

      headerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
      headerPanel.setLayout(new java.awt.BorderLayout(0, 10));

      titleLabel.setText(strings.getString("Rules_and_Filters"));
      titleLabel.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
      headerPanel.add(titleLabel, "North");

      headerPanel.add(separator, "Center");

      java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.gridy = 0;
      gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
      gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
      add(headerPanel, gridBagConstraints1);

      rulesPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
      rulesPanel.setLayout(new javax.swing.BoxLayout(rulesPanel, javax.swing.BoxLayout.LINE_AXIS));
      java.awt.GridBagConstraints c1 = new java.awt.GridBagConstraints();
      c1.gridx = 0;
      c1.gridy = 3;
      c1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
      c1.fill = java.awt.GridBagConstraints.BOTH;
      // The rules and actions panels both use weighty 0.5, so they share extra vertical space
      // equally.
      c1.weighty = 0.5;
      c1.insets = new java.awt.Insets(5, 0, 0, 0);
      add(rulesPanel, c1);

      nameLabel.setText(strings.getString("Filter_Name"));
      java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
      gridBagConstraints3.gridx = 0;
      gridBagConstraints3.gridy = 1;
      gridBagConstraints3.anchor = GridBagConstraints.LINE_START;
      gridBagConstraints3.insets = new java.awt.Insets(10, 10, 0, 0);
      add(nameLabel, gridBagConstraints3);

      nameField.setColumns(15);
      java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
      gridBagConstraints4.gridx = 1;
      gridBagConstraints4.gridy = 1;
      gridBagConstraints4.gridwidth = java.awt.GridBagConstraints.REMAINDER;
      gridBagConstraints4.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints4.insets = new java.awt.Insets(10, 5, 0, 10);
      add(nameField, gridBagConstraints4);

      conditionsLabel.setText(strings.getString("For_incoming_messages_that:"));
      java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
      gridBagConstraints5.gridx = 0;
      gridBagConstraints5.gridy = 2;
      gridBagConstraints5.gridwidth = 3;
      gridBagConstraints5.anchor = GridBagConstraints.LINE_START;
      gridBagConstraints5.insets = new java.awt.Insets(10, 10, 0, 0);
      add(conditionsLabel, gridBagConstraints5);

      actionsPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
      actionsPanel.setLayout(new javax.swing.BoxLayout(actionsPanel, javax.swing.BoxLayout.LINE_AXIS));
      java.awt.GridBagConstraints c2 = new java.awt.GridBagConstraints();
      c2.gridx = 0;
      c2.gridy = 4;
      c2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
      c2.fill = java.awt.GridBagConstraints.BOTH;
      c2.weightx = 1;
      c2.weighty = 0.5;
      add(actionsPanel, c2);
   }

   @Override
   public void componentShown()
   {
      // Runs only once, so reopening the panel keeps the existing subpanels and the edits already
      // made.
      if (initialized)
      {
         return;
      }
      initialized = true;
      if (filter == null)
      {
         // Id 0 marks a filter that has not been stored yet, which is the case
         // FilterPreferencePanel.isModified reports as modified.
         filter = new MessageFilter(0, LocaleUtils.getString("Resources/LocaleInfo", "New_Filter"), FilterType.FILTER, null, 0, 1, true);
         filter.rules = new ArrayList();
         filter.actions = new ArrayList();
      }
      // The components must exist before the subpanels are created and added, and the subpanels
      // need the non-null filter.
      buildComponents();
      ruleListPanel = new RuleListPanel(filter, new MessageColumnModel(mailboxController, false, application), null, null, application);
      rulesPanel.add(ruleListPanel);

      ruleActionsPanel = new RuleActionsPanel(filter, mailboxController, application);
      actionsPanel.add(ruleActionsPanel);

      nameField.setText(filter.name);
      // the header is only shown when the panel is not hosted in a dialog
      if (DialogUtils.getParentWindow(this) instanceof JDialog)
      {
         headerPanel.setVisible(false);
      }

      // Runs after the subpanels are added, so they get the controller's orientation too. validate
      // then lays out the components that were added after the panel became visible.
      applyComponentOrientation(mailboxController.getComponentOrientation());
      validate();
   }

   /**
    * Checks the rule list first, then the action panel, then compares the field text with the
    * stored name. For example, renaming "Spam" to "Spam2" with no rule or action edits returns
    * true through the name comparison.
    */
   boolean hasChanges()
   {
      if (!initialized)
      {
         return false;
      }
      if (ruleListPanel.hasChanges())
      {
         return true;
      }
      if (ruleActionsPanel.hasValidActions())
      {
         return true;
      }
      String myStr = nameField.getText();
      return !myStr.equals(filter.name);
   }

   public boolean doOk(boolean doSave)
   {
      // When no save is requested, the panel accepts without copying anything into the filter.
      if (!doSave)
      {
         return true;
      }
      if (!initialized)
      {
         return false;
      }
      // This has to be computed before the next line overwrites filter.name, because after that
      // the name comparison in hasChanges would always match.
      changed = hasChanges();

      filter.name = nameField.getText();
      ruleListPanel.applyChanges(doSave);
      ruleActionsPanel.applyChanges(doSave);

      if (changed && saveOnOk)
      {
         // Passes one filter and an empty removal list, so only this filter goes to the background
         // save.
         ArrayList x = new ArrayList(1);
         x.add(getFilter());
         FilterPreferencePanel.loadFilterList(x, new ArrayList(0), application, mailboxController);
      }
      return true;
   }

   void refreshRules()
   {
      // ruleListPanel exists only after the first componentShown.
      if (!initialized)
      {
         return;
      }
      ruleListPanel.hasChanges();
   }
}
