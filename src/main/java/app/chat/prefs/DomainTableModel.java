/*
 * Holds the account rows shown in the setup table and keeps a list of rows removed from it.
 * loadDomains replaces the rows with a fresh server query, decrypting passwords and building
 * display names. The table reads cells through getValueAt and writes edits through setValueAt,
 * which flags rows as modified so DeleteAccountsTask will save them. removeRow moves rows into the
 * deleted list, which that task later turns into delete calls. Several methods lock on the model,
 * and loadDomains swaps the row list under the same lock; editing is refused while preferences
 * lock the accounts.
 */
package app.chat.prefs;

import com.uvc.database.RemoteProcedureInterface;
import com.uvc.gui.table.ColumnSpec;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;
import crypto.cipher.MessageCipher;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.table.AbstractTableModel;

/**
 * Model class which defines the table used to edit the user's accounts.
 */
@SuppressWarnings("unchecked")
class DomainTableModel extends AbstractTableModel
{
    /**
     * Construct a domain table model.
     */
    DomainTableModel(AccountSetupPanel manager)
    {
        // The column order (name, protocol, default, enabled) fixes the indices that getValueAt,
        // setValueAt and isCellEditable switch on.
        this.manager = manager;
        columns = new ColumnSpec[] {
                new ColumnSpec(null, manager.localeStrings.getString("Account_Name"), 220, 10, true),
                new ColumnSpec(null, manager.localeStrings.getString("Protocol"), 100, 0, true),
                new ColumnSpec(null, manager.localeStrings.getString("Default"), 20, 0, true),
                new ColumnSpec(null, manager.localeStrings.getString("Enabled"), 20, 0, true)
        };
        // The list stays empty until loadDomains swaps in the server rows.
        rows = new ArrayList();

        deletedRows = new ArrayList();
    }

    /**
     * Returns the live list rather than a copy, so later removals show up for the caller.
     */
    ArrayList getDeletedRows()
    {
        return deletedRows;
    }

    /**
     * An out-of-range index throws here, whereas getValueAt returns "" for it.
     */
    synchronized DomainAccount getRow(int i)
    {
        return (DomainAccount) rows.get(i);
    }

    /**
     * No table event is fired when a row is added.
     */
    synchronized void addRow(DomainAccount acct)
    {
        rows.add(acct);
    }

    /**
     * The removed row is kept in deletedRows so the save task can delete it on the server;
     * loadDomains does not clear that list.
     */
    synchronized void removeRow(int row)
    {
        deletedRows.add(rows.get(row));
        rows.remove(row);
        fireTableRowsDeleted(row, row);
    }

    @Override
    public int getRowCount()
    {
        // The null check covers calls made before the list exists.
        return (rows == null) ? 0 : rows.size();
    }

    @Override
    public int getColumnCount()
    {
        return columns.length;
    }

    @Override
    public String getColumnName(int column)
    {
        // The header text is the ColumnSpec's string form.
        return columns[column].toString();
    }

    @Override
    public Class getColumnClass(int column)
    {
        // Columns 0 and 1 hold text; columns 2 and 3 hold Boolean values shown as check boxes.
        if (column == 0 || column == 1)
            return String.class;
        else
            return Boolean.class;
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        // The enabled column can be edited on any row unless accounts are locked. The default
        // column can be edited only on email types 10 to 12, and the name and protocol columns
        // never.
        if (column == 3 && !manager.preferences.accountsLocked)
            return true;
        else
        {
            DomainAccount domain = (DomainAccount) rows.get(row);
            return (column == 2 &&
                    (domain.accountType == 10 ||
                     domain.accountType == 11 ||
                     domain.accountType == 12)
                    ) && !manager.preferences.accountsLocked;
        }
    }

    @Override
    public synchronized Object getValueAt(int row, int column)
    {
        // This local count hides the field of the same name, which is why the list is read through
        // this.rows below. Out-of-range rows give "" instead of throwing.
        int rows = getRowCount();
        if (row < 0 || row >= rows)
            return "";

        DomainAccount domain = (DomainAccount) this.rows.get(row);
        Object rc;
        switch (column)
        {
            // Type 0 rows always show the plain name; other types get a localized suffix when
            // disabled.
            case 0: // NAME
                // inactive non-UVC accounts are marked as such
                if (domain.accountType == 0 || domain.enabled.booleanValue() )
                    rc = domain.displayName;
                else
                    rc = domain.displayName + " (" + LocaleUtils.getString("Resources/LocaleInfo","Not_Active")+ ")";
                break;

            case 1: // PROTOCOL
                // Types 1 to 4 get fixed protocol labels and types 10 to 12 get localized email
                // labels. Any other type, including 0 and 5, falls through to the last label.
                if( domain.accountType == 1 )
                {
                    rc = "MSN";
                }
                else if( domain.accountType == 2 )
                {
                    rc = "AIM";
                }
                else if( domain.accountType == 3 )
                {
                    rc = "Jabber/XMPP";
                }
                else if( domain.accountType == 4 )
                {
                    rc = "Google Talk";
                }
                else if (domain.accountType == 10)
                    rc = manager.localeStrings.getString("EmailAccount");
                else if( domain.accountType == 11 )
                {
                    rc = manager.localeStrings.getString("EmailAccountIMAP");
                }
                else if( domain.accountType == 12 )
                {
                    rc = manager.localeStrings.getString("EmailAccountGmail");
                }
                else
                {
                    rc = "UVC";
                }
                break;

            // Rows that are not email types return null, since a default applies only to them.
            case 2: // DEFAULT
                // default is valid only for email accounts
                if( domain.accountType == 10 ||
                        domain.accountType == 11 ||
                        domain.accountType == 12)
                    rc = domain.defaultAccount;

                else
                    rc = null;
                break;

            case 3: // ENABLED
                rc = domain.enabled;
                break;
            default:
                rc = "";
        }

        return rc;
    }

