/*
 * Shows a mailbox's messages in a table and layers hover bubbles, a context menu, inline cell
 * editing and drag and drop on top of the base history table. Tooltips run as a small state
 * machine. getToolTipText picks the cell and fills tooltipText and tooltipRecipients.
 * createToolTip then builds the bubble from them, and getToolTipLocation places it. Mouse handlers
 * record times that gate when a new bubble may appear. Dragging selected messages exports them
 * through a transferable. Drops either open the import wizard for file lists or move the message
 * under the drop row; the target row is kept in dropTargetRow and painted in paintComponent.
 */
package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.data.MessageRecipientData;
import com.uvc.mail.MessageContent;
import com.uvc.gui.html.HtmlUtils;
import com.uvc.ui.ActionFactory;
import com.uvc.ui.HistoryTable;
import com.uvc.ui.LimitedDocument;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.ui.DialogUtils;
import com.uvc.gui.dnd.DragImageFactory;
import com.uvc.gui.dnd.DragObject;
import com.uvc.ui.icons.IconLoader;
import com.uvc.ui.images.ImageSizer;
import com.uvc.ui.model.ModeTableModel;
import com.uvc.ui.table.TextCell;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;

import core.ComboBoxHelper;
import core.RowDragObject;
import common.UserPreferences;
import overlay.bubble.BubbleTooltip;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

final class MessageListTable extends HistoryTable implements DragGestureListener, DropTargetListener {

    /**
     * Extra row margin added per step of row density in setRowHeight.
     */
    private final int ROW_MARGIN_FACTOR = 3;
    /**
     * View row currently highlighted as a drop target, or -1 when no drag is over a row;
     * paintComponent draws the highlight from it.
     */
    private int dropTargetRow = -1;
    final MailboxController messageController;
    final AppContext userSession;
    private ScrollToSelection scrollPaneHelper = null;
    private static final int TOOLTIP_DELAY_MS = 500;
    private long lastMouseMoveTime = 0;
    /**
     * Model column index of the cell the current tooltip belongs to (set in getToolTipText);
     * createToolTip and getToolTipLocation compare it with 2, 3 and 4.
     */
    private int tooltipColumn = -1;
    private int tooltipRow = -1;
    /**
     * Time of the last tooltip dismissal; for 500 ms after it no new tooltip is built, and mouse
     * moves keep the bubble logic active.
     */
    private long tooltipDismissTime = 0;
    BubbleTooltip tooltipWindow = null;
    private Rectangle tooltipVisibleRect = null;
    /**
     * Null means no tooltip for the current cell; an empty string means a bubble showing only the
     * recipient card.
     */
    private String tooltipText = "";
    MessageRecipientData[] tooltipRecipients = null;
    /**
     * Screen point of the shown bubble, computed once per tooltip and reset to null whenever the
     * tooltip text is cleared.
     */
    private Point tooltipLocation = null;
    private final InfoBubble tooltipPanel = new InfoBubble();
    private AbstractAction[] tooltipActions = null;
    private ActionListener tooltipActionListener = null;
    /**
     * View indices of the editable cell under the mouse, or -1 when the mouse is over no editable
     * cell.
     */
    private int hoverRow = -1;
    private int hoverColumn = -1;
    private final LimitedDocument editorDocument = new LimitedDocument(100, false);

    /**
     * Only the messenger-specific setup happens here; columns are not created from the model, so
     * they must be set up separately.
     */
    public MessageListTable(MailboxController messageController, AppContext session) {
        super();
        setAutoCreateColumnsFromModel(false);
        this.messageController = messageController;
        this.userSession = session;

        // The table acts as its own drag gesture listener, so dragGestureRecognized starts message
        // drags.
        DragGestureRecognizer recognizer = DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
        if (recognizer != null) {
            // Clears the bit with value 4 from the allowed source actions, keeping the rest.
            recognizer.setSourceActions(recognizer.getSourceActions() & ~4);
        }

        configureRows(true);

        // Registering the table as its own drop listener routes dragEnter, dragOver and drop back
        // into this class.
        new DropTarget(this, this);

        setDefaultRenderer(MessageRow.class, new MessageCellRenderer(messageController));
    }

