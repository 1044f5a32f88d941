// A page of the preferences dialog: the dialog hands it its window, the page builds its components
// the first time it is shown, and applies its input on OK (doOk). A save that runs in the background
// leaves its latch in saveWaitObj.
package com.uvc.module;

import com.uvc.WaitObject;
import com.uvc.data.ModuleItemData;

import java.awt.Window;

import javax.swing.JPanel;

public abstract class AbstractPreferencePanel extends JPanel implements PluggablePanelInterface {

    /** The preferences dialog that holds the page. */
    public Window parentDialog;

    /** True once the page has built its components. */
    protected boolean bInitialized;

    /** Latch of the page's last background save, signalled when it is stored. */
    public WaitObject saveWaitObj;

    /** Builds the page's components and fills them from the preferences. */
    protected abstract void initializeComponents();

    @Override
    public JPanel getPanel() {
        return this;
    }

    @Override
    public boolean isDefaultPanel() {
        return false;
    }

    @Override
    public void initialize(Window owner, Object data) {
        parentDialog = owner;
    }

    @Override
    public void setItemData(ModuleItemData item, Object data) {
    }

    /** Builds the page the first time it comes into view. */
    @Override
    public void componentShown() {
        if (!bInitialized) {
            initializeComponents();
            bInitialized = true;
        }
    }

    @Override
    public boolean componentClosing(boolean ok) {
        return true;
    }

    /** Whether the page's input differs from the stored settings; a page that tracks its changes says so. */
    public boolean isModified() {
        return false;
    }

    /** Whether the page has changes to apply at the given point; by default the page's own isModified(). */
    @Override
    public boolean isModified(int point) {
        return isModified();
    }

    /** A page without an icon of its own shows none. */
    @Override
    public javax.swing.ImageIcon getIcon(IconType type) {
        return null;
    }
}
