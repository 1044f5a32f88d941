// The text of an e-mail chip (its address) put on the clipboard by the chip's Copy action.
package app.messenger.ui;

import java.awt.Component;
import java.awt.datatransfer.StringSelection;

public class ChipTextSelection extends StringSelection {

    /** The chip the text was copied from. */
    final Component chip;

    public ChipTextSelection(Component chip, String text) {
        super(text);
        this.chip = chip;
    }
}