    /**
     * Ties the table to the user selector above it: Tab from the selector goes on to the messages,
     * so a user is picked and the user's messages are reached from the keyboard.
     */
    void setUserCombo(JComboBox combo) {
        if (combo != null) {
            combo.setNextFocusableComponent(this);
        }
    }

    /**
     * Clearing the field as well as disposing it stops getToolTipText from testing a dead bubble's
     * bounds.
     */
    void disposeTooltip() {
        if (tooltipWindow != null) {
            tooltipWindow.dispose();
        }
        tooltipWindow = null;
    }

    /**
     * Sets the data model for this table to newModel and registers with it for
     * listener notifications from the new data model.
     */
    @Override
    public void setModel(TableModel model) {
        // For the compact list model the row height passed here is a placeholder, since the
        // setRowHeight override replaces it with the renderer's height; other models get the
        // current density and style layout.
        super.setModel(model);
        if (model instanceof MessageTableModel) {
            setRowHeight(1);
        } else {
            applyRowLayout(rowDensity, rowStyle);
        }
    }

    private boolean showFlags;
    private boolean showTags;

    /** Whether the rows show the follow-up flags (list view modes 1 and 3). */
    void setShowFlags(boolean show) {
        showFlags = show;
        repaint();
    }

    boolean isShowFlags() {
        return showFlags;
    }

    /** Whether the rows show the category tags (list view modes 2 and 3). */
    void setShowTags(boolean show) {
        showTags = show;
        repaint();
    }

    boolean isShowTags() {
        return showTags;
    }

    /**
     * Sets the rows' font for the user's font size step: sizeIndex 0 is basePoints, each step two
     * points more (at most 36); the row height follows.
     */
    void applyFontSize(int sizeIndex, int basePoints) {
        // Example: sizeIndex 3 with basePoints 12 gives 12 + 6 = 18 points; sizeIndex 20 would
        // give 52 and is capped at 36, and a negative index counts as 0. The height adds 4 pixels
        // to the font's line height.
        float points = Math.min(36f, basePoints + 2f * Math.max(0, sizeIndex));
        setFont(getFont().deriveFont(points));
        setRowHeight(getFontMetrics(getFont()).getHeight() + 4);
    }

    /**
     * Every height change also resets the row margin to 1 + rowDensity * 3, so density 2 gives a
     * margin of 7 pixels.
     */
    @Override
    public void setRowHeight(int rowHeight) {
        // The compact list model takes its row height from the renderer.
        if (getModel() instanceof MessageTableModel) {
            rowHeight = ((MessageCellRenderer) getDefaultRenderer(MessageRow.class)).computeRowHeight();
        }
        setRowMargin(1 + rowDensity * ROW_MARGIN_FACTOR);
        super.setRowHeight(rowHeight);
    }

