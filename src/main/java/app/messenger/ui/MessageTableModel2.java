/*
 * Table model for a mail folder view. It loads a folder's messages from the database into
 * MessageData objects, wraps each in a MessageRow, and turns each row into per-column TextCell
 * values, with shared icon cells for the flag, attachment, read, priority, junk and task columns.
 * Loading goes through fetchMessages, which chooses between a folder made of other folders, the
 * all-folders search view, a single folder and the merged inbox; each path ends in
 * fetchFolderMessages and readMessages under the folder's monitor. Recipient lists are filled
 * lazily: fetchAllRecipients, loadRecipients and fetchRecipientsFor query them in batches,
 * possibly on background threads, and the To column, recipient sorting and row search call into
 * them on demand. Cell edits are not stored in the model but forwarded to the MailboxController as
 * flag, follow-up, category or link actions, so installEditors must run before a category edit
 * reads its combo.
 */
package app.messenger.ui;

import com.uvc.core.ApplicationInterface;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserColorsAndSettingsData;
import com.uvc.database.ResultSetInterface;
import com.uvc.gui.CategoryComboBox;
import com.uvc.ui.HistoryTable;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.gui.cell.CategoryItem;
import com.uvc.gui.cell.CategoryRenderer;
import com.uvc.gui.table.CellStyle;
import com.uvc.gui.table.ColumnSpec;
import com.uvc.ui.table.TextCell;
import com.uvc.ui.icons.IconLoader;
import com.uvc.gui.table.SortableTableModel;
import com.uvc.mail.MessageContent;
import com.uvc.swingext.RowSearchableInterface;
import com.uvc.swingext.SearchableFeedbackInterface;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;

import app.mail.ops.MessageResultSet;

import common.ColorIcon;
import common.UserPreferences;
import client.FolderSettings;

import java.awt.Color;
import java.awt.Cursor;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JTable;

/**
 * Column indices used throughout: 0 flag, 1 attachments, 2 read state, 3 From, 4 To, 5 Subject, 6
 * Received, 7 Categories, 8 Size, 9 Mail_Account, 10 SentDate, 11 Priority, 12 Junk, 13 Task/Note;
 * every switch and index check below depends on this order.
 */
public class MessageTableModel2 extends SortableTableModel implements RowSearchableInterface {
    /**
     * 32 when large popup icons are in use, otherwise 28; it is passed as the size argument of
     * every icon-only column spec.
     */
    final int rowHeight = (PopupMenuUtils.isLargeIcons() ? 32 : 28);
    /**
     * The array order fixes the column index for the whole class, so inserting or moving a spec
     * shifts every numeric column constant below.
     */
    final ColumnSpec[] columns = { new ColumnSpec("Resources/Messenger/LocaleInfo", "", rowHeight, false, 0, true, null,
            "Flag", "Flag", "Flagged", -1), new ColumnSpec("Resources/MainPackage/LocaleInfo", "", rowHeight, false, 0,
            true, null, "File_Attachments", "File_Attachments", "Attachments", -1), new ColumnSpec(
            "Resources/Messenger/LocaleInfo", "", rowHeight, false, 0, true, null, "MessageRead",
            "MessageRead", "MessageRead", -1), new ColumnSpec("Resources/Messenger/LocaleInfo", "From", 2, 10, true),
            new ColumnSpec("Resources/Messenger/LocaleInfo", "To", 50, 10, false), new ColumnSpec(
                    "Resources/Messenger/LocaleInfo", "Subject", 200, 10, true), new ColumnSpec(
                    "Resources/Messenger/LocaleInfo", "Received", 50, 10, true), new ColumnSpec(
                    "Resources/MainPackage/LocaleInfo", "", 50, true, 10, true, null, "Categories",
                    "Categories", "Categories", -1), new ColumnSpec("Resources/MainPackage/LocaleInfo", "Size", 50, 10,
                    true), new ColumnSpec("Resources/Messenger/LocaleInfo", "Mail_Account", 50, 10, false),
            new ColumnSpec("Resources/Messenger/LocaleInfo", "SentDate", 50, 10, false), new ColumnSpec(
                    "Resources/MainPackage/LocaleInfo", "", rowHeight, false, 0, true, null, "Priority",
                    "Priority", "Priority", 2), new ColumnSpec("Resources/Messenger/LocaleInfo", "", rowHeight, false, 0,
                    false, null, "Junk", "Junk", "Junk", -1), new ColumnSpec("Resources/Messenger/LocaleInfo", "",
                    rowHeight, false, 0, true, null, "Task/Note", "Task/Note", "Task/Note", 0) };
    /**
     * Icon cells are created once in the constructor and returned shared by cellValueFor, so they
     * must never be modified per row.
     */
    protected TextCell junkCell;
    protected TextCell emptyCell;
    protected TextCell flaggedCell;
    protected TextCell warnCell;
    protected TextCell iconCell;
    protected TextCell readCell;
    protected TextCell repliedCell;
    protected TextCell forwardedCell;
    protected TextCell repliedForwardedCell;
    protected TextCell highPriorityCell;
    protected TextCell lowPriorityCell;
    /**
     * The editing* cells carry hover versions of the column icons and are shown only for the cell
     * that matches editingRow and editingColumn.
     */
    protected TextCell editingFlagCell;
    protected TextCell editingJunkCell;
    protected TextCell editingReadCell;
    protected TextCell attachmentCell;
    protected TextCell todoCell;
    protected TextCell noteCell;
    protected TextCell editingTodoCell;
    protected TextCell calendarCell;
    /**
     * A single checkbox backs the one editor shared by columns 0, 2, 12 and 13; its value is never
     * read because setValueFor toggles state from the message itself.
     */
    private final JCheckBox checkBox = new JCheckBox();
    protected MailboxController listHost;
    protected com.uvc.AppContext session;
    /**
     * When editingRow and editingColumn match a row and one of columns 0, 2, 12 or 13,
     * cellValueFor returns the hover cell instead of the empty one.
     */
    MessageRow editingRow = null;
    int editingColumn = -1;
    /**
     * Set to true only while buildRows filters messages, and reset once the filtered list is
     * built.
     */
    boolean fetchingRecipients = false;
    private CategoryComboBox categoryCombo;
    /**
     * Static, so every instance shares the formats that the latest fetchFolderMessages call loaded
     * from the controller; cells built before any load receive whatever these hold at that time.
     */
    static DateFormat dateFormat;
    static DateFormat timeFormat;
    static DateFormat dateTimeFormat;
    /**
     * Refreshed by cellValueFor whenever its day of month differs from the current one.
     */
    private Calendar today = Calendar.getInstance();
    /**
     * Last column passed to sortRows; it is compared with the next sort column to detect a change
     * into or out of the recipient columns.
     */
    private int sortedColumn = -1;
    /**
     * Messages whose recipients some thread is currently querying; fetchRecipientsFor claims and
     * releases entries under this list's own monitor so concurrent calls do not query the same
     * message twice.
     */
    private final ArrayList recipientsInProgress = new ArrayList(1000);

