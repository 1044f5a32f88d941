// The categories button of a toolbar: a click runs its action (the categories dialog); its menu lists
// the categories of the view, and choosing one sends typeCommand followed by the category's name to
// the listener (which toggles that category).
package shared;

import com.uvc.AppContext;
import com.uvc.data.CategoryData;
import com.uvc.ui.ToolbarMenuButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class CategoryMenuButton extends ToolbarMenuButton {

    public CategoryMenuButton(Action action, String typeCommand, ActionListener listener, AppContext appContext,
            CategoryData.ViewType viewType) {
        this(action, new JPopupMenu(), typeCommand, listener, appContext, viewType);
    }

    private CategoryMenuButton(Action action, JPopupMenu menu, String typeCommand, ActionListener listener,
            AppContext appContext, CategoryData.ViewType viewType) {
        super(action, menu, true);
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                menu.removeAll();
                CategoryData[] categories = appContext.getUserPreferenceData().getCategoryData(viewType);
                if (categories != null) {
                    for (CategoryData category : categories) {
                        JMenuItem item = new JMenuItem(category.name,
                                CategoryData.getIcon(new CategoryData[] {category}, CategoryData.SmallIconHeight));
                        item.addActionListener(ev -> listener.actionPerformed(new ActionEvent(CategoryMenuButton.this,
                                ActionEvent.ACTION_PERFORMED, typeCommand + category.name)));
                        menu.add(item);
                    }
                }
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
    }
}
