// A panel that a module plugs into a host dialog (preferences, item windows): the host asks for its
// component, title and icon, hands it its window and item, and asks it to apply or close.
package com.uvc.module;

import com.uvc.data.ModuleItemData;

import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public interface PluggablePanelInterface {

    enum IconType { SMALL, LARGE }

    JPanel getPanel();

    String getTitle();

    ImageIcon getIcon(IconType type);

    boolean isDefaultPanel();

    /** Called once the host window holds the panel. */
    void initialize(Window owner, Object data);

    void setItemData(ModuleItemData item, Object data);

    void componentShown();

    boolean isModified(int point);

    /** Applies the panel's input; false keeps the host open. */
    boolean doOk(boolean ok);

    /** Whether the host may close now. */
    boolean componentClosing(boolean ok);
}