    /**
     * Sets Received (column 6) as the default sort and then replaces the icon of each icon column;
     * the cells created afterwards reuse those column icons, so the icon assignments must come
     * first.
     */
    MessageTableModel2(JTable jTable, MailboxController listHost, com.uvc.AppContext session) {
        super(jTable);
        this.setDefaultSortColumn(6);
        this.setColumns(this.columns);
        this.listHost = listHost;
        this.session = session;
        // The Task/Note column is hidden when the task module is not active for this session.
        if (!session.isModuleActive(ApplicationInterface.ModuleType.TASK)) {
            this.columns[13].visible = false;
        }
        this.columns[0].icon = IconLoader.getIcon("Messenger/Flagged1", true);
        this.columns[1].icon = IconLoader.getIcon("Messenger/Attached", true);
        this.columns[2].icon = IconLoader.getIcon("Messenger/Unread", true);
        // The category column header uses a plain colour swatch rather than a loaded image.
        this.columns[7].icon = new ColorIcon(new Color(204, 204, 0), 14);
        this.columns[11].icon = IconLoader.getIcon("Messenger/HighPriority", true);
        this.columns[12].icon = IconLoader.getIcon("Messenger/Junk", true);
        this.columns[13].icon = IconLoader.getIcon("ToDo16", true);
        this.junkCell = new TextCell("", new CellStyle(null, IconLoader
                .getIcon("Messenger/Junk", true)), 1);
        this.emptyCell = new TextCell("", null, 0);
        this.flaggedCell = new TextCell("", new CellStyle(null,
                this.columns[0].icon), 1);
        this.attachmentCell = new TextCell("", new CellStyle(null,
                this.columns[1].icon), 1);
        ImageIcon image = new ImageIcon(PopupMenuUtils.getCompletedImage(true));
        this.iconCell = new TextCell("", new CellStyle(null,
                image), 2);
        this.warnCell = new TextCell("", new CellStyle(null, IconLoader
                .getIcon("Messenger/Warn", true)), 1);
        this.readCell = new TextCell("", new CellStyle(null,
                this.columns[2].icon), 3);
        this.repliedCell = new TextCell("", new CellStyle(null, IconLoader
                .getIcon("Messenger/Replied", true)), 1);
        this.forwardedCell = new TextCell("", new CellStyle(null,
                IconLoader.getIcon("Messenger/Forwarded", true)), 2);
        this.repliedForwardedCell = new TextCell("", new CellStyle(
                null, IconLoader.getIcon("Messenger/RepliedForwarded", true)), 1);
        this.highPriorityCell = new TextCell("", new CellStyle(null,
                IconLoader.getIcon("Messenger/HighPriority", true)), 2);
        this.lowPriorityCell = new TextCell("", new CellStyle(null,
                IconLoader.getIcon("Messenger/LowPriority", true)), 0);
        this.todoCell = new TextCell("", new CellStyle(null,
                this.columns[13].icon), 1);
        this.noteCell = new TextCell("", new CellStyle(null,
                IconLoader.getIcon("Note16", true)), 2);
        this.calendarCell = new TextCell("", new CellStyle(null,
                IconLoader.getIcon("Calendar16", true)), 3);
        // Hover variants wrap the same icons as the normal cells, so the hover look follows any
        // change to the column icons above.
        this.editingFlagCell = new TextCell("",
                new CellStyle(null, HistoryTable.createHoverIcon(this.columns[0].icon)), 1);
        this.editingJunkCell = new TextCell("", new CellStyle(null,
                HistoryTable.createHoverIcon(IconLoader.getIcon("Messenger/Junk", true))),
                1);
        this.editingReadCell = new TextCell("",
                new CellStyle(null, HistoryTable.createHoverIcon(this.columns[2].icon)), 1);
        this.editingTodoCell = new TextCell("",
                new CellStyle(null, HistoryTable.createHoverIcon(this.columns[13].icon)), 1);
    }

    /**
     * Creates the category combo that setValueFor reads for column 7, so a category edit before
     * this call has no combo to read; the table argument is not used here.
     */
    void installEditors(HistoryTable table) {
        this.categoryCombo = new CategoryComboBox();
        this.categoryCombo.setRenderer(new CategoryRenderer(true, false));
        this.categoryCombo.setPopupWidth(350);
        // One editor instance is shared by the four toggle columns; because its value is ignored,
        // it only has to start and stop editing.
        DefaultCellEditor editor = new DefaultCellEditor(this.checkBox);
        this.columns[0].cellEditor = editor;
        this.columns[2].cellEditor = editor;
        this.columns[12].cellEditor = editor;
        this.columns[13].cellEditor = editor;
        // The category column gets its own editor over the combo box, whose selected item
        // setValueFor reads when the edit is committed.
        editor = new DefaultCellEditor(this.categoryCombo);
        this.columns[7].cellEditor = editor;
    }

    /** True while the rows are being replaced (MessageLoadTask): selection events then come from the rebuild. */
    private volatile boolean updating;

    /**
     * The field is volatile, so a value written by the loading thread is visible to the thread
     * that reads it.
     */
    boolean isUpdating() {
        return updating;
    }

    void setUpdating(boolean updating) {
        this.updating = updating;
    }

    /**
     * Returns the model's own row list, so changes through it, as in removeRow, alter the model
     * directly.
     */
    public List getRows() {
        return this.getRowList();
    }

    /** Grouped rows (by recipient) are scrolled to through the table's own scrolling. */
    boolean hasCustomScrolling() {
        return this.isGrouped();
    }

    /**
     * Casts without a check; every entry of the list is expected to be a MessageRow.
     */
    MessageRow rowAt(int row) {
        return (MessageRow) this.getRows().get(row);
    }

    MessageData messageAt(int row) {
        return ((MessageRow) this.getRows().get(row)).message;
    }