    /**
     * A bubble is built only for the sender and recipient columns (model 3 or 4) of the detailed
     * models, or column 2 of the compact list model, and only while tooltipText is set; anything
     * else falls back to the standard tooltip and drops the bubble reference.
     */
    @Override
    public JToolTip createToolTip() {
        boolean list = getModel() instanceof MessageTableModel;
        boolean show = !list && (tooltipColumn == 3 || tooltipColumn == 4) && tooltipText != null;
        if (list) {
            show = tooltipColumn == 2 && tooltipText != null;
        }
        if (show) {
            tooltipWindow = new BubbleTooltip(this, tooltipPanel, true, userSession.isSandboxRestricted());
            tooltipPanel.setMaxWidth(PopupMenuUtils.isLargeScale() ? 600 : 380);
            tooltipWindow.putClientProperty("DisableHeavyWeightFade", true);

            // The three actions and their listener are made once and reused for every later
            // bubble.
            if (tooltipActions == null) {
                tooltipActionListener = new MessageMenuListener(this);

                tooltipActions = new AbstractAction[]{
                    ActionFactory.create("Resources/Messenger/LocaleInfo", "Send_Message", "SendMessageAction", tooltipActionListener),
                    ActionFactory.create("Resources/Messenger/LocaleInfo", "RecipientTooltip_Filter", "FindButtonAction", tooltipActionListener),
                    ActionFactory.create("Resources/Messenger/LocaleInfo", "Other_Options", "ActionsMenuAction", tooltipActionListener)
                };

                tooltipActions[0].putValue(Action.SMALL_ICON, ImageSizer.scale(new ImageIcon(getClass().getResource("/Icons/SendMessage24.png")), 20, 20, true));
                tooltipActions[1].putValue(Action.SMALL_ICON, ImageSizer.scale(new ImageIcon(getClass().getResource("/Icons/MagnifyingGlass24.png")), 20, 20, true));
                tooltipActions[2].putValue(Action.SMALL_ICON, ImageSizer.scale(new ImageIcon(getClass().getResource("/Icons/Preferences32.png")), 20, 20, true));
            }

            // Works on a copy so that blanking entries below does not remove actions from the
            // cached array.
            AbstractAction[] actions = new AbstractAction[tooltipActions.length];
            System.arraycopy(tooltipActions, 0, actions, 0, tooltipActions.length);
            // No filter or options actions without a contact, or for the user's own entry.
            if (tooltipRecipients == null || tooltipRecipients[0].getUserCode() == userSession.getGlobalPool().getUserIDCode()) {
                actions[2] = null;
                actions[1] = null;
            }

            if (tooltipRecipients != null) {
                // Header shows the first recipient's name in bold (if set) and address on the next
                // line, adding "; ..." after each when there are more recipients.
                StringBuilder builder = new StringBuilder("<html>");
                if (tooltipRecipients[0].isNameSet()) {
                    builder.append("<b>").append(HtmlUtils.escape(tooltipRecipients[0].getName()));
                    if (tooltipRecipients.length > 1) {
                        builder.append("; ...");
                    }
                    builder.append("</b>");
                }
                builder.append("<br>").append(HtmlUtils.escape(tooltipRecipients[0].getEmailAddress()));
                if (tooltipRecipients.length > 1) {
                    builder.append("; ...");
                }
                builder.append("</html>");

                SenderImageCache imageCache = getTooltipImageCache();
                // The default avatar is shown first so the bubble appears without waiting for the
                // picture.
                tooltipPanel.populate(tooltipWindow, actions, tooltipText, builder.toString(), imageCache.getDefaultAvatar());

                MessageRecipientData data = tooltipRecipients[0];
                Recipient recipient = Recipient.of(data);
                // Swap in the real image once it is loaded, if the tooltip still shows this contact.
                imageCache.loadNow(recipient, () -> {
                    // Compares by identity, so a late image is ignored once the mouse has moved to
                    // another contact.
                    if (tooltipRecipients != null && data == tooltipRecipients[0]) {
                        tooltipPanel.setIcon(recipient.view);
                    }
                });

            } else {
                tooltipPanel.populate(tooltipWindow, actions, tooltipText, "", null);
            }
            return tooltipWindow;
        }
        tooltipWindow = null;
        return super.createToolTip();
    }

    private SenderImageCache tooltipImageCache;

    /** The sender pictures of the tooltip bubble (the large size), made on first use. */
    private SenderImageCache getTooltipImageCache() {
        if (tooltipImageCache == null) {
            tooltipImageCache = new SenderImageCache(PopupMenuUtils.isLargeScale() ? 96 : 64, 10, userSession);
        }
        return tooltipImageCache;
    }

    /**
     * Only modes 3, 4 and 5 are passed through; any other mode, such as 1, is reported as 5. The
     * cast requires a ModeTableModel.
     */
    protected int getModelMode() {
        int mode = ((ModeTableModel) getModel()).getMode();
        if (mode != 3
                && mode != 4
                && mode != 5) {
            return 5;
        }
        return mode;
    }

