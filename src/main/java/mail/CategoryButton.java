// The tool bar's category button: a click runs its action (the category picker); its drop-down
// lists the user's categories of the view type, and choosing one sends the command prefix + the
// category name (for example
// "CategoryTypeActionWork") to the listener, which gives the selected items that category.
package mail;

import com.uvc.AppContext;
import com.uvc.data.CategoryData;
import com.uvc.ui.ToolbarMenuButton;

import common.ColorIcon;
import common.UserPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class CategoryButton extends ToolbarMenuButton {

    private final String commandPrefix;
    private final ActionListener listener;
    private final AppContext application;
    private final CategoryData.ViewType viewType;
    private final JPopupMenu categoryMenu;

    public CategoryButton(Action action, String commandPrefix, ActionListener listener, AppContext application,
            CategoryData.ViewType viewType) {
        this(action, new JPopupMenu(), commandPrefix, listener, application, viewType);
    }

    private CategoryButton(Action action, JPopupMenu menu, String commandPrefix, ActionListener listener,
            AppContext application, CategoryData.ViewType viewType) {
        super(action, menu, true);
        this.categoryMenu = menu;
        this.commandPrefix = commandPrefix;
        this.listener = listener;
        this.application = application;
        this.viewType = viewType;
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                fillMenu();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
    }

    public CategoryData.ViewType getViewType() {
        return viewType;
    }

    // The user's categories of this button's view type, read each time the drop-down opens.
    private void fillMenu() {
        categoryMenu.removeAll();
        CategoryData[] categories = new CategoryData[0];
        if (application != null && application.getUserPreferenceData() instanceof UserPreferences) {
            categories = ((UserPreferences) application.getUserPreferenceData()).getCategoryData(viewType);
        }
        for (final CategoryData category : categories) {
            JMenuItem item = new JMenuItem(category.name);
            if (category.color != null) {
                item.setIcon(new ColorIcon(category.color, CategoryData.SmallIconHeight));
            }
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    listener.actionPerformed(new ActionEvent(CategoryButton.this, ActionEvent.ACTION_PERFORMED,
                            commandPrefix + category.name));
                }
            });
            categoryMenu.add(item);
        }
        if (categories.length == 0 && getAction() != null) {
            // Without categories the drop-down offers the picker itself.
            categoryMenu.add(new JMenuItem(getAction()));
        }
    }
}
