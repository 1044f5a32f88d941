/*
 * Draws and drives a single recipient chip embedded in a text component; every lookup of that
 * component goes through getParent().getParent() and assumes a JTextComponent with a
 * StyledDocument. Painting adds a rounded background and border when the chip is deletable,
 * hovered, showing its menu or inside a highlight. A popup-trigger press or release builds a
 * context menu whose items are created with this chip passed in, and actionPerformed dispatches on
 * their command strings. A left-button drag gesture wraps the chip in a ChipTransferable, which
 * resets the hovered flag when the drag ends.
 */
package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.ui.ActionFactory;
import com.uvc.ui.ActionMenuItem;
import com.uvc.ui.ContextPopupMenu;
import com.uvc.ui.MenuSeparator;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.gui.dnd.DragImageFactory;
import com.uvc.ui.labels.ActionLabel;
import com.uvc.gui.LabelStyle;
import com.uvc.utils.LookUtils;
import com.uvc.utils.SystemUtils;
import com.uvc.utils.UVCLogger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/*
 * Rounded label embedded in a text component that stands for one recipient.
 * Supports a context menu and dragging to another recipient field.
 */
public final class EmailChip extends ActionLabel implements DragGestureListener, ActionListener, PopupMenuListener {
  private final MailboxController messenger;
  private final AppContext application;

  /**
   * Gates border updates, drawing the background without hover, and the Delete menu item.
   */
  private boolean deletable = false;
  /**
   * Package-private so ChipTransferable can clear it when a drag ends.
   */
  boolean hovered = false;
  /**
   * True from showContextMenu until the popup becomes invisible; keeps the highlight colors while
   * the menu is open.
   */
  private boolean popupShowing = false;

  /**
   * Four pixels of padding left and right and one below the text.
   */
  private static final Border DEFAULT_BORDER = BorderFactory.createEmptyBorder(0, 4, 1, 4);

  /**
   * The highlight pair is used while hovered or while the menu is open, the selected pair whenever
   * the chip lies in a highlight, and the normal pair otherwise.
   */
  private static final Color HIGHLIGHT_BACKGROUND = new Color(200, 218, 255);
  private static final Color HIGHLIGHT_BORDER = new Color(109, 149, 224);
  private static final Color NORMAL_BACKGROUND = new Color(236, 236, 236);
  private static final Color NORMAL_BORDER = new Color(208, 208, 208);
  private static final Color SELECTED_BACKGROUND = new Color(236, 250, 236);
  private static final Color SELECTED_BORDER = new Color(208, 236, 208);

