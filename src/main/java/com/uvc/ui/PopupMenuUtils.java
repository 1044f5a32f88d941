// Window and screen helpers shared by the dialogs: packing and centring a window, screen size.
package com.uvc.ui;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

public final class PopupMenuUtils {

    private PopupMenuUtils() {
    }

    /** Whether the screen has a high resolution (144 dpi or more): dialogs then open larger. */
    public static boolean isHighResolution() {
        return !GraphicsEnvironment.isHeadless() && java.awt.Toolkit.getDefaultToolkit().getScreenResolution() >= 144;
    }

    /** A screen at least 1600 pixels wide: the windows open at their larger sizes. */
    public static boolean isLargeDisplay() {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        Dimension size = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getSize();
        return size.width >= 1600;
    }

    /** Packs the window to its preferred size and/or centres it on its owner (on the screen without one). */
    public static void install(Window window, boolean pack, boolean center) {
        if (pack) {
            window.pack();
        }
        if (center) {
            window.setLocationRelativeTo(window.getOwner());
        }
    }

    public static void setupDialog(Window window, boolean pack, boolean center) {
        install(window, pack, center);
    }

    /** Packs and/or centres the window (see install). */
    public static void packWindow(Window window, boolean pack, boolean center) {
        install(window, pack, center);
    }

    /** Packs and/or centres the dialog (see install). */
    public static void configureDialog(Window window, boolean pack, boolean center) {
        install(window, pack, center);
    }

    /** Packs and/or centres the dialog (see install). */
    public static void show(Window window, boolean pack, boolean center) {
        install(window, pack, center);
    }

    /** Packs and/or centres the dialog (see install). */
    public static void prepareDialog(Window window, boolean pack, boolean center) {
        install(window, pack, center);
    }

    /** Keeps the window above all other windows, or lets it go behind them again. */
    public static void setAlwaysOnTop(Window window, boolean onTop) {
        window.setAlwaysOnTop(onTop);
    }

    /** Whether the window is kept above all other windows. */
    public static boolean isOnTop(Window window) {
        return window.isAlwaysOnTop();
    }

    /** Lets the window go full screen with the title bar's button (macOS; other systems ignore it). */
    public static void setFullScreenEnabled(Window window, boolean enabled) {
        if (window instanceof javax.swing.RootPaneContainer) {
            ((javax.swing.RootPaneContainer) window).getRootPane().putClientProperty("apple.awt.fullscreenable", enabled);
        }
    }

    /** Gives the window its icons in all sizes; icon alone when the list is empty. */
    public static void setWindowIcons(Window window, java.awt.Image icon, java.util.List<? extends java.awt.Image> icons) {
        if (icons == null || icons.isEmpty()) {
            window.setIconImage(icon);
        } else {
            window.setIconImages(icons);
        }
    }

    /**
     * The color with its brightness multiplied by factor and kept between minPercent and
     * maxPercent (of full brightness); the hue stays and the saturation falls as the color lightens.
     */
    public static java.awt.Color adjustColor(java.awt.Color color, float factor, float minPercent, float maxPercent) {
        float[] hsb = java.awt.Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        float brightness = Math.max(minPercent / 100f, Math.min(maxPercent / 100f, hsb[2] * factor));
        // the lighter the result, the paler: a tint of the color, on which the color itself stays readable
        float saturation = Math.min(hsb[1], hsb[1] * (1f - brightness) * factor);
        return java.awt.Color.getHSBColor(hsb[0], saturation, brightness);
    }

    /** Top color of the header gradients: the look's panel background, lightened. */
    public static java.awt.Color getGradientStartColor() {
        java.awt.Color base = javax.swing.UIManager.getColor("Panel.background");
        return adjustColor(base == null ? java.awt.Color.lightGray : base, 1.1f, 0f, 100f);
    }