    /**
     * Tooltip style 0 and every cell without a bubble use the default placement; a null
     * tooltipText suppresses the tooltip entirely.
     */
    @Override
    public Point getToolTipLocation(MouseEvent event) {
        if (((UserPreferences) userSession.getUserPreferenceData()).tooltipStyle == 0) {
            return super.getToolTipLocation(event);
        }
        boolean list = getModel() instanceof MessageTableModel;
        if (!list && tooltipColumn != 3 && tooltipColumn != 4) {
            return super.getToolTipLocation(event);
        }
        if (list && tooltipColumn != 2) {
            return super.getToolTipLocation(event);
        }

        if (tooltipText == null) {
            return null;
        }

        // The location is fixed at the first call, so the bubble does not follow the mouse within
        // the cell.
        if (tooltipLocation == null) {
            Point point = event.getPoint();
            tooltipVisibleRect = getVisibleRect();
            Rectangle rect = getCellRect(tooltipRow, tooltipColumn, true);
            // Below the cell if it fits in the visible area, otherwise at the mouse.
            if (rect.y + rect.height + 5 > tooltipVisibleRect.y + tooltipVisibleRect.getHeight()) {
                tooltipLocation = point;
            } else {
                tooltipLocation = new Point((int) point.getX() + 1, rect.y + rect.height - 1);
            }
        }
        return tooltipLocation;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        super.mouseEntered(e);
        // Entering the table counts as a move, so the 350 ms rest in getToolTipText restarts.
        lastMouseMoveTime = System.currentTimeMillis();
        BubbleTooltip.show(e);
    }

    @Override
    public void mouseExited(MouseEvent e) {
        super.mouseExited(e);
        BubbleTooltip.hideActive();
    }

    /**
     * Within 500 ms of a dismissal the bubble logic stays live; after that any active bubble is
     * hidden on movement.
     */
    @Override
    public void mouseMoved(MouseEvent e) {
        super.mouseMoved(e);
        if (System.currentTimeMillis() - tooltipDismissTime < TOOLTIP_DELAY_MS) {
            BubbleTooltip.show(e);
        } else {
            BubbleTooltip.hideActive();
        }
        lastMouseMoveTime = System.currentTimeMillis();
    }

