package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.data.CategoryData;
import com.uvc.swing.ListScrollPane;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.gui.dnd.DragImageFactory;
import com.uvc.utils.PreferenceProperties;
import com.uvc.utils.UVCLogger;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import shared.CategoryCellRenderer;
import shared.CategoryDragHandler;

/**
 * Displays the categories that are available.
 */
class CategoryList extends com.uvc.swing.DropList implements DragGestureListener, DragSourceListener, DropTargetListener, MouseListener, ListSelectionListener
{
    private final AppContext desktop;
    private final MailboxController browser;

    int selectedIndex;
    private int selectedCode;
    private int dragActions;

    /**
     * Creates <code>CategoryList</code>.
     * @param desktop the application context.
     * @param browser the folder browser.
     */

    CategoryList(AppContext desktop, MailboxController browser)
    {
        this.dragActions = DnDConstants.ACTION_MOVE;
        this.selectedIndex = 0;
        this.selectedCode = 0;

        this.desktop = desktop;
        this.browser = browser;

        this.addMouseListener(this);
        this.setCellRenderer(new CategoryCellRenderer(false));
        this.getSelectionModel().addListSelectionListener(this);

        DragGestureRecognizer dgr = DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, this.dragActions, this);

        if(dgr != null) {
            dgr.setSourceActions(dgr.getSourceActions() & (~4));
        }