  // drag & drop
  static final DataFlavor DRAG_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "DragNode");

  /**
   * Drags may move or copy; the drop target reads ACTION_COPY as copy and anything else as move.
   */
  private final int DRAG_ACTIONS = DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY;

  EmailChip(MailboxController messenger, AppContext application, boolean deletable) {
    super(LabelStyle.CHIP, 16);

    this.messenger = messenger;
    this.application = application;
    this.deletable = deletable;

    setForeground(Color.black);
    setBorder(DEFAULT_BORDER);

    labelColor = Color.black;

    // dnd
    DragSource dragSource = DragSource.getDefaultDragSource();
    DragGestureRecognizer dgr = dragSource.createDefaultDragGestureRecognizer(
        this,
        DRAG_ACTIONS,
        this
    );
    if (dgr != null) {
      dgr.setSourceActions(dgr.getSourceActions() & ~InputEvent.BUTTON3_MASK);
    }
  }

  /**
   * The copy shares this chip's Action instance and deletable flag but starts with hover and popup
   * state cleared.
   */
  public EmailChip copy() {
    EmailChip n = new EmailChip(messenger, application, deletable);
    n.setAction(getAction());
    return n;
  }

  boolean isDeletable() {
    return deletable;
  }

  /**
   * removeFromDocument compares exactly two characters after a chip against this value, so it must
   * stay two characters long.
   */
  public static String getSeparator() {
    return "; ";
  }

  void setPopupShowing(boolean popupShowing) {
    this.popupShowing = popupShowing;
    repaint();
  }

  @Override
  protected void updateBorder() {
    // Non-deletable chips skip the superclass border update.
    if (!deletable) {
      return;
    }

    super.updateBorder();
  }

  @Override
  public void paintComponent(Graphics g) {
    // Restores the caller's antialiasing hint before the superclass paints the label. Selection
    // outranks hover, so a hovered chip inside a selection gets the green selected colors. On
    // macOS with the native look the border is square; elsewhere it is rounded with 7-pixel arcs.
    Graphics2D g2d = (Graphics2D)g;
    Object antialias = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    boolean selected = isSelectedInDocument();
    if (deletable || hovered || popupShowing || selected) {
      Color bg = hovered || popupShowing ? HIGHLIGHT_BACKGROUND : NORMAL_BACKGROUND;
      if (selected) {
        bg = SELECTED_BACKGROUND;
      }
      g.setColor(bg);
      g.fillRoundRect(0, 0, getWidth(), getHeight(), 7, 7);

      Color fg = hovered || popupShowing ? HIGHLIGHT_BORDER : NORMAL_BORDER;
      if (selected) {
        fg = SELECTED_BORDER;
      }
      g.setColor(fg);
      if (SystemUtils.isMacOS() && LookUtils.isNativeLook()) {
        g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
      } else {
        g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 7, 7);
      }
    }

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialias);
    super.paintComponent(g);
  }

  /**
   * Checks every highlight for a character element whose component attribute is this chip. Offsets
   * at or past a highlight's end are skipped rather than used to stop the scan. With no highlights
   * it returns false.
   */
  private boolean isSelectedInDocument() {
    JTextComponent tc = (JTextComponent)getParent().getParent();
    Highlighter.Highlight[] highlights = tc.getHighlighter().getHighlights();
    for (Highlighter.Highlight highlight : highlights) {
      StyledDocument doc = (StyledDocument)tc.getDocument();

      for (int i = highlight.getStartOffset(); i < doc.getLength(); i++) {
        if (i >= highlight.getEndOffset()) {
          continue;
        }
        Element el = doc.getCharacterElement(i);
        AttributeSet as = el.getAttributes();
        Object com = StyleConstants.getComponent(as);
        if (com == this) {
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public void mouseEntered(MouseEvent e) {
    // Disabled chips neither record hover nor forward the event.
    if (!isEnabled()) {
      return;
    }
    hovered = true;
    super.mouseEntered(e);
    repaint();
  }

  @Override
  public void mouseExited(MouseEvent e) {
    if (!isEnabled()) {
      return;
    }
    hovered = false;
    super.mouseExited(e);
    repaint();
  }

  @Override
  public void mousePressed(MouseEvent e) {
    super.mousePressed(e);
    // The popup trigger is checked on both press and release because platforms differ on which of
    // the two carries it.
    if (e.isPopupTrigger()) {
      showContextMenu(e.getComponent(), e.getPoint());
    }
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    super.mouseReleased(e);
    if (e.isPopupTrigger()) {
      showContextMenu(e.getComponent(), e.getPoint());
    }
  }

  void showContextMenu(Component c, Point p) {
    // Delete appears only for deletable chips. Contact details and history need a RecipientAction,
    // and Add to Address Book also needs that action to be email-only.
    ContextPopupMenu pm = new ContextPopupMenu();

    pm.add(new ActionMenuItem(
        ActionFactory.createAction(
            "Resources/Messenger/LocaleInfo", "Send_Message...", "SendEmailAction", this)));

    pm.add(new MenuSeparator());

    pm.add(new ActionMenuItem(
        ActionFactory.createAction(
            "Resources/MainPackage/LocaleInfo", "Copy", "Copy", "CopyAction", this, true, true, false)));

    if (deletable) {
      pm.add(new ActionMenuItem(
          ActionFactory.createAction(
              "Resources/MainPackage/LocaleInfo", "Delete", "Delete", "DeleteAction", this, true, true, false)));
    }

    pm.add(new ActionMenuItem(
        ActionFactory.createAction(
            "Resources/MainPackage/LocaleInfo", "Select_All", "Select_All", "SelectAllAction", this, true, true,
            false)));

    pm.add(new MenuSeparator());

    if (getAction() instanceof RecipientAction) {
      RecipientAction action = (RecipientAction)getAction();

      pm.add(new ActionMenuItem(
          ActionFactory.createAction(
              "Resources/Messenger/LocaleInfo", "Contact_Details", "ContactAction", this)));

      pm.add(new ActionMenuItem(
          ActionFactory.createAction(
              "Resources/Messenger/LocaleInfo", "View_Message_History...", "HistoryAction", this)));

      if (action.isEmailOnly()) {
        pm.add(new ActionMenuItem(
            ActionFactory.createAction(
                "Resources/LocaleInfo", "Add_to_Address_Book...", "Add_to_Address_Book...", "AddEmailToAddressBookAction",
                this)));
      }
    }

    pm.add(new ActionMenuItem(
        ActionFactory.createAction(
            "Resources/Messenger/LocaleInfo", "Create_Filter_from_Message...", "Create_Filter_from_Message...",
            "CreateFilterFromEmailAction", this)));

    // Set before showing so the highlight is painted while the menu is open; the listener clears
    // it in popupMenuWillBecomeInvisible.
    setPopupShowing(true);
    pm.addPopupMenuListener(this);

    pm.applyComponentOrientation(getComponentOrientation());
    PopupMenuUtils.show(pm, c, p);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    String command = e.getActionCommand();

    if (command == "SendEmailAction") {
      ((RecipientAction)getAction()).sendEmail();
    }

    // copy
    if (command == "CopyAction") {
      // Without tooltip text nothing is placed on the clipboard.
      String text = getToolTipText();
      if (text == null) {
        return;
      }

      Clipboard clip = getToolkit().getSystemClipboard();
      Transferable contents = new ChipTextSelection(this, text);
      clip.setContents(contents, null);
    }

    // delete
    else if (command == "DeleteAction") {
      removeFromDocument();
    }

    // selectAll
    else if (command == "SelectAllAction") {
      ((JTextComponent)getParent().getParent()).requestFocus();
      ((JTextComponent)getParent().getParent()).selectAll();
    } else if (command == "AddEmailToAddressBookAction") {
      ((RecipientAction)getAction()).addToAddressBook();
    } else if (command == "CreateFilterFromEmailAction") {
      String text = getToolTipText();
      messenger.createFilterFromEmail(text);
    } else if (command == "HistoryAction") {
      RecipientAction action = (RecipientAction)getAction();
      // An email-only recipient opens by address with user code -1, and the last argument is true
      // only when the current user's code differs from the global pool's user ID code; other
      // recipients open by user code.
      if (action.isEmailOnly()) {
        messenger.openMessageWindow(
            -1,
            action.getRecipient().getEmailAddress(),
            messenger.getCurrentUser().getUserCode() != application.getGlobalPool().getUserIDCode());
      } else {
        messenger.openMessageWindow(action.getRecipient().getUserCode(), null, false);
      }
    }

    // contactDetails
    else if (command == "ContactAction") {
      ((RecipientAction)getAction()).showContactDetails();
    }
  }

  void removeFromDocument() {
    // Finds the one-character element that embeds this chip, removes it, and also removes a
    // directly following separator; the scan stops at the first match. Example: [chip]"; "[other]
    // loses index 0, then "; " at 0, leaving [other]. Failures are logged and leave any partial
    // removal in place.
    StyledDocument doc = (StyledDocument)((JTextComponent)getParent().getParent()).getDocument();
    for (int i = 0; i < doc.getLength(); i++) {
      Element el = doc.getCharacterElement(i);
      AttributeSet as = el.getAttributes();

      Object com = StyleConstants.getComponent(as);
      if (com == this) {
        try {
          doc.remove(i, 1);

          if (doc.getLength() >= i + 2 && doc.getText(i, 2).equals(getSeparator())) {
            doc.remove(i, 2);
          }
        } catch (Throwable t) {
          UVCLogger.log(t, null, true);
        }
        break;
      }
    }
  }

  @Override
  public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    setPopupShowing(false);
  }

  @Override
  public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
  }

  @Override
  public void popupMenuCanceled(PopupMenuEvent e) {
  }

  @Override
  public void dragGestureRecognized(DragGestureEvent dge) {
    // Right-button gestures return early, so a right-button press never starts a drag.
    if ((dge.getTriggerEvent().getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) != 0) {
      return;
    }
    Point dragDisplacement = dge.getDragOrigin();

    JLabel labelRenderer = new JLabel();
    labelRenderer.setText(getText());
    labelRenderer.setSize(labelRenderer.getPreferredSize());
    Color selectionBackground = UIManager.getColor("Table.selectionBackground");
    // The drag image is a plain label with the chip's text, sized to its preferred size and
    // rendered by DragImageFactory with the table selection color.
    BufferedImage image = DragImageFactory.createImage(labelRenderer, selectionBackground, 0.5f);

    ChipTransferable t = new ChipTransferable(application, this);
    Component glassPanelParent = application.getDesktopExtensions().getGlassPaneParent(this);
    t.startDrag(dge, this, image, dragDisplacement, null, glassPanelParent);
  }
}