    /**
     * Decides the tooltip for the cell under the mouse and records tooltipRow, tooltipColumn,
     * tooltipText and tooltipRecipients for createToolTip. No tooltip is shown while a popup menu
     * is open.
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        if (PopupMenuUtils.isPopupVisible()) {
            return null;
        }

        Point point = event.getPoint();
        int row = rowAtPoint(point);
        int column = columnAtPoint(point);
        boolean list = getModel() instanceof MessageTableModel;
        int modelColumn = convertColumnIndexToModel(column);

        // Same bubble cell as before with text already built: reuse it unchanged.
        if (tooltipText != null && tooltipRow == row && tooltipColumn == modelColumn && ((list && modelColumn == 2) || (!list && (modelColumn == 3 || modelColumn == 4)))) {
            return tooltipText;
        } else if (tooltipWindow != null && tooltipLocation != null && tooltipWindow.isShowing()) {
            Rectangle bounds = tooltipWindow.getBounds();
            bounds.setLocation(tooltipLocation);
            // The bubble is dropped once the mouse leaves its area (measured at its fixed
            // location) or the table has scrolled since it was placed; the dismissal time starts
            // the 500 ms pause.
            if (!bounds.contains(point) || !getVisibleRect().equals(tooltipVisibleRect)) {
                tooltipText = null;
                tooltipLocation = null;
                tooltipDismissTime = System.currentTimeMillis();
                BubbleTooltip.show(event);
                return null;
            }
            return tooltipText;
        }

        // Only build a new tooltip once the mouse has rested for a while.
        if (System.currentTimeMillis() - tooltipDismissTime < TOOLTIP_DELAY_MS || System.currentTimeMillis() - lastMouseMoveTime < 350) {
            tooltipText = null;
            tooltipLocation = null;
            BubbleTooltip.show(event);
            return null;
        }
        BubbleTooltip.hideActive();

        // A new cell starts from a clean state; each branch below sets only the fields it needs.
        tooltipColumn = modelColumn;
        tooltipRow = row;
        tooltipText = null;
        tooltipRecipients = null;
        tooltipLocation = null;

        Object value = getValueAt(row, column);

        // Style 0 uses the plain per-cell tooltip and never builds a bubble, because tooltipText
        // stays null.
        if (((UserPreferences) userSession.getUserPreferenceData()).tooltipStyle == 0) {
            return tooltipFor(row, column, value);
        }

        if (value instanceof TextCell) {
            // Date cells get a plain formatted date; tooltipText stays null, so no bubble is made
            // for them.
            if (((TextCell) value).value instanceof Date) {
                return LocaleUtils.getDateTimeFormat(0, 2).format(((TextCell) value).value);
            } else if (modelColumn == 3) {
                MessageRow messageRow = ((MessageTableModel2) getModel()).rowAt(row);
                if (messageRow != null) {
                    MessageContent account = messageController.findAccountForMessage(messageRow.message, false);
                    // For outgoing messages with a known account the sender card shows the
                    // account's own address and display name; otherwise the message's from list is
                    // used when present.
                    if (!messageRow.message.isIncomingMessage() && account != null) {
                        tooltipRecipients = new MessageRecipientData[]{new MessageRecipientData(5, 0, 0, account.getAddress(), account.displayName)};
                    } else if (messageRow.message.isFromUserInfoSet()) {
                        tooltipRecipients = messageRow.message.getFrom();
                    }
                    // An empty text still opens a bubble (recipient card only); if the row is
                    // missing, tooltipText stays null and no tooltip is shown.
                    tooltipText = "";
                }
                return tooltipText;
            } else if (modelColumn == 4) {
                MessageRow messageRow = ((MessageTableModel2) getModel()).rowAt(row);
                if (messageRow != null && messageRow.message.getRecipients().length > 0) {
                    tooltipRecipients = messageRow.message.getRecipients();
                    tooltipText = "";
                }
                return tooltipText;
            }
        } else if (list && value instanceof MessageRow) {
            // Compact list rows get a full HTML summary as the bubble text, with the sender
            // (incoming) or recipients (outgoing) as the card.
            MessageRow messageRow = ((MessageTableModel2) getModel()).rowAt(row);
            if (messageRow == null) {
                return tooltipFor(row, column, value);
            }
            MessageContent account = messageController.findAccountForMessage(messageRow.message, false);
            StringBuilder builder = new StringBuilder("<html><table width=\"100%\" border=\"0\" cellspacing=\"1\" cellpadding=\"1\">");
            MessageRecipientData[] recipients = messageRow.message.isIncomingMessage() ? messageRow.message.getFrom() : messageRow.message.getRecipients();
            if (recipients != null && recipients.length > 0) {
                tooltipRecipients = recipients;
            }
            if (messageRow.message.isIncomingMessage()) {
                builder.append("<tr><td nowrap><b>").append(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Received:")).append(" </b></td><td nowrap>").append(LocaleUtils.getDateTimeFormat(0, 2).format(messageRow.message.getReceivedDate())).append("</td></tr>");
            }
            // Message types 3 and 4 get no sent date line.
            if (messageRow.message.getMessageType() != 3 && messageRow.message.getMessageType() != 4) {
                builder.append("<tr><td nowrap><b>").append(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Sent:")).append(" </b></td><td nowrap>").append(LocaleUtils.getDateTimeFormat(0, 2).format(messageRow.message.getSentDate())).append("</td></tr>");
            }
            // Size is the message body plus attachments, formatted as one figure.
            builder.append("<tr><td nowrap><b>").append(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Size:")).append(" </b></td><td nowrap>").append(StringUtils.formatSize(messageRow.message.messageSize + messageRow.message.attachmentsSize, false)).append("</td></tr>");
            if (account != null) {
                builder.append("<tr><td nowrap><b>").append(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Account:")).append(" </b></td><td nowrap>").append(HtmlUtils.escape(account.toString())).append("</td></tr>");
            }
            if (messageRow.message.getSubject() != null && messageRow.message.getSubject().length() > 0) {
                builder.append("<tr><td valign=\"top\" nowrap><b>").append(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Subject:")).append(" </b></td><td valign=\"top\">").append(HtmlUtils.escape(messageRow.message.getSubject())).append("</td></tr>");
            }
            builder.append("</table></html>");
            tooltipText = builder.toString();
            return tooltipText;
        }
        return tooltipFor(row, column, value);
    }

    @Override
    public void mousePressed(MouseEvent event) {
        super.mousePressed(event);
        // Checked on both press and release because the popup trigger arrives on different events
        // depending on the platform.
        showPopupMenu(event);
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        super.mouseReleased(event);
        showPopupMenu(event);
    }

    private void showPopupMenu(MouseEvent event) {
        if (event.isPopupTrigger()) {
            Point point = event.getPoint();
            int count = getSelectedRowCount();
            int row;

            if (event.getComponent() == this) {
                row = rowAtPoint(point);
                // A right-click on another row selects it only when at most one row is selected,
                // so a multi-selection survives the menu.
                if (row != -1 && row != getSelectedRow() && count <= 1) {
                    setRowSelectionInterval(row, row);
                }
            } else {
                // Events from another component cannot be mapped to a row, so the current
                // selection is used.
                row = getSelectedRow();
            }
            MessageData message = null;
            if (row != -1) {
                MessageRow messageRow = ((MessageTableModel2) getModel()).rowAt(row);
                if (messageRow != null) {
                    message = messageRow.message;
                }
            }
            messageController.getTreeController().showPopup(event.getComponent(), point, message, count);
        }
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        super.mouseClicked(event);
        // A double-click opens only the first selected message.
        if (event.getClickCount() == 2) {
            MessageData[] selected = messageController.getSelectedMessages();
            if (selected.length > 0) {
                messageController.openMessage(selected[0]);
            }
        }
    }

    @Override
    protected void updateHover(int row, int column, Point point) {
        super.updateHover(row, column, point);
        // Hover is tracked only for cells the model allows editing; the model learns the hovered
        // cell through editingColumn and editingRow.
        MessageTableModel2 model = (MessageTableModel2) getModel();
        if (row == hoverRow && column == hoverColumn) {
            return;
        }

        // The old cell is repainted before the fields change so its hover look is removed.
        if (hoverRow != -1 && hoverColumn != -1) {
            repaint(getCellRect(hoverRow, hoverColumn, false));
        }

        // A non-editable cell resets both indices to -1, clearing the hover.
        if (column != -1 && !model.canEditCell(row, convertColumnIndexToModel(column))) {
            column = row = -1;
        }

        hoverRow = row;
        hoverColumn = column;
        // The model gets the model column index and the row object, not view indices.
        model.editingColumn = hoverColumn == -1 ? -1 : convertColumnIndexToModel(hoverColumn);
        model.editingRow = hoverRow == -1 ? null : model.rowAt(hoverRow);

        if (hoverRow != -1 && hoverColumn != -1) {
            repaint(getCellRect(hoverRow, hoverColumn, false));
        }
    }

    @Override
    public void dragGestureRecognized(DragGestureEvent event) {
        Point point = event.getDragOrigin();
        int row = rowAtPoint(point);

        // Drags start only from a selected row, and only if the first selected message may be
        // moved.
        if (!isRowSelected(row)) {
            return;
        }

        MessageData[] selected = messageController.getSelectedMessages();
        if (selected.length == 0 || !messageController.canMoveMessage(selected[0])) {
            return;
        }

        JLabel label = new JLabel();
        // The drag label shows the subject only for a single message with a non-empty subject;
        // otherwise only the move icon.
        if (selected[0].getSubject() == null || selected[0].getSubject().length() == 0 || selected.length > 1) {
            label.setIcon(IconLoader.load("Messenger/MoveToFolder.LARGE"));
        } else {
            label.setText(selected[0].getSubject());
            label.setIcon(IconLoader.load("Messenger/MoveToFolder.LARGE"));
        }

        label.setSize(label.getPreferredSize());
        BufferedImage image = DragImageFactory.createImage(label, UIManager.getColor("Table.selectionBackground"), 0.5f);

        // Messages that may not be dragged are left out as null entries.
        for (int i = 0; i < selected.length; i++) {
            if (!messageController.canMoveMessage(selected[i])) {
                selected[i] = null;
            }
        }

        if (selected.length == 1 && selected[0] == null) {
            return;
        }

        // The transferable carries the selection array with the null entries left in place.
        MessageFileTransferable transfer = new MessageFileTransferable(userSession, messageController, this, selected);
        transfer.startDrag(event, this, image, point, null, userSession.getDesktopExtensions().getGlassPaneParent(this));
    }

    @Override
    public boolean editCellAt(int row, int column, EventObject event) {
        // Editing starts only from mouse events, so keystrokes never open an editor.
        if (!(event instanceof MouseEvent)) {
            return false;
        }
        return super.editCellAt(row, column, event);
    }

    @Override
    public Component prepareEditor(TableCellEditor editor, int row, int column) {
        Object value = getValueAt(row, column);
        Component component = editor.getTableCellEditorComponent(this, value, isCellSelected(row, column), row, column);

        if (component instanceof JComponent) {
            JComponent jComponent = (JComponent) component;
            if (jComponent.getNextFocusableComponent() == null) {
                jComponent.setNextFocusableComponent(this);
            }
        }

        if (component instanceof JTextField) {
            // Every text editor shares the table's single document, so its text is replaced from
            // the cell value each time.
            if (((JTextField) component).getDocument() != editorDocument) {
                ((JTextField) component).setDocument(editorDocument);
            }
            ((JTextField) component).setText(value.toString());
        } else if (component instanceof JComboBox) {
            JComboBox combo = (JComboBox) component;
            // Combo editors: no value selects the first entry, an Integer value is used as the
            // index, and model column 7 is matched by text against the category list.
            if (value == null) {
                combo.setSelectedIndex(0);
            } else if (((TextCell) value).value instanceof Integer) {
                combo.setSelectedIndex((Integer) ((TextCell) value).value);
            } else if (convertColumnIndexToModel(column) == 7) {
                ComboBoxHelper.select(combo, messageController.categories, value.toString());
            }
        } else if (component instanceof JCheckBox) {
            // Check boxes show the cell's icon (or an empty placeholder) and are ticked only when
            // the cell has an icon.
            Icon icon = ((TextCell) value).getIcon();
            if (icon == null) {
                icon = IconLoader.load("empty16");
            }
            ((JCheckBox) component).setPressedIcon(icon);
            ((JCheckBox) component).setIcon(icon);
            ((JCheckBox) component).setSelected(((TextCell) value).getIcon() != null);
        }
        return component;
    }

    @Override
    public void dragEnter(DropTargetDragEvent event) {
        // Entering is handled as a first drag over, so the row highlight appears at once.
        dragOver(event);
    }

    @Override
    public void dragOver(DropTargetDragEvent event) {
        // Anything other than a row drag is accepted only as a file list from outside; the table's
        // own message export is rejected so it cannot be dropped back here.
        if (!(userSession.getDragObject() instanceof RowDragObject)) {
            if (event.isDataFlavorSupported(DataFlavor.javaFileListFlavor) && !(userSession.getDragObject() instanceof MessageFileTransferable)) {
                event.acceptDrag(event.getDropAction());
            } else {
                event.rejectDrag();
            }
            return;
        }

        boolean copy = event.getDropAction() == DnDConstants.ACTION_COPY;
        DragObject dragObject = (DragObject) userSession.getDragObject();
        int row = rowAtPoint(event.getLocation());

        // The highlight is moved only when the row changes, repainting the old and new full-width
        // row strips.
        if (row != dropTargetRow) {
            clearDropIndicator();

            if (row != -1) {
                dropTargetRow = row;
                Rectangle cellRect = getCellRect(dropTargetRow, 0, false);
                cellRect.x = 0;
                cellRect.width = getWidth();
                repaint(cellRect);
            }
        }

        // The drag cursor shows copy or move over a row, and no-drop elsewhere.
        if (row != -1) {
            event.acceptDrag(event.getDropAction());
            dragObject.setDragCursor(copy ? DragSource.DefaultCopyDrop : DragSource.DefaultMoveDrop);
        } else {
            event.rejectDrag();
            dragObject.setDragCursor(DragSource.DefaultCopyNoDrop);
        }
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent event) {
    }

    @Override
    public void dragExit(DropTargetEvent event) {
        clearDropIndicator();
    }

    /**
     * The rectangle is taken before the row is reset, since getCellRect needs the row; repainting
     * it erases the highlight.
     */
    private void clearDropIndicator() {
        if (dropTargetRow != -1) {
            Rectangle rect = getCellRect(dropTargetRow, 0, false);
            rect.x = 0;
            rect.width = getWidth();
            dropTargetRow = -1;
            repaint(rect);
        }
    }

