/*
 * Drag payload that carries one chip. It offers itself under the chip flavor and the chip's
 * tooltip text under the string flavor, and it clears the chip's hover state and repaints when the
 * drag ends.
 */
package app.messenger.ui;

import com.uvc.AppContext;
import com.uvc.gui.dnd.DragObject;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSourceDropEvent;

public class ChipTransferable extends DragObject {
  public EmailChip chip;

  public ChipTransferable(AppContext application, EmailChip chip) {
    super(application);
    this.chip = chip;
  }

  @Override
  public void dragDropEnd(DragSourceDropEvent e) {
    super.dragDropEnd(e);
    chip.hovered = false;
    chip.repaint();
  }

  public Object getTransferData(DataFlavor flavor) {
    try {
      if (flavor.equals(EmailChip.DRAG_FLAVOR)) {
        return this;
      } else if (flavor.equals(DataFlavor.stringFlavor)) {
        return chip.getToolTipText();
      } else {
        throw new UnsupportedFlavorException(flavor);
      }
    } catch (Throwable t) {
      // Rethrows the caught throwable unchanged, including the checked UnsupportedFlavorException,
      // without declaring it; the cast to T is erased and performs no check at run time.
      throw sneakyThrow(t);
    }
  }

  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return flavor.equals(EmailChip.DRAG_FLAVOR) || flavor.equals(DataFlavor.stringFlavor);
  }

  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[]{EmailChip.DRAG_FLAVOR, DataFlavor.stringFlavor};
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T)t;
  }
}