    /**
     * Removes from the backing list only; this method fires no table change event.
     */
    void removeRow(int row) {
        this.getRows().remove(row);
    }

    /**
     * Every column reports TextCell, even though getValueAt can also return an empty string or a
     * cached group cell.
     */
    @Override
    public Class getColumnClass(int column) {
        return TextCell.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Rows outside 0 to getRowCount() minus one are never editable rather than raising an
        // index error.
        return row >= 0 && row < this.getRowCount() ? this.isCellEditableFor(this.getRows().get(row), column)
                : false;
    }

    /**
     * Applies the editing rules to a row object, which lets callers that hold a row rather than an
     * index, such as canEditCell, use the same rules.
     */
    public boolean isCellEditableFor(Object rowValue, int column) {
        if (!(rowValue instanceof MessageRow)) {
            return false;
        } else {
            MessageRow item = (MessageRow) rowValue;
            // Nothing is editable when the controller refuses to edit the message, whatever the
            // column.
            if (!this.listHost.canEditMessage(item.message)) {
                return false;
            } else if (column != 7 && column != 0 && column != 13) {
                if (column == 2) {
                    // The read-state column is editable for every message type except type 5.
                    return item.message.getMessageType() != 5;
                } else {
                    // Column 12 is editable only for received incoming messages that are not of
                    // type 5; every other column returns false.
                    return column == 12 ? item.message.isReceived() && item.message.isIncomingMessage()
                            && item.message.getMessageType() != 5 : false;
                }
            } else {
                return true;
            }
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        // Out-of-range rows are ignored silently.
        if (row >= 0 && row < this.getRowCount()) {
            this.setValueFor(value, this.getRows().get(row), column);
        }
    }

    /**
     * The value argument is not used: each edit toggles or applies state read from the message or
     * from the category combo, then hands it to the controller.
     */
    public void setValueFor(Object value, Object rowValue, int column) {
        if (rowValue instanceof MessageRow) {
            MessageRow item = (MessageRow) rowValue;
            // Editing the group column discards the cached grouping cell so cellValueFor builds it
            // again with the new state.
            if (column == this.getGroupColumn()) {
                item.recipientItem = null;
            }

            switch (column) {
            case 0:
                if (this.listHost.canEditMessage(item.message)) {
                    // Follow-up toggle: any follow-up flags above 0 pass 0, otherwise 1, keeping
                    // the existing follow-up date; for example flags 2 pass 0, flags 0 pass 1.
                    this.listHost.updateContactDate(item.message, item.message.getFollowUpFlags() > 0 ? 0 : 1,
                            item.message.getFollowUpDate());
                }
                break;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            default:
                break;
            case 2:
                // The current isUnread() value and the constant 128 go to setMessageFlags; what
                // those arguments change is decided there.
                this.listHost.setMessageFlags(new MessageData[] { item.message }, false,
                        item.message.isUnread(), 128, true, false);
                break;
            case 7:
                CategoryItem selected = (CategoryItem) this.categoryCombo.getSelectedItem();
                // A null selection, such as an empty combo, leaves the categories unchanged.
                if (selected != null) {
                    // The category name and the inverse of the item's checked state go to the
                    // controller for this one message.
                    this.listHost.applyCategory(new MessageData[] { item.message },
                            selected.toString(), !selected.isChecked());
                }
                break;
            case 12:
                // Passes the inverse of isFlagged(), the same state that column 12 shows as the
                // junk icon, so each commit toggles what the cell displays.
                this.listHost.setMessageFlags(new MessageData[] { item.message }, true,
                        !item.message.isFlagged(), 8192, true, false);
                break;
            case 13:
                // Column 13 does not toggle a value; committing an edit opens a new task link for
                // the message.
                this.listHost.openContactLink(item.message, "NewContactLinkTaskAction", true, false);
            }

        }
    }

    /**
     * Narrower than isCellEditableFor: the category column 7 is excluded, leaving only the
     * checkbox columns 0, 2, 12 and 13.
     */
    public boolean canEditCell(int row, int column) {
        if (row >= 0 && row < this.getRowCount()) {
            return this.isCellEditableFor(this.getRows().get(row), column)
                    && (column == 0 || column == 2 || column == 12 || column == 13);
        } else {
            return false;
        }
    }

    // Builds the path from the root down to the given node, the node itself being the last entry.
    public Object[] rowValuesWith(Object node, int depth) {
        // The recursion ends at the root, whose null parent allocates an array sized to the depth
        // reached; a null node at depth 0 yields null instead.
        if (node == null) {
            return depth == 0 ? null : new Object[depth];
        } else {
            // Depth counts this node, so each level writes to index length minus depth. For C
            // under B under A, the call on C reaches null at depth 3, allocates three slots, and
            // places A at 0, B at 1 and C at 2.
            ++depth;
            com.uvc.ui.tree.ItemCallback parent;
            if (node instanceof MessageRow) {
                // Message rows reach their parent through their callback, and tree nodes through
                // getParent.
                parent = ((MessageRow) node).getCallback();
            } else {
                parent = ((com.uvc.ui.tree.ItemCallback) node).getParent();
            }

            Object[] path = this.rowValuesWith(parent, depth);
            path[path.length - depth] = node;
            return path;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        // Out-of-range rows yield an empty string instead of raising an index error.
        if (row >= 0 && row < this.getRowCount()) {
            Object rowValue = this.getRows().get(row);
            return this.cellValueFor(rowValue, column);
        } else {
            return "";
        }
    }

    /**
     * Builds a fresh TextCell for text columns and returns a shared icon cell for icon columns;
     * the casts assume row is a MessageRow.
     */
    public Object cellValueFor(Object row, int col) {
        MessageRow item = (MessageRow) row;
        // In grouped mode the group column reuses the cell cached on the row, so the group value
        // stays stable until setValueFor or sortByColumn clears it.
        if (this.isGrouped() && col == this.getGroupColumn() && item.recipientItem != null)
            return item.recipientItem;

        // Calendar field 5 is the day of month; the stored calendar is replaced once the day
        // changes.
        if (this.today.get(5) != Calendar.getInstance().get(5)) {
            this.today = Calendar.getInstance();
        }
        TextCell cell = null;
        switch (col) {
        // The checks run in priority order: a due follow-up shows the warning, then flags 1 show
        // the flag, flags 2 the completed icon, and only then the hover icon while this cell is
        // being edited.
        case 0:
            if (item.message.isFollowUpDue())
                return this.warnCell;

            if (item.message.getFollowUpFlags() == 1)
                return this.flaggedCell;

            if (item.message.getFollowUpFlags() == 2)
                return this.iconCell;

            if (this.editingRow == item && this.editingColumn == col) {
                return this.editingFlagCell;
            }

            return this.emptyCell;
        case 1:
            // Bit 0x1000 of the message flags selects the attachment icon.
            if ((item.message.getMessageFlags() & 0x1000) > 0) {
                return this.attachmentCell;
            }
            return this.emptyCell;
        case 2:
            // Bits 0x8 and 0x20 are tested together first so a message with both shows the
            // combined icon; the unread icon is reached only when neither bit is set.
            if ((item.message.getMessageFlags() & 0x8) > 0 && (item.message.getMessageFlags() & 0x20) > 0)
                return this.repliedForwardedCell;

            if ((item.message.getMessageFlags() & 0x8) > 0)
                return this.repliedCell;

            if ((item.message.getMessageFlags() & 0x20) > 0)
                return this.forwardedCell;

            if (item.message.isUnread())
                return this.readCell;

            if (this.editingRow == item && this.editingColumn == col) {
                return this.editingReadCell;
            }

            return this.emptyCell;
        case 3:
            cell = new TextCell("", item
                    .buildStyle(this.listHost.categories), null);
            // From column: an incoming message with sender data shows the sender.
            if (item.message.isIncomingMessage() && item.message.isFromUserInfoSet()) {
                item.setRecipientText(item.message.getFrom(), cell);
            } else {
                // Otherwise the account of the message is looked up; an outgoing message with a
                // known account shows that account's address instead of the stored sender.
                MessageContent content = this.listHost.findAccountForMessage(item.message, false);
                // Incoming messages, and outgoing ones without an account, fall back to the
                // sender, and the text stays blank when no sender data exists.
                if (item.message.isIncomingMessage() || content == null) {
                    if (item.message.isFromUserInfoSet())
                        item.setRecipientText(item.message.getFrom(), cell);
                } else {
                    cell.text = content.getAddress();
                }
            }
            break;
        case 4:
            cell = new TextCell("", item
                    .buildStyle(this.listHost.categories), null);
            // When recipients are not loaded yet the cell stays blank and a load is requested from
            // the controller, so the text appears on a later call after the load.
            if (item.message.needsRecipientLoad()) {
                this.listHost.loadRecipientsFor(item.message);
            } else {
                item.setRecipientText(item.message.getRecipients(), cell);
            }
            break;
        case 5:
            cell = new TextCell(item.message.getSubject(), item
                    .buildStyle(this.listHost.categories), null);
            break;
        // The date cell learns whether this is the current sort column.
        case 6:
            cell = item.buildDateItem(item.message.getReceivedDate(), dateFormat,
                    timeFormat, dateTimeFormat, false, this.sortColumn == col,
                    this.listHost.categories);
            break;
        case 7:
            // A null category name is replaced with an empty string on the message itself, not
            // only in the cell.
            if (item.message.categoryName == null) {
                item.message.categoryName = "";
            }

            cell = new TextCell(item.message.categoryName, null, null);
            item.applyStyle(cell, this.listHost.categories);
            break;
        case 8:
            // The sort value casts messageSize to long before adding attachmentsSize, so that sum
            // is done in long arithmetic while the text uses the int sum.
            cell = new TextCell(StringUtils.formatSize(item.message.messageSize
                    + item.message.attachmentsSize, false),
                    item.buildStyle(this.listHost.categories),
                    (long) item.message.messageSize + item.message.attachmentsSize);
            break;
        case 9:
            MessageContent content = this.listHost.findAccountForMessage(item.message, false);
            cell = new TextCell("", item
                    .buildStyle(this.listHost.categories), null);
            if (content != null) {
                cell.text = content.toString();
            }
            break;
        case 10:
            // Messages of type 3 or 4 get blank text with the epoch date as value, so they sort as
            // the oldest date.
            if (item.message.getMessageType() == 3
                    || item.message.getMessageType() == 4) {
                cell = new TextCell("", item
                        .buildStyle(this.listHost.categories), MessageRow.epochDate);
            } else {
                cell = item.buildDateItem(item.message.getSentDate(), dateFormat, timeFormat, dateTimeFormat,
                                false, this.sortColumn == col, this.listHost.categories);
            }
            break;
        case 11:
            // Priority 2 shows the high icon and 0 the low icon; any other priority shows nothing.
            if (item.message.getPriority() == 2) {
                return this.highPriorityCell;
            }
            if (item.message.getPriority() == 0) {
                return this.lowPriorityCell;
            }
            return this.emptyCell;
        case 12:
            // The junk column shows its icon when isFlagged() is true, the same state that
            // setValueFor toggles for column 12.
            if (item.message.isFlagged()) {
                return this.junkCell;
            }
            if (this.editingRow == item && this.editingColumn == col) {
                return this.editingJunkCell;
            }
            return this.emptyCell;
        case 13:
            // Only one icon is shown: bit 0x10 of statusFlags wins over 0x40, which wins over
            // 0x20.
            if ((item.message.statusFlags & 0x10) > 0) {
                return this.noteCell;
            }
            if ((item.message.statusFlags & 0x40) > 0) {
                return this.todoCell;
            }
            if ((item.message.statusFlags & 0x20) > 0) {
                return this.calendarCell;
            }
            if (this.editingRow == item && this.editingColumn == col) {
                return this.editingTodoCell;
            }
            return this.emptyCell;
        default:
            break;
        }

        // Only cells built in this call reach here; when this column is the group column the cell
        // is cached on the row for the grouping check at the top.
        if (cell != null) {
            if (col == this.getGroupColumn()) {
                item.recipientItem = cell;
            }

            return cell;
        } else {
            return "";
        }
    }

    /**
     * With useSortColumn false, the Received column sorts on the raw date object and other columns
     * on their cell value. With it true, the key comes from the current sortColumn instead, and is
     * null when the requested column is the sort column.
     */
    public Object sortKeyFor(Object row, int column, boolean useSortColumn) {
        MessageRow item = (MessageRow) row;
        if (!useSortColumn) {
            if (column == 6) {
                return item.message.getReceivedDate();
            } else {
                return this.cellValueFor(row, column);
            }
        } else if (column == this.sortColumn) {
            return null;
        } else if (this.sortColumn == 6) {
            return item.message.getReceivedDate();
        } else {
            return this.cellValueFor(row, this.sortColumn);
        }
    }

    @Override
    protected void sortRows(int column, boolean ascending) {
        // The controller's recipientColumnsActive flag and tree are touched only when the sort
        // column changes: moving to From or To (3, 4) sets the flag and refreshes, and moving
        // elsewhere clears it and refreshes only if it was set.
        if (this.sortedColumn != column) {
            if (column != 3 && column != 4) {
                if (this.listHost.recipientColumnsActive) {
                    this.listHost.recipientColumnsActive = false;
                    this.listHost.getTree().refresh();
                }
            } else {
                this.listHost.recipientColumnsActive = true;
                this.listHost.getTree().refresh();
            }
        }

        this.sortedColumn = column;
        // Only the Received and SentDate columns use the custom comparator; others sort through
        // the superclass.
        if (column != 6 && column != 10) {
            super.sortRows(column, ascending);
        } else {
            // Messages with a due follow-up are kept apart from the date ordering.
            Collections.sort(this.getRowList(), (MessageRow first, MessageRow second) -> {
                // In ascending order a message with a due follow-up compares greater and goes to
                // the end, and in descending order it comes first; two due messages are compared
                // by date like the rest.
                if (first.message.isFollowUpDue() && !second.message.isFollowUpDue()) {
                    return ascending ? 1 : -1;
                } else if (second.message.isFollowUpDue() && !first.message.isFollowUpDue()) {
                    return ascending ? -1 : 1;
                } else {
                    Object firstKey = this.sortKeyFor(first, column, false);
                    Object secondKey = this.sortKeyFor(second, column, false);
                    // Column 6 compares Date keys and column 10 compares the TextCell values cast
                    // to Comparable; a null first key sorts before the other key.
                    int result = firstKey != null ? ((Comparable) firstKey).compareTo(secondKey) : -1;
                    return ascending ? result : -result;
                }
            });
        }
    }

    @Override
    public void sortByColumn(int column, boolean ascending) {
        // Recipient preparation and cache clearing happen only when rows exist; the superclass
        // sort runs either way.
        if (this.getRows() != null && this.getRowCount() > 0) {
            // Sorting by To needs every recipient loaded for the selected folder.
            if (column == 4 && this.listHost.getSelectedFolder() != null) {
                // On the first request for this column, the column and direction are stored as
                // pending and the folder is selected again, and the method returns without
                // sorting.
                if (!this.listHost.getSelectedFolder().needsLoad && this.pendingSortColumn != column) {
                    this.pendingSortColumn = column;
                    this.sortAscending = ascending;
                    this.listHost.selectFolder(this.listHost.getSelectedFolder(), true, true, false);
                    return;
                }

                // When the column is already pending and the folder is still not marked needsLoad,
                // all recipients are fetched synchronously under the wait cursor (predefined
                // cursor 3) before sorting.
                if (!this.listHost.getSelectedFolder().needsLoad) {
                    UVCLogger.log(UVCLogger.DEBUG, "sortByColumn calling fetchAllRecipients!");
                    this.listHost.setCursor(Cursor.getPredefinedCursor(3));
                    this.fetchAllRecipients(this.listHost.getSelectedFolder(), false);
                    this.listHost.setCursor(null);
                }
            }

            // The loop body is empty; its update clause clears every row's cached group cell so
            // the next cellValueFor builds it again under the new order.
            for (Iterator iterator = this.getRows().iterator(); iterator.hasNext(); ((MessageRow) iterator.next()).recipientItem = null) {
            }
        }

        super.sortByColumn(column, ascending);
    }

    String tableName() {
        return "Message Table";
    }

    /**
     * Caller must not depend on the returned list being new: when no reload is needed the folder's
     * current list is returned as is.
     */
    private ArrayList fetchFolderMessages(FolderNode folder, ArrayList newMessages) {
        synchronized (folder) {
            ArrayList current = folder.getItems();
            if (!folder.needsReload()) {
                return current;
            }

            // The new empty list is installed on the folder and registered with the controller
            // before it is filled, so both hold the same list object being loaded.
            ArrayList items = new ArrayList();
            folder.setItems(items);
            this.listHost.putFolderMessages(folder, items);
            // New-item count before reloading (pending minus flagged pending), kept for
            // updateFolderCount to detect a change.
            int previousNewCount = folder.getPendingCount() - folder.getFlaggedPendingCount();
            Calendar cutoff = Calendar.getInstance();
            // Calendar field 5 is the day of month, so the cutoff lies 14 days before now; only
            // messages received after it are collected as new.
            cutoff.add(5, -14);
            // The static formats are refreshed on every reload, for all instances of this model.
            dateFormat = this.listHost.getDateFormat(1);
            timeFormat = this.listHost.getDateFormat(0);
            dateTimeFormat = this.listHost.getDateFormat(3);
            // Counts are zeroed before the messages are added; setCounts afterwards receives the
            // final list size.
            folder.setCounts(0, 0, 0, 0, 0);
            // Mode 0 of MessageResultSet reads the message rows of this one folder; a null result
            // set leaves the folder empty but still marks it loaded.
            ResultSetInterface resultSet = (new MessageResultSet(0, folder
                    .getData().getType(), folder.getData().getFolderCode(),
                    folder.getData().getUserCode(), null,
                    this.session)).getResultSet();
            if (resultSet != null) {
                (new com.uvc.CompletionLatch()).setActive(false);
                ArrayList<MessageData> messages = this.readMessages(folder.getData(), resultSet, 0);
                resultSet.close();

                // Every message is added to the folder; only some are also collected into
                // newMessages, and nothing is collected when newMessages is null.
                for (MessageData message : messages) {
                    folder.addItem(message);
                    // Collect recent messages of the user's own inbox folders.
                    if (newMessages != null && (message.statusFlags & 2048) > 0
                            && folder.getData().getUserCode() == this.session.getGlobalPool().getUserIDCode()
                            && (folder == this.listHost.draftsFolder || folder.getData().isIMAPInboxFolder())
                            && message.getReceivedDate().getTime() > cutoff.getTimeInMillis()) {
                        newMessages.add(message);
                    }
                }
            }

            folder.setCounts(items.size(), -1, -1, -1, -1);
            // Compares the count from before the reload with the new one and stores and sends a
            // new setting only if it changed.
            this.updateFolderCount(folder, previousNewCount);
            folder.markLoaded();
            return items;
        }
    }

    /**
     * Runs for every folder except drafts, unless drafts is also the root, and only for the
     * current user's folders. For example a count going from 3 to 5 stores and sends a setting
     * carrying the string for 5, while an unchanged 3 does nothing.
     */
    private void updateFolderCount(FolderNode folder, int previousNewCount) {
        if (folder != this.listHost.draftsFolder || this.listHost.rootFolder == this.listHost.draftsFolder) {
            if (folder.getData().getUserCode() == this.session.getGlobalPool().getUserIDCode()
                    && previousNewCount != folder.getPendingCount() - folder.getFlaggedPendingCount()) {
                // The setting is applied locally to the user preferences first and then sent
                // through GroupPermissionQuery with the folder owner's code.
                UserColorsAndSettingsData setting = FolderSettings.createCountSetting(folder.getData(), 100,
                        false, UserColorsAndSettingsData.numNewItemsToString(
                                folder.getPendingCount() - folder.getFlaggedPendingCount()));
                ((UserPreferences) this.session.getUserPreferenceData()).applySetting(setting);
                common.groups.GroupPermissionQuery.send(this.session.getGlobalPool(), setting, folder.getData().getUserCode(), false);
            }

        }
    }

    /**
     * Holds the folder's monitor for the whole load; the branches that call fetchFolderMessages
     * then also lock each source folder, taking the outer folder's lock before the inner one.
     */
    ArrayList fetchMessages(FolderNode folder, ArrayList newMessages) {
        ArrayList items;
        synchronized (folder) {
            items = folder.getItems();
            // Cached items are reused only for ordinary folders; folders with folderKeys are
            // rebuilt on every call.
            if (items != null && folder.folderKeys == null && !folder.needsReload()) {
                return items;
            }

            // Set while loading and cleared in the finally block, so an exception thrown during
            // the load still resets it.
            folder.loaded = true;

            try {
                // A folder with folderKeys combines the messages of the folders it resolves to;
                // null entries are skipped and no new messages are collected.
                if (folder.folderKeys != null) {
                    items = new ArrayList();
                    folder.setItems(items);
                    this.listHost.putFolderMessages(folder, items);
                    FolderNode[] folders = folder.resolveFolders(this.listHost.getFolderNodes());

                    for (int index = 0; index < folders.length; ++index) {
                        if (folders[index] != null) {
                            items.addAll(this.fetchFolderMessages(folders[index], null));
                        }
                    }

                    folder.setCounts(items.size(), -1, -1, -1, -1);
                    folder.markLoaded();
                } else if (folder == this.listHost.inboxFolder) {
                    // The all-folders search view (Search all folders): the messages of the user's folders that the
                    // search over all folders (GV_SearchUserMessagesAllFolders_800) finds for the search text.
                    items = new ArrayList();
                    folder.setItems(items);
                    this.listHost.putFolderMessages(folder, items);
                    // Search text is wrapped in percent signs, a SQL LIKE substring pattern; the
                    // returned set holds database codes of matching messages.
                    java.util.HashSet found = this.listHost.messageStore.searchMessages(folder.getData().getUserCode(), 0,
                            null, null, null, true, true, true, false, "%" + this.listHost.searchText + "%");
                    // Each ordinary folder of the same user is loaded, and only messages whose
                    // code is in the found set are kept.
                    for (FolderNode each : (ArrayList<FolderNode>) this.listHost.getFolderNodes()) {
                        // the merged inbox (rootFolder) only shows the messages of the inbox folders
                        if (each.folderKeys == null && each.getData().getUserCode() == folder.getData().getUserCode()
                                && (each != this.listHost.rootFolder || this.listHost.rootFolder == this.listHost.draftsFolder)) {
                            for (MessageData message : (ArrayList<MessageData>) this.fetchFolderMessages(each, null)) {
                                if (found.contains(message.getDBCode())) {
                                    items.add(message);
                                }
                            }
                        }
                    }
                    folder.setCounts(items.size(), -1, -1, -1, -1);
                    folder.markLoaded();
                } else if (folder != this.listHost.rootFolder || this.listHost.rootFolder == this.listHost.draftsFolder) {
                    items = this.fetchFolderMessages(folder, newMessages);
                } else {
                    // Merged inbox: the root node combines the user's inbox folders (local and IMAP).
                    items = new ArrayList();
                    folder.setItems(items);
                    this.listHost.putFolderMessages(folder, items);
                    // Counts are summed over the inbox folders, for example pending counts 2 and 3
                    // give 5 for the merged node.
                    int previousNewCount = folder.getPendingCount() - folder.getFlaggedPendingCount();
                    int pendingCount = 0;
                    int rootCount = 0;
                    int flaggedCount = 0;
                    int flaggedPendingCount = 0;

                    // Only inbox folders owned by the current user are merged.
                    for (FolderNode accountFolder : this.listHost.getInboxFolders()) {
                        if (accountFolder.getData().getUserCode() == this.session.getGlobalPool().getUserIDCode()) {
                            items.addAll(this.fetchFolderMessages(accountFolder, newMessages));
                            pendingCount += accountFolder.getPendingCount();
                            rootCount += accountFolder.getRootCount();
                            flaggedCount += accountFolder.getFlaggedCount();
                            flaggedPendingCount += accountFolder.getFlaggedPendingCount();
                        }
                    }

                    folder.setCounts(items.size(), pendingCount, rootCount, flaggedCount, flaggedPendingCount);
                    this.updateFolderCount(folder, previousNewCount);
                    folder.markLoaded();
                }
            } finally {
                folder.loaded = false;
            }

            return items;
        }
    }

    /**
     * The result-set cache is refreshed outside the folder lock, only when the folder has no items
     * yet or combines other folders.
     */
    ArrayList buildRows(FolderNode folder, ArrayList newMessages, boolean filterActive, boolean searchActive) {
        if (folder.getItems() == null || folder.folderKeys != null) {
            MessageResultSet.refreshIfNeeded(folder.getData().getUserCode(),
                    this.session, true);
        }

        synchronized (folder) {
            ArrayList<MessageData> messages = this.fetchMessages(folder, newMessages);
            ArrayList rows;
            // Without a filter or search every message becomes a row; otherwise only messages that
            // the controller's Messenger filter accepts.
            if (!filterActive && !searchActive) {
                rows = new ArrayList(messages.size());

                for (MessageData message : messages) {
                    rows.add(new MessageRow(message, null));
                }
            } else {
                this.fetchingRecipients = true;
                // Capacity starts at half the message count and is trimmed afterwards.
                rows = new ArrayList(messages.size() / 2);

                for (MessageData message : messages) {
                    if (this.listHost.matchesFilter(ApplicationInterface.ModuleType.MESSENGER, message)) {
                        rows.add(new MessageRow(message, null));
                    }
                }

                rows.trimToSize();
                this.fetchingRecipients = false;
            }

            return rows;
        }
    }

    /**
     * Reads every row of the result set into MessageData, dropping some by folder and flag rules,
     * and marks everything read when the folder is the sent folder.
     */
    public ArrayList readMessages(GroupFolderData folderData, ResultSetInterface resultSet, int mode) {
        ArrayList messages = new ArrayList();
        FolderNode folder = this.listHost.getFolderPanel(folderData);
        // One owner recipient, built from the folder's user, is shared by every message read in
        // this call.
        MessageRecipientData owner = new MessageRecipientData(0,
                this.session.getMessengerModule().getUserInfoDataFromCode(folderData.getUserCode(), ""));

        while (resultSet.moveNext()) {
            MessageData message = MessageData.fromDbRow(resultSet, folderData, folderData.getUserCode(), mode, owner);
            // In the folder with type 0 and code 0, a message whose statusFlags masked with 768
            // equal 256 is dropped unless bit 4096 is set; for example statusFlags 256 are dropped
            // there while 256 plus 4096 are kept. Command 7 messages are dropped from type 2
            // folders.
            if (message != null && (folderData.getType() != 0 || folderData.getFolderCode() != 0
                    || (message.statusFlags & 768) != 256 || (message.statusFlags & 4096) != 0) && (message.getCmd() != 7 || folderData.getType() != 2))
                messages.add(message);
        }

        // Messages in the sent folder are all forced to the read state regardless of stored flags.
        if (this.listHost.isSentFolder(folder)) {
            Iterator iterator = messages.iterator();

            while (iterator.hasNext()) {
                ((MessageData) iterator.next()).setUnread(false);
            }
        }

        return messages;
    }

    /**
     * With quick true, messages lacking a source or destination user code are skipped and
     * needsLoad is not set on the folders.
     */
    void fetchAllRecipients(FolderNode folder, boolean quick) {
        if (folder != null && folder.getItems() != null) {
            FolderNode[] folders = new FolderNode[] { folder };
            // Folders built from other folders expand to those folders, and the merged root
            // expands to the inbox folders.
            if (folder.folderKeys != null) {
                folders = folder.resolveFolders(this.listHost.getFolderNodes());
            } else if (folder == this.listHost.rootFolder && this.listHost.rootFolder != this.listHost.draftsFolder) {
                folders = this.listHost.getInboxFolders();
            }

            // One latch slot per folder; slots stay null for folders run inline or without items,
            // and the wait loop skips them.
            com.uvc.CompletionLatch[] latches = new com.uvc.CompletionLatch[folders.length];

            for (int index = 0; index < folders.length; ++index) {
                if (folders[index] == null) {
                    continue;
                }

                ArrayList messages = folders[index].getItems();
                if (messages == null) {
                    UVCLogger.log(UVCLogger.DEBUG, "fetchAllRecipients messageList null for: " + folders[index].toString());
                } else {
                    final ArrayList pending = new ArrayList(messages.size() / 2);

                    for (MessageData message : (ArrayList<MessageData>) messages) {
                        // Messages whose recipients are already loaded are skipped, and in quick
                        // mode so are those with a source or destination code of -1.
                        if (!message.needsRecipientLoad() || quick
                                && (message.getSrcUserIDCode() == -1 || message.getDestUserIDCode() == -1)) {
                            continue;
                        }
                        // Messages without bit 64 of their flags and with a destination user are
                        // refreshed in place without a database query.
                        if ((message.getMessageFlags() & 64) == 0 && message.getDestUserIDCode() != -1) {
                            message.refreshRecipients();
                            continue;
                        }
                        pending.add(message);
                        // Scanning stops at 501 pending messages; that size then makes the task
                        // query the whole folder instead.
                        if (pending.size() > 500) {
                            break;
                        }
                    }

                    final FolderNode target = folders[index];
                    final com.uvc.CompletionLatch latch = new com.uvc.CompletionLatch();
                    Runnable task = () -> {
                        // Beyond 500 messages all recipients of the folder are read at once.
                        if (pending.size() > 500) {
                            this.loadRecipients(target.getData(), messages);
                        } else {
                            this.fetchRecipientsFor(target.getData(), pending);
                        }

                        target.sorted = true;
                        if (!quick) {
                            target.needsLoad = true;
                        }

                        latch.release();
                    };
                    // Several folders are loaded in parallel on the session thread pool, while a
                    // single folder runs on the calling thread.
                    if (folders.length > 1) {
                        latches[index] = latch;
                        this.session.getThreadPool().invokeInBackground(task);
                    } else {
                        task.run();
                    }
                }
            }

            for (com.uvc.CompletionLatch latch : latches) {
                // Each latch is awaited up to 30000 ms; a timeout is only logged and the method
                // continues with whatever has loaded.
                if (latch != null && !latch.waitFor(30000)) {
                    UVCLogger.log(UVCLogger.DEBUG, "fetchAllRecipients doWait timedout: " + folder);
                }
            }

            // The requested folder is marked even when its own load went through expanded folders.
            folder.sorted = true;
            if (!quick) {
                folder.needsLoad = true;
            }

        } else {
            UVCLogger.log(UVCLogger.DEBUG, "fetchAllRecipients messageList null for: " + folder);
        }
    }

    /**
     * The second parameter holds MessageData objects; every one of them gets its recipients built,
     * with an empty list when the query returned none.
     */
    private void loadRecipients(GroupFolderData folderData, List folders) {
        ResultSetInterface resultSet = (new MessageResultSet(1, folderData.getType(),
                folderData.getFolderCode(), folderData.getUserCode(), null,
                this.session)).getResultSet();
        if (resultSet == null) {
            return;
        }

        // Recipient rows are grouped by message code into lists so each message is matched in one
        // map lookup.
        HashMap recipientsByMessage = new HashMap(folders.size() * 2);

        while (resultSet.moveNext()) {
            RecipientRow recipient = RecipientRow.readRecipient(resultSet);
            if (recipient != null) {
                ArrayList recipients = (ArrayList) recipientsByMessage.get(recipient.messageCode);
                if (recipients == null) {
                    recipients = new ArrayList(1);
                    recipientsByMessage.put(recipient.messageCode, recipients);
                }

                recipients.add(recipient);
            }
        }

        resultSet.close();
        // The map is only read during the parallel pass, after all writes to it have finished.
        folders.parallelStream().forEach((item) -> {
            ArrayList recipients = (ArrayList) recipientsByMessage.get(((MessageData) item).getDBCode());
            if (recipients == null) {
                recipients = new ArrayList(0);
            }
            ((MessageData) item).buildRecipients(recipients);
        });
    }

    /**
     * Loads recipients for the given messages in batches by database code, then fills any
     * still-missing ones from the destination user code.
     */
    public void fetchRecipientsFor(GroupFolderData folderData, List messages) {
        // A non-empty in-progress list means another call is loading recipients at this moment;
        // this is only logged.
        if (this.recipientsInProgress.size() > 0) {
            UVCLogger.log("Recipients fetchInProgressList size = " + this.recipientsInProgress.size());
        }

        Iterator iterator = messages.iterator();

        while (iterator.hasNext()) {
            ArrayList batch = new ArrayList(1000);
            StringBuilder codes = new StringBuilder();
            // Messages are claimed under the lock so that two threads never query the same
            // message; messages already claimed elsewhere are skipped here, not awaited.
            synchronized (this.recipientsInProgress) {
                while (iterator.hasNext()) {
                    MessageData message = (MessageData) iterator.next();
                    // Only messages needing a refresh and not already claimed join the batch,
                    // their codes joined by commas.
                    if (message.needsRecipientRefresh() && !this.recipientsInProgress.contains(message)) {
                        batch.add(message);
                        if (codes.length() > 0) {
                            codes.append(',');
                        }

                        codes.append(message.getDBCode());
                        // Keeps the list of codes within the query's size limit.
                        if (codes.length() > 7900) {
                            break;
                        }
                    }
                }

                // Claims this batch; the finally block below releases it even when the query
                // fails.
                this.recipientsInProgress.addAll(batch);
            }

            // Each pass handles one batch; the outer loop continues until the iterator is
            // exhausted.
            try {
                if (codes.length() > 0) {
                    ResultSetInterface resultSet = (new MessageResultSet(1, folderData.getType(),
                            folderData.getFolderCode(), folderData.getUserCode(), codes.toString(),
                            this.session)).getResultSet();
                    if (resultSet != null) {
                        HashMap recipientsByMessage = new HashMap(batch.size() * 2);

                        while (resultSet.moveNext()) {
                            RecipientRow recipient = RecipientRow.readRecipient(resultSet);
                            if (recipient != null) {
                                ArrayList recipients = (ArrayList) recipientsByMessage.get(recipient.messageCode);
                                if (recipients == null) {
                                    recipients = new ArrayList(1);
                                    recipientsByMessage.put(recipient.messageCode, recipients);
                                }

                                recipients.add(recipient);
                            }
                        }

                        resultSet.close();
                        // Messages that got no recipient rows still get their recipients built
                        // from an empty list.
                        batch.parallelStream().forEach((item) -> {
                            ArrayList recipients = (ArrayList) recipientsByMessage.get(((MessageData) item).getDBCode());
                            if (recipients == null) {
                                recipients = new ArrayList(0);
                            }
                            ((MessageData) item).buildRecipients(recipients);
                        });
                    }
                }
            } finally {
                synchronized (this.recipientsInProgress) {
                    this.recipientsInProgress.removeAll(batch);
                }
            }
        }

        // Fallback for messages still without recipients, such as those claimed by another thread:
        // a destination of -1 gets an empty array, otherwise a single recipient built from the
        // destination user.
        MessageRecipientData[] noRecipients = new MessageRecipientData[0];

        for (MessageData message : (List<MessageData>) messages) {
            if (message.needsRecipientLoad()) {
                if (message.getDestUserIDCode() == -1) {
                    message.setRecipients(noRecipients);
                } else {
                    message.setRecipients(new MessageRecipientData[]{new MessageRecipientData(0,
                    this.session.getMessengerModule().getUserInfoDataFromCode(
                                message.getDestUserIDCode(), null))});
                }
            }
        }
    }

    /**
     * Matches the subject first, then the first sender, then every recipient; rows outside the
     * table and texts shorter than two characters never match.
     */
    public boolean searchRow(int row, Object rowValue, String text, SearchableFeedbackInterface feedback) {
        if (row >= 0 && row < this.getRowCount()) {
            MessageRow item = this.rowAt(row);
            if (item != null && text.length() >= 2) {
                // A leading asterisk is added before each matches call; the pattern rules belong
                // to the feedback object.
                text = "*" + text;
                if (feedback.matches(item.message.getSubject(), text)) {
                    return true;
                } else {
                    String sender = null;
                    if (item.message.isFromUserInfoSet()) {
                        // Only the first entry of getFrom() is checked, and only when sender data
                        // is set.
                        sender = item.message.getFrom()[0].toString(true);
                    }

                    if (sender != null && feedback.matches(sender, text)) {
                        return true;
                    } else {
                        // Unloaded recipients for a message in the selected folder are fetched
                        // synchronously for the whole folder under the wait cursor; if still
                        // missing afterwards, the row does not match.
                        if (item.message.needsRecipientRefresh()) {
                            if (this.listHost.getSelectedFolder() != null && this.listHost.getSelectedFolder().getData().equals(item.message.getFolder())) {
                                this.listHost.setCursor(Cursor.getPredefinedCursor(3));
                                this.fetchAllRecipients(this.listHost.getSelectedFolder(), false);
                                this.listHost.setCursor(null);
                                if (item.message.needsRecipientLoad()) {
                                    return false;
                                }
                            } else {
                                // For a message in another folder a load is only requested and the
                                // row reports no match this time.
                                this.listHost.loadRecipientsFor(item.message);
                                return false;
                            }
                        }

                        MessageRecipientData[] recipients = item.message.getRecipients();

                        // Each recipient's display string is matched, skipping any that yield
                        // null.
                        for (MessageRecipientData recipient : recipients) {
                            String name = recipient.toString(true);
                            if (name != null && feedback.matches(name, text)) {
                                return true;
                            }
                        }

                        return false;
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
