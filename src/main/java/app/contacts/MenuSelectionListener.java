/*
 * Refreshes a ContactMenus menu just before it opens. The MenuType given at construction decides
 * which update method runs; cancel and deselect do nothing.
 */
package app.contacts;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class MenuSelectionListener implements MenuListener {
    private final MenuType menuType;
    final ContactMenus owner;

    MenuSelectionListener(ContactMenus adapter, MenuType type) {
        owner = adapter;
        menuType = type;
    }

    public void menuCanceled(MenuEvent event) {
    }

    public void menuDeselected(MenuEvent event) {
    }

    public void menuSelected(MenuEvent event) {        
        // Switching on a null enum would throw NullPointerException, so a listener without a type
        // does nothing.
        if (null == menuType) {
            return;
        }

        // Each case returns, so one opening runs at most one update.
        switch (menuType) {
            case GROUPBYMENU:
                owner.updateSortMenuState(event);
                return;
            case OTHERMENU:
                owner.updateContactMenuState(event);
                return;
            case DISPLAYNAMEMENU:
                owner.updateSortMenuSelection(event);
                return;
            case SORTBYMENU:
                owner.updateDisplayNameSelection(event);
                return;
        }
    }
}