    @Override
    public void drop(DropTargetDropEvent event) {
        // The target row is saved first because clearDropIndicator resets dropTargetRow to -1.
        int row = dropTargetRow;
        clearDropIndicator();

        try {
            Transferable transferable = event.getTransferable();
            // Non-row drags, or drops outside any row, are treated as file imports; anything
            // without a file list is rejected.
            if (!(userSession.getDragObject() instanceof RowDragObject) || row == -1) {
                if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    // The wizard is made visible before the files are read, and the dropped files
                    // are passed to it afterwards; a failure to read them is logged and the drop
                    // still completes.
                    ImportWizard wizard = new ImportWizard(DialogUtils.getFrameForComponent(this), false, userSession, messageController);
                    wizard.setVisible(true);

                    List files = null;
                    try {
                        event.acceptDrop(event.getDropAction());
                        files = (List) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                    } catch (Throwable error) {
                        UVCLogger.logError(error, null, true);
                    }

                    event.getDropTargetContext().dropComplete(true);
                    if (files != null) {
                        File[] fileArray = new File[files.size()];
                        files.toArray(fileArray);
                        wizard.updateSelectedFilesLabel(fileArray);
                    }
                } else {
                    PopupMenuUtils.rejectDrop(event);
                    return;
                }
                return;
            }

            // A row drag moves the message under the drop row from the selected folder to the
            // folder held by the drag object.
            messageController.transferMessages(new MessageData[]{((MessageTableModel2) getModel()).messageAt(row)}, messageController.getSelectedFolder(), ((RowDragObject) userSession.getDragObject()).folder, false);
            event.acceptDrop(event.getDropAction());
            event.getDropTargetContext().dropComplete(true);
        } catch (Throwable error) {
            // Any failure in the move is logged and the drop is rejected.
            UVCLogger.logError(error, error.toString(), false);
            PopupMenuUtils.rejectDrop(event);
        }
    }

    /**
     * The helper is stored and run once at the next paint.
     */
    void attachScrollPane(JScrollPane scrollPane, boolean z) {
        scrollPaneHelper = new ScrollToSelection(scrollPane, z);
    }

    @Override
    public void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);

        if (dropTargetRow != -1) {
            Graphics2D g2d = (Graphics2D) graphics;
            Rectangle rect = getCellRect(dropTargetRow, 0, false);
            rect.x = 0;
            rect.width = getWidth();

            // The highlight gradient runs from a quarter of the row's width, half-transparent
            // background to half-transparent selection color, then gets a light gray outline.
            g2d.setPaint(new GradientPaint((float) (rect.getX() + rect.getWidth() * 0.25), (float) rect.getY(), PopupMenuUtils.withAlpha(getBackground(), 128), (float) (rect.getX() + rect.getWidth()), (float) (rect.getY() + rect.getHeight()), PopupMenuUtils.withAlpha(getSelectionBackground(), 128), false));
            g2d.fillRect((int) rect.getX(), (int) rect.getY(), (int) rect.getWidth() - 1, (int) rect.getHeight() - 1);
            graphics.setColor(Color.lightGray);
            ((Graphics2D) graphics).drawRect((int) rect.getX(), (int) rect.getY(), (int) rect.getWidth() - 1, (int) rect.getHeight() - 1);
        }

        // Run the pending scroll once, after the first paint.
        if (scrollPaneHelper != null) {
            // The field is cleared before the scroll runs, so a repaint caused by the scroll does
            // not run it again.
            ScrollToSelection helper = scrollPaneHelper;
            scrollPaneHelper = null;
            helper.scrollToRelevantRow(this);
        }
    }
}
