/*
 * Supplies the column set for filter rules over messages and customizes how the operand of certain
 * rules is displayed and edited. getColumns picks one of two column arrays depending on the
 * showReadFlags flag given to the constructor. For user fields (1, 6, 7) with a condition of 6 or
 * more, the account field (3) and the priority field (5), the rule stores an integer code.
 * getValueText turns that code into display text, getEditorComponent fills the inherited
 * editorCombo with candidates and preselects the current one, and applyEditorValue writes the
 * combo's selection back into the rule. Every other case is delegated to BaseColumnModel.
 */
package app.chat.prefs;

import model.FilterRule;
import common.BaseColumnModel;
import common.ColumnInfo;
import common.ColumnType;
import common.UserPreferences;

import app.messenger.ui.MailboxController;

import com.uvc.mail.MessageContent;
import com.uvc.AppContext;
import com.uvc.data.UserInfoData;
import com.uvc.ui.ComboModel;
import com.uvc.utils.NumberUtils;

import resources.BundleLoader;

import java.awt.Component;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.TableCellEditor;

public class MessageColumnModel
    extends BaseColumnModel
{

    /**
     * Lists the visible accounts for the account combo and resolves account codes to entries for
     * field 3.
     */
    private final MailboxController addressBook;
    private final AppContext application;
    /**
     * Reloaded from user preferences on every findUserByCode call. getEditorComponent uses it as
     * the combo model right after that lookup, so the lookup must come first.
     */
    private List users = null;

    /**
     * Chooses fullColumns when true and baseColumns when false.
     */
    private final boolean showReadFlags;

    private final ResourceBundle messengerBundle = BundleLoader.getBundle("Resources/Messenger/LocaleInfo");

    private final ResourceBundle mainBundle = BundleLoader.getBundle("Resources/MainPackage/LocaleInfo");


    /**
     * The second argument of each ColumnInfo is a numeric code, and the same numbers are tested
     * against FilterRule.field below. This set skips codes 10 and 11, which only fullColumns has.
     */
    private final ColumnInfo[] baseColumns = {
        new ColumnInfo(messengerBundle.getString("Subject"), 0, ColumnType.TEXT),
        new ColumnInfo(messengerBundle.getString("From"), 1, ColumnType.USER),
        new ColumnInfo(messengerBundle.getString("Body"), 2, ColumnType.LONG_TEXT),
        new ColumnInfo(messengerBundle.getString("Mail_Account"), 3, ColumnType.SELECTION),
        new ColumnInfo(messengerBundle.getString("Sent_Date"), 4, ColumnType.DATE),
        new ColumnInfo(mainBundle.getString("Priority"), 5, ColumnType.NUMBER),
        new ColumnInfo(messengerBundle.getString("To"), 6, ColumnType.USER),
        new ColumnInfo(messengerBundle.getString("Cc"), 7, ColumnType.USER),
        new ColumnInfo(messengerBundle.getString("Size"), 8, ColumnType.NUMBER),
        new ColumnInfo(messengerBundle.getString("Junk"), 9, ColumnType.SELECTION),
        new ColumnInfo(messengerBundle.getString("Attachment"), 12, ColumnType.NUMBER)};

    private final ColumnInfo[] fullColumns = {
        new ColumnInfo(messengerBundle.getString("Subject"), 0, ColumnType.TEXT),
        new ColumnInfo(messengerBundle.getString("From"), 1, ColumnType.USER),
        new ColumnInfo(messengerBundle.getString("Body"), 2, ColumnType.LONG_TEXT),
        new ColumnInfo(messengerBundle.getString("Mail_Account"), 3, ColumnType.SELECTION),
        new ColumnInfo(messengerBundle.getString("Sent_Date"), 4, ColumnType.DATE),
        new ColumnInfo(mainBundle.getString("Priority"), 5, ColumnType.NUMBER),
        new ColumnInfo(messengerBundle.getString("To"), 6, ColumnType.USER),
        new ColumnInfo(messengerBundle.getString("Cc"), 7, ColumnType.USER),
        new ColumnInfo(messengerBundle.getString("Size"), 8, ColumnType.NUMBER),
        new ColumnInfo(messengerBundle.getString("Junk"), 9, ColumnType.SELECTION),
        new ColumnInfo(messengerBundle.getString("ShowRead"), 10, ColumnType.SELECTION),
        new ColumnInfo(messengerBundle.getString("ShowFlagged"), 11, ColumnType.SELECTION),
        new ColumnInfo(messengerBundle.getString("Attachment"), 12, ColumnType.NUMBER)};

    public MessageColumnModel(MailboxController addressBook, boolean showReadFlags, AppContext application)
    {
        this.addressBook = addressBook;
        this.application = application;
        this.showReadFlags = showReadFlags;
    }

    /**
     * Returns the shared array itself, so any change a caller makes to it shows up in every later
     * call.
     */
    public ColumnInfo[] getColumns()
    {
        if (!this.showReadFlags)
        {
            return baseColumns;
        }
        else
        {
            return fullColumns;
        }
    }

    @Override
    public boolean isEditableAt(FilterRule rule, int position, int index)
    {
        // Switching operators across the user-operand boundary is allowed on sender and recipient fields
        boolean retval = false;
        int fieldCode = rule.field;
        // The XOR is true when exactly one of index and position is 6 or more. For example,
        // position 2 with index 7 gives true, while 7 and 8 fall through to the base class.
        // Elsewhere in this class, a condition of 6 or more on these fields means the operand is a
        // user code.
        if ((fieldCode == 6 || fieldCode == 7 || fieldCode == 1) && (index >= 6) ^ (position >= 6))
        {
            retval = true;
        }
        else
        {
            retval = super.isEditableAt(rule, position, index);
        }
        return retval;
    }

    @Override
    public String getValueText(FilterRule filter)
    {
        String value = null;
        int fieldCode = filter.field;
        // The stored value is a user code. An unknown code shows as empty text rather than the raw
        // number.
        if ((fieldCode == 6 || fieldCode == 7 || fieldCode == 1) && filter.condition >= 6)
        {
            UserInfoData user = findUserByCode(filter.getValue());
            if (user != null)
            {
                value = user.toString();
            }
            else
            {
                value = "";
            }
        }
        else if (fieldCode == 3)
        {
            // Field 3 stores an account code. When no account matches, the cell shows empty text.
            MessageContent entry = findAddressBookEntry(filter.getValue());
            if (entry != null)
            {
                value = entry.toString();
            }
            else
            {
                value = "";
            }
        }
        else if (fieldCode == 5)
        {
            try
            {
                // Priority is stored as an index into the MessagePriorityText array, and -1 means
                // none. A non-numeric or out-of-range value lands in the catch and shows as empty.
                int index = filter.getIntValue();
                if (index == -1)
                    value = "";
                else
                    value = BundleLoader.getStringArray("MessagePriorityText")[index];
            }
            catch (Throwable throwable)
            {
                value = "";
            }
        }
        else
            value = super.getValueText(filter);
        return value;
    }

    @Override
    public boolean setValue(FilterRule filter, Object value)
    {
        // Only after the base class accepts the value, fields 8 and 12 are reset to condition 2
        // and operand "0". This overrides whatever the base class stored for them.
        if (super.setValue(filter, value))
        {
            if (filter.field == 8 || filter.field == 12)
            {
                filter.condition = 2;
                filter.value = "0";
            }

            return true;
        }
        else
            return false;
    }

    @Override
    public boolean applyEditorValue(FilterRule filter, Object value)
    {
        int fieldCode = filter.field;
        if ((fieldCode == 6 || fieldCode == 7 || fieldCode == 1) && filter.condition >= 6)
        {
            // Ignores the passed value and reads the combo instead. An empty selection leaves the
            // rule unchanged but still returns true.
            value = editorCombo.getSelectedItem();
            if (value != null)
                filter.setIntValue(((UserInfoData) value).getUserCode());
        }
        else if (fieldCode == 3)
        {
            if (editorCombo.getSelectedItem() != null)
                filter.setIntValue(((MessageContent) editorCombo.getSelectedItem()).accountCode);
        }
        else if (fieldCode == 5)
        {
            // Stores the selected index. An empty selection gives -1, which getValueText shows as
            // empty.
            filter.setIntValue(editorCombo.getSelectedIndex());
        }
        else
            return super.applyEditorValue(filter, value);

        return true;
    }

    @Override
    public TableCellEditor getCellEditor(FilterRule filter, int filterIndex)
    {
        // Only operand column 2 of these rules uses the shared cellEditor. Everything else uses
        // the base editor.
        if (filterIndex == 2)
        {
            // Account, priority and user operands are edited through the shared combo-box editor
            int fieldCode = filter.field;
            if ((fieldCode == 3 || fieldCode == 5) || ((fieldCode == 6 || fieldCode == 7 || fieldCode == 1) && filter.condition >= 6))
                return cellEditor;
        }
        return super.getCellEditor(filter, filterIndex);
    }

    @Override
    public Component getEditorComponent(FilterRule filter, int filterIndex)
    {
        Component editorComponent = null;
        if (filterIndex >= 2)
        {
            int fieldCode = filter.field;
            if ((fieldCode == 6 || fieldCode == 7 || fieldCode == 1) && filter.condition >= 6)
            {
                try
                {
                    // This lookup also refreshes this.users, which the next setModel call depends
                    // on. Any exception is swallowed, and the combo is returned even if it was
                    // only partly configured.
                    UserInfoData contact = findUserByCode(filter.getValue());
                    createEditorCombo();
                    editorCombo.setModel(new ComboModel(this.users));
                    if (contact != null)
                        editorCombo.setSelectedItem(contact);
                }
                catch (Throwable throwable)
                {}
                editorComponent = editorCombo;
            }
            else if (fieldCode == 3)
            {
                try
                {
                    MessageContent[] entries = addressBook.getVisibleAccounts();
                    createEditorCombo();
                    editorCombo.setModel(new ComboModel(entries, true));
                    MessageContent entry = findAddressBookEntry(filter.getValue());
                    if (entry != null)
                        editorCombo.setSelectedItem(entry);
                }
                catch (Throwable throwable)
                {}
                editorComponent = editorCombo;
            }
            else if (fieldCode == 5)
            {
                try
                {
                    createEditorCombo();
                    editorCombo.setModel(new ComboModel(BundleLoader.getStringArray("MessagePriorityText"), true));
                    int index = filter.getIntValue();
                    // An index of -1 clears the selection. An out-of-range index throws, and the
                    // catch ignores it.
                    editorCombo.setSelectedIndex(index);
                }
                catch (Throwable throwable)
                {}
                editorComponent = editorCombo;
            }
            else
                editorComponent = super.getEditorComponent(filter, filterIndex);
        }
        else
            editorComponent = super.getEditorComponent(filter, filterIndex);
        return editorComponent;
    }

    /**
     * Columns 0 and 1 are always editable. From column 2 on, rules on fields 9, 10 and 11 are
     * read-only.
     */
    public boolean isEditableColumn(FilterRule filter, int column)
    {
        boolean retval = false;
        if (column < 2)
        {
            retval = true;
        }
        else
        {
            int fieldCode = filter.field;
            return fieldCode != 9 && fieldCode != 10 && fieldCode != 11;
        }
        return retval;
    }

    private UserInfoData findUserByCode(String userCode)
    {
        // Refetches the full user list on each call, so the cached users always match the latest
        // lookup.
        users = ((UserPreferences) application.getUserPreferenceData()).getUsers(0, false, true);
        // A missing or non-numeric code falls back to 0. The loop then returns the first user
        // whose code matches, or null.
        final int userCodeInt = NumberUtils.toInt(userCode, 0);
        UserInfoData retval = null;
        for (int i = 0; i < users.size(); i++)
        {
            final UserInfoData user = (UserInfoData) users.get(i);
            if (user.getUserCode() == userCodeInt)
            {
                retval = user;
                break;
            }
        }
        return retval;
    }

    private MessageContent findAddressBookEntry(String classCode)
    {
        final int classCodeInt = NumberUtils.toInt(classCode, 0);
        return addressBook.findAccountByCode(classCodeInt, true);
    }
}