    /** The two theme colors: the header gradients' top color and bottom color. */
    public static java.awt.Color[] getThemeColors() {
        return new java.awt.Color[] { getGradientStartColor(), getGradientEndColor() };
    }

    /** Bottom color of the header gradients: the look's panel background. */
    public static java.awt.Color getGradientEndColor() {
        java.awt.Color base = javax.swing.UIManager.getColor("Panel.background");
        return base == null ? java.awt.Color.lightGray : base;
    }

    /** The colour of the grid lines of tables: the look's table grid colour, else a light grey. */
    public static java.awt.Color getGridLineColor() {
        java.awt.Color color = javax.swing.UIManager.getColor("Table.gridColor");
        return color != null ? color : new java.awt.Color(220, 220, 220);
    }

    /** Same as isLargeDisplay. */
    public static boolean isLargeScreen() {
        return isLargeDisplay();
    }

    /**
     * Packs the window to its preferred size; fixedSize makes a dialog or frame not resizable (a form),
     * otherwise it can be enlarged (a list); center centres it on its owner (on the screen without one).
     */
    public static void packAndCenter(Window window, boolean fixedSize, boolean center) {
        if (window instanceof java.awt.Dialog) {
            ((java.awt.Dialog) window).setResizable(!fixedSize);
        } else if (window instanceof java.awt.Frame) {
            ((java.awt.Frame) window).setResizable(!fixedSize);
        }
        install(window, true, center);
    }

