/*
 * Lets a recipient field accept dropped chips or plain text. dragOver and drop apply the same
 * check: the text component must be editable, and either the application's current drag object is
 * a ChipTransferable or the drop offers the string flavor. A chip from another field is accepted
 * at once. On a later event-dispatch turn its address text is resolved, removed from the source
 * field when moving, and appended here after a separator. A string is appended directly during
 * drop.
 */
package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.ui.PopupMenuUtils;
import com.uvc.utils.UVCLogger;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import shared.RecipientField;

public class ChipDropTarget extends RecipientField implements DropTargetListener {
  private final AppContext application;

  // init
  public ChipDropTarget(boolean use_recipient_detail_popular_provider, boolean in_set_label, AppContext application) {
    super(use_recipient_detail_popular_provider, in_set_label);
    this.application = application;

    getTextComponent().setDragEnabled(false);

    // define dropTarget
    if (!use_recipient_detail_popular_provider) {
      // The DropTarget constructor attaches itself to the text component, so no reference needs
      // keeping; it is attached only when the flag is false.
      new DropTarget(
          getTextComponent(),
          this);
    }
  }

  @Override
  public void dragEnter(DropTargetDragEvent e) {
    // Entering runs the same accept and reject checks as moving over the field.
    dragOver(e);
  }

  @Override
  public void dragOver(DropTargetDragEvent e) {
    // accept or reject the drag

    if (!getTextComponent().isEditable() || (
            !(application.getDragObject() instanceof ChipTransferable) &&
            !e.isDataFlavorSupported(DataFlavor.stringFlavor))) {
      e.rejectDrag();
      return;
    }

    // copy if the drop action is COPY, otherwise move
    boolean is_copy = e.getDropAction() == DnDConstants.ACTION_COPY;

    if (application.getDragObject() instanceof ChipTransferable) {
      ChipTransferable chip_transfer = (ChipTransferable)application.getDragObject();

      // disallow moves within the same text area
      if (isAncestorOf(chip_transfer.chip)) {
        e.rejectDrag();
        return;
      }

      // set default copy or move cursor
      e.acceptDrag(e.getDropAction());
      chip_transfer.setDragCursor(is_copy ? DragSource.DefaultCopyDrop : DragSource.DefaultMoveDrop);
    } else {
      e.acceptDrag(e.getDropAction());
    }
  }

  @Override
  public void dropActionChanged(DropTargetDragEvent dtde) {
  }

  @Override
  public void dragExit(DropTargetEvent dte) {
  }

  @Override
  public void drop(DropTargetDropEvent e) {
    if (!getTextComponent().isEditable() || (
            !(application.getDragObject() instanceof ChipTransferable) &&
            !e.isDataFlavorSupported(DataFlavor.stringFlavor))) {
      PopupMenuUtils.rejectDrop(e);
      return;
    }

    // copy if the drop action is COPY, otherwise move
    boolean is_copy = e.getDropAction() == DnDConstants.ACTION_COPY;

    if (application.getDragObject() instanceof ChipTransferable) {
      ChipTransferable chip_transfer = (ChipTransferable)application.getDragObject();

      // disallow moves within the same text area
      if (isAncestorOf(chip_transfer.chip)) {
        PopupMenuUtils.rejectDrop(e);
        return;
      }

      // The drop is reported complete before anything moves. The insertion runs later via
      // invokeLater, so a failure there is only logged while the drag source has already seen
      // success.
      e.acceptDrop(e.getDropAction());
      e.getDropTargetContext().dropComplete(true);

      SwingUtilities.invokeLater(
          () -> {
            EmailChip chip = chip_transfer.chip;

            // try get the e-mail address of the dropped chip
            String in_text = chip.getToolTipText();
            if (chip.getAction() instanceof RecipientAction) {
              RecipientAction action = (RecipientAction)chip.getAction();
              if (action.getRecipient() != null) {
                in_text = action.getRecipient().toString(true);
              }
            }

            // if we shall remove the chip from old location,
            // then we first try to remove the string in the text
            if (!is_copy && removeChipText(chip_transfer.chip, in_text)) {
              chip = chip_transfer.chip;
            } else {
              chip = chip_transfer.chip.copy();
            }

            // add chip
            try {
              // Appending to a non-empty field first adds the separator: an existing length of 3
              // gets "; " at offset 3, then the chip.
              int offset = getTextComponent().getDocument().getLength();
              if (offset > 0) {
                getTextComponent().getDocument().insertString(offset, EmailChip.getSeparator(), null);
              }
              insertChip(chip, in_text);
            } catch (Throwable t) {
              UVCLogger.log(t, null, true);
            }
          });
    }

    // it is a string. we only insert text
    else {
      e.acceptDrop(e.getDropAction());
      boolean success = false;
      try {
        // Any failure reading or inserting the text is logged and reported as dropComplete(false).
        // Existing "a" plus a dropped "b" gives "a; b".
        String text = (String)e.getTransferable().getTransferData(DataFlavor.stringFlavor);

        int offset = getTextComponent().getDocument().getLength();
        if (offset > 0) {
          text = EmailChip.getSeparator() + text;
        }
        getTextComponent().getDocument().insertString(offset, text, null);
        success = true;
      } catch (Throwable t) {
        UVCLogger.log(t, null, true);
      }

      e.getDropTargetContext().dropComplete(success);
    }
  }

  /**
   * Deletes the first match of text from the chip's own text component (its grandparent). It
   * prefers to take a leading separator with the text, then a trailing one, then the bare text.
   * Returns false when that component is not an editable JTextComponent, when the text is absent,
   * or when any call throws. Example: "a@x; b@y" with text "b@y" finds "; b@y" at 3 and removes 5
   * characters, leaving "a@x".
   */
  private boolean removeChipText(EmailChip chip, String text) {
    try {
      if (!(chip.getParent().getParent() instanceof JTextComponent)) {
        return false;
      }
      if (!((JTextComponent)chip.getParent().getParent()).isEditable()) {
        return false;
      }

      Document document = ((JTextComponent)chip.getParent().getParent()).getDocument();

      String doc_text = document.getText(0, document.getLength());

      // find the text by name
      int text_location = doc_text.indexOf(text);
      int text_length = text.length();
      if (text_location == -1) {
        return false;
      }

      // first try to remove the separator before
      int start_offset = doc_text.indexOf(EmailChip.getSeparator() + text);
      if (start_offset != -1) {
        document.remove(start_offset, text_length + EmailChip.getSeparator().length());
      } else {
        // try to remove separator after
        int end_offset = doc_text.indexOf(text + EmailChip.getSeparator());
        if (end_offset != -1) {
          document.remove(end_offset, text_length + EmailChip.getSeparator().length());
        }
        // remove just text
        else {
          document.remove(text_location, text_length);
        }
      }
    } catch (Throwable t) {
      UVCLogger.log(t, null, true);
      return false;
    }

    return true;
  }
}
