// The HTML editor kit of the client's mail and chat views. It keeps the pane it is installed in,
// passes the pane's mouse clicks and moves to handleMouseClick / handleMouseMove for subclasses,
// builds its style sheet through createStyleSheet, makes the views itself (create, for subclasses to
// override), and finds the view under a point.
package com.uvc.gui.html;

import com.uvc.ui.html.ExtendedStyleSheet;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JEditorPane;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class RichEditorKit extends HTMLEditorKit implements ViewFactory {

    private static final Cursor LINK_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    /** The pane the kit is installed in, or null. */
    protected JEditorPane editorPane;
    private ExtendedStyleSheet styleSheet;
    private final ViewFactory htmlFactory = new HTMLEditorKit.HTMLFactory();

    private final MouseAdapter mouseHandler = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (handleMouseClick(e)) {
                e.consume();
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            handleMouseMove(e);
        }
    };

    public RichEditorKit() {
    }

    @Override
    public void install(JEditorPane pane) {
        super.install(pane);
        this.editorPane = pane;
        pane.addMouseListener(mouseHandler);
        pane.addMouseMotionListener(mouseHandler);
    }

    @Override
    public void deinstall(JEditorPane pane) {
        pane.removeMouseListener(mouseHandler);
        pane.removeMouseMotionListener(mouseHandler);
        if (this.editorPane == pane) {
            this.editorPane = null;
        }
        super.deinstall(pane);
    }

    /** The kit's style sheet: made once by createStyleSheet on top of the default HTML sheet. */
    @Override
    public StyleSheet getStyleSheet() {
        if (styleSheet == null) {
            styleSheet = createStyleSheet(super.getStyleSheet());
        }
        return styleSheet;
    }

    protected ExtendedStyleSheet createStyleSheet(StyleSheet base) {
        return new ExtendedStyleSheet(base);
    }

    /** The kit is its own view factory, so that subclasses can override create. */
    @Override
    public ViewFactory getViewFactory() {
        return this;
    }

    /** The view of an element: the standard HTML views. */
    public View create(Element element) {
        return htmlFactory.create(element);
    }

    public Cursor getLinkCursor() {
        return LINK_CURSOR;
    }

    /** A click in the pane; true when the kit handled it. */
    protected boolean handleMouseClick(MouseEvent event) {
        return false;
    }

    /** The mouse moved over the pane. */
    protected void handleMouseMove(MouseEvent event) {
    }

    /**
     * The deepest view under view (allocated at its container's size) that contains the point; without
     * includeLeaves a leaf view is not returned but its parent. shapes[0] gets the allocation of the
     * view found. Null when the point lies outside view.
     */
    protected View findViewAt(View view, float x, float y, Shape[] shapes, boolean includeLeaves) {
        if (view == null || view.getContainer() == null) {
            return null;
        }
        Shape alloc = new Rectangle(view.getContainer().getSize());
        if (!alloc.contains(x, y)) {
            return null;
        }
        View found = view;
        Shape foundAlloc = alloc;
        while (true) {
            View child = null;
            Shape childAlloc = null;
            for (int i = 0; i < found.getViewCount() && child == null; i++) {
                Shape a = found.getChildAllocation(i, foundAlloc);
                if (a != null && a.contains(x, y)) {
                    child = found.getView(i);
                    childAlloc = a;
                }
            }
            if (child == null || (!includeLeaves && child.getViewCount() == 0)) {
                break;
            }
            found = child;
            foundAlloc = childAlloc;
        }
        if (shapes != null && shapes.length > 0) {
            shapes[0] = foundAlloc;
        }
        return found;
    }
}