    /** The dialog defaults: Escape closes the dialog (as its Close/Cancel would). */
    public static void applyDefaults(javax.swing.JDialog dialog) {
        javax.swing.JRootPane root = dialog.getRootPane();
        root.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), "closeDialog");
        root.getActionMap().put("closeDialog", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if (dialog instanceof com.uvc.gui.BaseDialog) {
                    ((com.uvc.gui.BaseDialog) dialog).closeDialog();
                } else {
                    dialog.dispose();
                }
            }
        });
    }

    /** Shows the popup at the point of the component (its coordinates). */
    public static void showPopup(javax.swing.JPopupMenu popup, javax.swing.JComponent component, java.awt.Point point) {
        popup.show(component, point.x, point.y);
    }

    /** Shows the popup at the point of the component (its coordinates). */
    public static void show(javax.swing.JPopupMenu popup, java.awt.Component component, java.awt.Point point) {
        popup.show(component, point.x, point.y);
    }

    /** Packs and/or centres the window (see install). */
    public static void setupWindow(Window window, boolean pack, boolean center) {
        install(window, pack, center);
    }

    /** Packs and/or centres the dialog (see install). */
    public static void showDialog(Window window, boolean pack, boolean center) {
        install(window, pack, center);
    }

    /**
     * Starts the drag of the gesture with the cursor (null: the default one) and, where the platform
     * can show one, the image at offset from the pointer; listener hears how the drag goes.
     */
    public static void startDrag(java.awt.dnd.DragGestureEvent event, java.awt.Cursor cursor, java.awt.Image image,
            java.awt.Point offset, java.awt.datatransfer.Transferable data, java.awt.dnd.DragSourceListener listener) {
        if (image != null && java.awt.dnd.DragSource.isDragImageSupported()) {
            event.startDrag(cursor, image, offset, data, listener);
        } else {
            event.startDrag(cursor, data, listener);
        }
    }

    /** Refuses a drop that the target cannot take. */
    public static void rejectDrop(java.awt.dnd.DropTargetDropEvent event) {
        event.rejectDrop();
    }

    /** A modal message box over the parent; type is a JOptionPane message type. */
    public static void showMessage(java.awt.Component parent, String text, String title, int type) {
        com.uvc.gui.MessageBox.showMessage(parent, text, title, type);
    }

    /** Same as showMessage. */
    public static void showMessageDialog(java.awt.Component parent, String text, String title, int type) {
        showMessage(parent, text, title, type);
    }

    /** The lists use their larger icons on a large display. */
    public static boolean isLargeIcons() {
        return isLargeDisplay();
    }

    /** The check mark image of a completed item (the small one, or the same scaled to 24 pixels). */
    public static java.awt.Image getCompletedImage(boolean small) {
        java.awt.Image image = new javax.swing.ImageIcon(PopupMenuUtils.class.getResource("/Icons/TaskCheck.gif")).getImage();
        return small ? image : image.getScaledInstance(24, 24, java.awt.Image.SCALE_SMOOTH);
    }

    /** The look's row selection color. */
    public static java.awt.Color selectionColor() {
        java.awt.Color color = javax.swing.UIManager.getColor("Table.selectionBackground");
        return color != null ? color : new java.awt.Color(51, 153, 255);
    }

    /** Whether the selection color is light (dark text reads on it). */
    public static boolean hasLightSelection() {
        java.awt.Color c = selectionColor();
        return java.awt.Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null)[2] > 0.75f;
    }

    /** Turns on anti-aliasing (of text too with text). */
    public static void applyRenderingHints(java.awt.Graphics g, boolean text) {
        if (g instanceof java.awt.Graphics2D) {
            java.awt.Graphics2D g2 = (java.awt.Graphics2D) g;
            g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
            if (text) {
                g2.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            }
        }
    }

    /** A paint that lays the color over what is painted, faint at (x1, y1) and stronger at (x2, y2). */
    public static java.awt.Paint fadePaint(java.awt.Color color, int x1, int y1, int x2, int y2) {
        return new java.awt.GradientPaint(x1, y1, withAlpha(color, 96), x2, y2, withAlpha(color, 192));
    }

    /** The color with the alpha (0 transparent - 255 opaque). */
    public static java.awt.Color withAlpha(java.awt.Color color, int alpha) {
        return new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }

    /** Same as isLargeDisplay: icons and tooltips use their larger sizes. */
    public static boolean isLargeScale() {
        return isLargeDisplay();
    }

    /**
     * The colors of the folder pane: [0] the panel background, [1] the folder list's background,
     * [2] its selection background, [3] its selection background while it lacks the focus.
     */
    public static java.awt.Color[] getColors() {
        java.awt.Color tree = javax.swing.UIManager.getColor("Tree.background");
        java.awt.Color selection = javax.swing.UIManager.getColor("Tree.selectionBackground");
        java.awt.Color inactive = javax.swing.UIManager.getColor("Tree.selectionInactiveBackground");
        return new java.awt.Color[] { getGradientEndColor(), tree == null ? java.awt.Color.white : tree,
                selection == null ? selectionColor() : selection, inactive == null ? java.awt.Color.lightGray : inactive };
    }

    /** The colors of a list shown highlighted (the folder pane's lists): [0] background, [1] selection. */
    public static java.awt.Color[] getHighlightColors() {
        java.awt.Color[] colors = getColors();
        return new java.awt.Color[] { colors[1], colors[2] };
    }

    /** Whether a popup menu is open now. */
    public static boolean isPopupVisible() {
        return javax.swing.MenuSelectionManager.defaultManager().getSelectedPath().length > 0;
    }

    /** Whether the key code is the delete key (on macOS also the backspace key, which is labelled delete there). */
    public static boolean isDeleteKey(int keyCode) {
        return keyCode == java.awt.event.KeyEvent.VK_DELETE
                || keyCode == java.awt.event.KeyEvent.VK_BACK_SPACE && com.uvc.utils.SystemUtils.isMacOS();
    }

    /**
     * Gives a window of the tabbed application the look's own frame decoration (nativeFrame false)
     * or leaves it to the desktop's frame (true).
     */
    public static void applyFrameStyle(javax.swing.JFrame frame, boolean nativeFrame) {
        frame.getRootPane().setWindowDecorationStyle(nativeFrame ? javax.swing.JRootPane.NONE : javax.swing.JRootPane.FRAME);
    }
}
