// Makes the buttons of a button strip (a row of joined toggle buttons, like the view filters of the
// mail list); a look may supply its own strip component.
package com.uvc.swingext;

import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;

public interface ButtonStripHandlerInterface {

    /** The component the buttons go into, or null to put them into the caller's own panel. */
    JComponent getStripComponent();

    /**
     * A strip button with the text of key in bundle and the icon; first / last mark the ends of the
     * strip; toggle makes a button that stays selected, grouped puts it in the strip's group of which
     * one button at a time is selected.
     */
    AbstractButton createButton(String bundle, String key, Icon icon, boolean first, boolean last,
            ActionListener listener, boolean toggle, boolean grouped);
}
