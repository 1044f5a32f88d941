// What a module offers to the main window: its menu and tool bar items, and the updates of them
// when a menu opens or the orientation changes.
package com.uvc.module;

import java.awt.ComponentOrientation;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JPanel;

public interface ModuleActionComponentInterface {

    /** Where an item goes in the main window. */
    enum ParentType {
        DEFAULT, MENUBAR, MAIN_TOOLBAR, VIEW, GO, TOOLS
    }

    /** The first pass builds the module's own items; the second adds items linked from other modules. */
    enum LoadingPhase {
        PHASE1, PHASE2
    }

    List setupMainMenuItems(LoadingPhase phase);

    List setupToolbarItems(LoadingPhase phase);

    void updateUIMainMenu(JMenu menu, ParentType type);

    void setupQuickLinks(JPanel panel, int index);

    void updateComponentTrees();

    void applyOrientation(ComponentOrientation orientation);
}