        new DropTarget(this, this);
    }

    /**
     * Returns the currently selected item name or null.
     * @return The selected item name or null if no category is selected.
     */

    String getSelectedItemName()
    {
        if(this.selectedIndex <= 0 || this.selectedIndex >= this.getModel().getSize()) {
            return null;
        }

        return this.getModel().getElementAt(this.selectedIndex).toString();
    }

    /**
     * Resets the selection.
     */

    void reset()
    {
        if(this.selectedIndex > 0) {
            this.setSelectedIndex(0);
        }

        this.selectedIndex = 0;
        this.selectedCode = 0;
    }

    /**
     * Saves the current selection.
     * @param props the property file to save to.
     */

    void saveSelection(PreferenceProperties props)
    {
        if(this.selectedIndex <= 0 || this.selectedIndex >= this.getModel().getSize()) {
            this.selectedCode = 0;
        }
        else {
            this.selectedCode = ((CategoryData) this.getModel().getElementAt(this.selectedIndex)).code;
        }
    }

    /**
     * Restores the current selection.
     * @param props the property file to use to restore.
     */

    void restoreSelection(PreferenceProperties props)
    {
        this.selectedIndex = 0;

        if(this.selectedCode != 0) {
            for(int i = 1; i < this.getModel().getSize(); i++) {
                if(((CategoryData) this.getModel().getElementAt(i)).code == this.selectedCode) {
                    this.selectedIndex = i;
                    break;
                }
            }
        }

        this.setSelectedIndex(this.selectedIndex);
    }

    /**
     * Refreshes the highlight color for the category list.
     */

    private void refreshHighlight()
    {
        if(!(this.getParent() != null && this.getParent().getParent() instanceof ListScrollPane)) {
            return;
        }

        final boolean enabled = true;

        this.setHighlightEnabled(enabled);
        ((ListScrollPane) this.getParent().getParent()).setHighlight(enabled, PopupMenuUtils.getHighlightColors()[0]);

        this.setBackground(PopupMenuUtils.getHighlightColors()[0]);
    }

    /**
     * Updates UI.
     * INHERITDOC.
     */

    @Override
    public void updateUI()
    {
        super.updateUI();

        if(this.getFont() == null) {
            this.setFixedCellHeight(22);
        }
        else {
            this.setFixedCellHeight(this.getFont().getSize() + 8);
        }

        this.refreshHighlight();
    }

    /**
     * Returns row height.
     * @return The row height.
     */

    public int getRowHeight()
    {
        if(this.getFont() == null) {
            return 22;
        }

        return this.getFont().getSize() + 6;
    }

    /**
     * Invoked when the user presses and drags the mouse.
     * INHERITDOC.
     */

    @Override
    public void dragGestureRecognized(DragGestureEvent event)
    {
        Point p = event.getDragOrigin();
        int i = this.getSelectedIndex();

        if(i <= 0) {
            return;
        }

        ListCellRenderer r = this.getCellRenderer();
        JLabel c = (JLabel) r.getListCellRendererComponent(this, this.getSelectedValue(), i, false, false);

        c.setSize(c.getPreferredSize());

        Color color = UIManager.getColor("Table.selectionBackground");
        BufferedImage img = DragImageFactory.createImage(c, color, 0.5f);
        CategoryDragHandler dhl = new CategoryDragHandler(this.desktop, (CategoryData) this.getSelectedValue());

        dhl.startDrag(event, this, img, p, null, this.desktop.getDesktopExtensions().getGlassPaneParent(this));
        dhl.addDragSourceListener(this);
    }

    /**
     * STUB. This message goes to DropTargetListener, informing it that the dragging operation encountered a change in
     * the dropAction modifiers, or the user's target selection changed.
     * INHERITDOC.
     */

    @Override
    public void dropActionChanged(DropTargetDragEvent event)
    {
    }

    /**
     * Called when items enter this drop target.
     * INHERITDOC.
     */

    @Override
    public void dragEnter(DropTargetDragEvent event)
    {
        this.dragOver(event);
    }

    /**
     * Called when items are being dragged over this drop target.
     * INHERITDOC.
     */

    @Override
    public void dragOver(DropTargetDragEvent event)
    {
        if(!(this.desktop.getDragObject() instanceof MessageFileTransferable)) {
            event.rejectDrag();
            return;
        }

        boolean copyFlag = event.getDropAction() == DnDConstants.ACTION_COPY;
        MessageFileTransferable mfl = (MessageFileTransferable) this.desktop.getDragObject();
        int idx = this.getDropIndex(event.getLocation());

        if(idx == 0) {
            idx = -1;
        }
        if(idx != this.dropIndex) {
            this.clearDropIndicator();
            if(idx != -1) {
                this.setDropIndex(idx);
                this.repaint(this.getCellBounds(this.dropIndex, this.dropIndex));
            }
        }
        if(idx != -1) {
            event.acceptDrag(event.getDropAction());
            mfl.setDragCursor(copyFlag ? DragSource.DefaultCopyDrop : DragSource.DefaultMoveDrop);
        }
        else {
            event.rejectDrag();
            mfl.setDragCursor(DragSource.DefaultCopyNoDrop);
        }
    }

    /**
     * Called when the drag operation leaves this <code>DropTarget</code>.
     * INHERITDOC.
     */

    @Override
    public void dragExit(DropTargetEvent event)
    {
        this.clearDropIndicator();
    }

    /**
     * Called when a drag operation has terminated with a drop on the operable part of the <code>DropTarget</code>.
     * INHERITDOC.
     */

    @Override
    public void drop(DropTargetDropEvent event)
    {
        int targetIndex = this.dropIndex;

        this.clearDropIndicator();

        if((!(this.desktop.getDragObject() instanceof MessageFileTransferable)) || (targetIndex == -1)) {
            PopupMenuUtils.rejectDrop(event);
            return;
        }

        try {
            CategoryData target = (CategoryData) this.getModel().getElementAt(targetIndex);

            this.browser.assignCategory(target, ((MessageFileTransferable) this.desktop.getDragObject()).messages);
            event.acceptDrop(event.getDropAction());
            event.getDropTargetContext().dropComplete(true);
        }
        catch(Throwable t) {
            UVCLogger.logException(t, t.toString(), false);
            PopupMenuUtils.rejectDrop(event);
        }
    }

    /**
     * Clears the drop indicator.
     */

    private void clearDropIndicator()
    {
        if(this.dropIndex != -1) {
            Rectangle rect = this.getCellBounds(this.dropIndex, this.dropIndex);

            this.setDropIndex(-1);
            this.repaint(rect);
        }
    }

    /**
     * Called when the drag and drop operation has terminated.
     * INHERITDOC.
     */

    @Override
    public void dragDropEnd(DragSourceDropEvent event)
    {
        this.setSelectedIndex(this.selectedIndex);
    }

    /**
     * STUB. Called as the cursor's hotspot enters a platform dependent drop site that can process the Transferable that
     * the DragSource is initiating. The operation is initially constrained by the source actions.
     * INHERITDOC.
     */

    @Override
    public void dragEnter(DragSourceDragEvent event)
    {
    }

    /**
     * STUB. Called when the cursor's hotspot is moved.
     * INHERITDOC.
     */

    @Override
    public void dragOver(DragSourceDragEvent event)
    {
    }

    /**
     * STUB. Called when the user changes the drop action.
     * INHERITDOC.
     */

    @Override
    public void dropActionChanged(DragSourceDragEvent event)
    {
    }

    /**
     * STUB. Called when the cursor's hotspot exits a drop site.
     * INHERITDOC.
     */

    @Override
    public void dragExit(DragSourceEvent event)
    {
    }

    /**
     * STUB. Invoked when the mouse button has been clicked (pressed and released) on a component.
     * INHERITDOC.
     */

    @Override
    public void mouseClicked(MouseEvent e)
    {
    }

    /**
     * STUB. Invoked when the mouse enters a component.
     * INHERITDOC.
     */

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }

    /**
     * STUB. Invoked when the mouse exits a component.
     * INHERITDOC.
     */

    @Override
    public void mouseExited(MouseEvent event)
    {
    }

    /**
     * Passes the mouse press to the popup handler.
     * INHERITDOC.
     */

    @Override
    public void mousePressed(MouseEvent event)
    {
        this.browser.getTreeController().maybeShowPopup(event);
    }

    /**
     * Passes the mouse release to the popup handler.
     * INHERITDOC.
     */

    @Override
    public void mouseReleased(MouseEvent event)
    {
        this.browser.getTreeController().maybeShowPopup(event);
    }

    /**
     * Changes the selected category when the selection in the list box changes.
     * INHERITDOC.
     */

    @Override
    public void valueChanged(ListSelectionEvent event)
    {
        if(event.getValueIsAdjusting() || this.browser.updatingSelection) {
            return;
        }

        this.selectedIndex = this.getSelectedIndex();
        this.browser.selectFolder(this.browser.getSelectedFolder(), true, false, false);
    }
}

// End of CategoryList.java