    @Override
    public void setValueAt(Object aValue, int row, int column)
    {
        // Every call flags the row for saving, even one that sets the same value or names a column
        // other than 2 or 3.
        DomainAccount domain = (DomainAccount) rows.get(row);

        domain.modified = true;

        switch (column)
        {
            case 2: // DEFAULT
                {
            // make sure only one account gets marked as default
            domain.defaultAccount = (Boolean) aValue;
            // Setting a default clears it on every other row and marks those rows modified, so the
            // save task rewrites their option bits. Clearing a default touches only this row.
            // Example: A is the default and B is checked, so A becomes false and modified and an
            // update is fired for A's index.
            if( domain.defaultAccount.booleanValue() )
            {
                Iterator iter = rows.iterator();
                DomainAccount temp;
                // i follows the list position, so the update event names the right row.
                int i = 0;
                while( iter.hasNext())
                {
                    temp = (DomainAccount) iter.next();
                    if( temp != domain && temp.defaultAccount.booleanValue() )
                    {
                        temp.modified = true;
                        temp.defaultAccount = Boolean.FALSE;
                        fireTableRowsUpdated( i, i);
                    }
                    i++;
                }
            }
            break;
                }
            case 3: // ENABLED
                // Only the flag changes here; DeleteAccountsTask turns it into the option bit when
                // saving.
                domain.enabled = (Boolean) aValue;
                break;
            default:
                return;
        }
    }

    /**
     * Returns the title of the table.
     *
     * @return the table's title
     */
    String getTableTitle()
    {
        // A fixed title, not localized.
        return "Domain Table";
    }

    // //////////////////////////////////////////
    // Database code
    // //////////////////////////////////////////

    /**
     * Fills the table with the account data stored on the server,
     * decrypting any encrypted passwords.
     *
     * @return always 1
     */
    int loadDomains(boolean unused)
    {
        // Rows are built in a new list and swapped in at the end under the lock, so readers never
        // see a half-filled table.
        ArrayList newRows = new ArrayList();

        // Parameter 0 is 0 and parameter 2 is null; the user id picks the rows.
        RemoteProcedureInterface rpi = manager.globalPool.getRemoteProcedure(
                "GV_SelectUserDomains_730",
                3, null);
        rpi.setParamValue(0, (short) 0);
        rpi.setParamValue(1, manager.userId);
        rpi.setParamValue(2, (String) null);
        rpi.executeQuery(false);
        // Each result row is read in column order: id, address, server id, network id, options,
        // type, password, server address.
        while (rpi.moveNext())
        {
            try
            {
                int accountId = rpi.getLong(0);
                String address = rpi.getString(1);
                int serverId = rpi.getShort(2);
                int networkId = rpi.getLong(3);
                int options = rpi.getShort(4);
                int accountType = rpi.getShort(5);
                String encryptedPassword = rpi.getString(6);
                String serverAddress = rpi.getString(7);

                // Decrypt the password.
                if (accountType != 0 && encryptedPassword.startsWith("V01"))
                {
                    // Only rows that are not type 0 and whose password begins with "V01" are
                    // decrypted. If that fails, the error is logged and the stored string is kept.
                    try
                    {
                        encryptedPassword = MessageCipher.decrypt(encryptedPassword, manager.userId, 0, 2);
                    }
                    catch (Throwable t)
                    {
                        UVCLogger.logError(t, "decryptMessage failed: " + t, false);
                    }
                }

                // Apply some formatting based on the locale.
                String displayName = address;
                // Two fixed addresses map to localized profile names. Any other address containing
                // ".uvc" shows the text before it plus a localized word, for example "family.uvc"
                // gives "family " and that word. Anything else shows the raw address.
                if (address.equals("home.uvc"))
                    displayName = LocaleUtils.getString(
                            "Resources/Messenger/LocaleInfo", "Home_Profile");
                else if (address.equals("work.uvc"))
                    displayName = LocaleUtils.getString(
                            "Resources/Messenger/LocaleInfo", "Work_Profile");
                else
                {
                    int idx;
                    if ( (idx = address.indexOf(".uvc")) != -1)
                    {
                        displayName = address.substring(0, idx) + ' ' +
                                      LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Profile");
                    }
                }

                // Create the domain record.
                newRows.add(new DomainAccount(manager, accountId, displayName, address, serverId, networkId,
                        options, accountType, encryptedPassword, serverAddress));
            }
            catch (Throwable t)
            {
                // A row that throws, for example on a null address, is logged and left out, and
                // the loop goes on.
                UVCLogger.logError(t, "GV_SelectUserDomains: " + t, false);
            }
        }

        rpi.close();

        // The swap happens under the same lock that the synchronized accessors use.
        synchronized( this )
        {
            rows = newRows;
        }

        // The result is the same on every path, and the parameter is never read.
        return 1;
    }

    // ////////////////////////////////////////
    // Instance variables
    // ////////////////////////////////////////

    private ArrayList rows;

    /**
     * Built once in the constructor; its length gives the column count.
     */
    final ColumnSpec columns[];

    /** The list all deleted rows. */
    private final ArrayList deletedRows;

    /**
     * Supplies the locale strings, the lock setting, the pool and the user id.
     */
    final AccountSetupPanel manager;
}
