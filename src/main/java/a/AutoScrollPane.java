// A scroll pane whose bars show only when the view does not fit. Without horizontal scrolling
// the view is kept at the viewport's width, so a list wraps instead of growing sideways.
package a;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

public class AutoScrollPane extends JScrollPane {

    private final boolean horizontal;

    public AutoScrollPane(boolean horizontal) {
        this.horizontal = horizontal;
        setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        setHorizontalScrollBarPolicy(horizontal ? ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
                : ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        setBorder(new EmptyBorder(0, 0, 0, 0));
        getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
    }

    @Override
    public void doLayout() {
        Component view = getViewport().getView();
        if (!horizontal && view != null) {
            int width = getViewport().getExtentSize().width;
            Dimension pref = view.getPreferredSize();
            if (width > 0 && pref.width != width) {
                view.setSize(width, view.getHeight());
            }
        }
        super.doLayout();
    }
}
