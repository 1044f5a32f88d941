package com.uvc.module;

import com.uvc.services.WindowInterface;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JPanel;

/** A panel that a detail or view dialog shows; told when it comes into view. */
public abstract class AbstractDetailPanel extends JPanel {

    /** The module window that shows the panel (toolbar, menus, title, closing); null in other windows. */
    protected WindowInterface parentInterface;
    /** The window that shows the panel when it is a frame; null otherwise. */
    protected Frame parentFrame;

    /** Called once the panel is in its window: keeps the window for the window operations of the panel. */
    public void initialize(Window window, Object data) {
        parentInterface = window instanceof WindowInterface ? (WindowInterface) window : null;
        parentFrame = window instanceof Frame ? (Frame) window : null;
    }

    /** The component a window shows for the panel: the panel itself. */
    public javax.swing.JComponent getPanel() {
        return this;
    }

    /** Called each time the panel comes into view; subclasses set focus or load what they show. */
    public void componentShown() {
    }

    /** Applies the panel's input when its window's OK is chosen; false keeps the window open. Nothing to apply here. */
    public boolean doOk(boolean apply) {
        return true;
    }

    /** Called before the window closes (isCancel: without OK); false keeps it open. Nothing holds it here. */
    public boolean componentClosing(boolean isCancel) {
        return true;
    }
}
