// A frame of its own that shows one module detail panel (the form): the base of windows such as the
// compose window. It keeps its place through a window locator, asks the form before closing and
// carries the form's toolbar and menu actions.
package dialogs;

import com.uvc.data.ModuleActionComponentData;
import com.uvc.module.AbstractDetailPanel;
import com.uvc.services.WindowInterface;
import com.uvc.ui.window.WindowLocator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.JToolBar;

public class FormDialog extends JFrame implements WindowInterface {

    /** The window draws its own frame (the look and feel's decoration). */
    public static final int STYLE_DECORATED = 1;
    /** The window has the system's frame. */
    public static final int STYLE_SYSTEM = 2;

    protected final AbstractDetailPanel form;
    protected final WindowLocator locator;
    /** STYLE_DECORATED or STYLE_SYSTEM; read by initDialog. */
    protected int windowStyle = STYLE_DECORATED;
    /** The component whose cursor shows that the window is busy. */
    protected final JComponent cursorComponent;
    private final JToolBar toolBar = new JToolBar();

    public FormDialog(Frame owner, AbstractDetailPanel form, WindowLocator locator) {
        this.form = form;
        this.locator = locator;
        this.cursorComponent = getRootPane();
        if (owner != null) {
            setIconImages(owner.getIconImages());
        }
    }

    /** Lays out the frame: the toolbar on top, and the frame's decoration as windowStyle says. */
    protected void initDialog() {
        toolBar.setFloatable(false);
        toolBar.setVisible(false);
        getContentPane().add(toolBar, BorderLayout.NORTH);
        if (windowStyle != STYLE_SYSTEM && !isDisplayable()) {
            setUndecorated(true);
            getRootPane().setWindowDecorationStyle(JRootPane.FRAME);
        }
    }

    /** A standalone window has a taskbar entry of its own; otherwise it is a utility window of the program. */
    public void setStandalone(boolean standalone) {
        if (!isDisplayable()) {
            setType(standalone ? Window.Type.NORMAL : Window.Type.UTILITY);
        }
    }

    /** Called when the window first opens: the form comes into view. */
    public void onOpened() {
        form.componentShown();
    }

    @Override
    public AbstractDetailPanel getDetailPanel() {
        return form;
    }

    /** Closes unless the form keeps it open (on a cancel it may ask first); the locator remembers the place. */
    @Override
    public void doClose(boolean force) {
        if (!form.componentClosing(force)) {
            return;
        }
        if (locator != null) {
            locator.windowClosed(this, 0);
        }
        dispose();
    }

    @Override
    public void setupWindowLocation(boolean visible, int mode) {
        if (locator != null) {
            locator.restoreLocation(this, mode, false);
        } else {
            setLocationRelativeTo(null);
        }
        setVisible(visible);
    }

    @Override
    public void setToolbarItems(ModuleActionComponentData[] items) {
        toolBar.removeAll();
        if (items != null) {
            for (ModuleActionComponentData item : items) {
                if (item != null && item.getComponent() != null) {
                    toolBar.add(item.getComponent());
                }
            }
        }
        toolBar.setVisible(toolBar.getComponentCount() > 0);
        toolBar.revalidate();
    }

    @Override
    public void setMenuItems(ModuleActionComponentData[] items) {
        JMenuBar bar = new JMenuBar();
        if (items != null && items.length > 0) {
            JMenu menu = new JMenu(getTitle());
            for (ModuleActionComponentData item : items) {
                // the module's menus for the menu bar (File, Edit, View, ...) are the bar's own menus
                if (item != null && item.getParentID() == com.uvc.module.ModuleActionComponentInterface.ParentType.MENUBAR
                        && item.getComponent() instanceof JMenu) {
                    bar.add((JMenu) item.getComponent());
                } else if (item != null && item.getComponent() instanceof JMenuItem) {
                    menu.add((JMenuItem) item.getComponent());
                }
            }
            if (menu.getItemCount() > 0) {
                bar.add(menu);
            }
        }
        setJMenuBar(bar.getMenuCount() > 0 ? bar : null);
        getRootPane().revalidate();
    }

    @Override
    public void setGlassPane(Component glassPane) {
        super.setGlassPane(glassPane);
        glassPane.setVisible(true);
    }

    @Override
    public void activate() {
        if ((getExtendedState() & Frame.ICONIFIED) != 0) {
            setExtendedState(getExtendedState() & ~Frame.ICONIFIED);
        }
        toFront();
        requestFocus();
    }
}
