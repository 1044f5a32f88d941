package com.uvc.swingext;

import javax.swing.JList;

/** Helpers that set up Swing components the same way all over the application. */
public final class SwingPluggableExtensions {

    private SwingPluggableExtensions() {
    }

    /** Readies a list whose rows were set for the keyboard: laid out again, first row current when none is. */
    public static void install(JList list) {
        refreshList(list);
        if (list.getSelectedIndex() < 0 && list.getModel().getSize() > 0) {
            list.setSelectedIndex(0);
        }
    }

    /** Readies a list for the keyboard (see install). */
    public static void installExtensions(JList list) {
        install(list);
    }

    /** Lays a list out again after its rows changed and shows its first row. */
    public static void refreshList(JList list) {
        list.revalidate();
        list.repaint();
        if (list.getModel().getSize() > 0) {
            list.ensureIndexIsVisible(0);
        }
    }

    /** A flat toolbar button for the action: no focus, border shown only under the mouse. */
    /** A scroll pane without border whose bars show only when needed, as the side panes use. */
    public static javax.swing.JScrollPane createScrollPane() {
        javax.swing.JScrollPane pane = new javax.swing.JScrollPane();
        pane.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        pane.getVerticalScrollBar().setUnitIncrement(16);
        return pane;
    }

    /**
     * Gives a text pane the platform's text keys: copy and select all with the menu shortcut key
     * (Command on the Mac, Ctrl elsewhere), also while the pane is read-only.
     */
    public static void installTextSupport(javax.swing.JTextPane pane) {
        int menuKey = java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        javax.swing.InputMap keys = pane.getInputMap(javax.swing.JComponent.WHEN_FOCUSED);
        keys.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_C, menuKey),
                javax.swing.text.DefaultEditorKit.copyAction);
        keys.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_A, menuKey),
                javax.swing.text.DefaultEditorKit.selectAllAction);
        keys.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_INSERT, java.awt.event.InputEvent.CTRL_DOWN_MASK),
                javax.swing.text.DefaultEditorKit.copyAction);
    }

    /**
     * A flat toolbar button for the action that is selectable as a toggle is: a press selects it (or,
     * outside a ButtonGroup, switches it), as the callers read isSelected after a press.
     */
    public static javax.swing.JButton createButton(javax.swing.Action action) {
        javax.swing.JButton button = new javax.swing.JButton();
        button.setModel(new javax.swing.JToggleButton.ToggleButtonModel());
        button.setAction(action);
        makeFlat(button);
        return button;
    }

    private static void makeFlat(javax.swing.AbstractButton button) {
        button.setFocusable(false);
        button.setRolloverEnabled(true);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.getModel().addChangeListener(e -> {
            boolean over = button.getModel().isRollover();
            button.setBorderPainted(over);
            button.setContentAreaFilled(over);
        });
    }

    /**
     * A button that opens a menu: each press hands menuFiller an event whose source is the (emptied)
     * popup menu to fill, then shows the menu under the button. flat makes it a toolbar button.
     */
    public static javax.swing.AbstractButton createPopupButton(javax.swing.Action action, boolean flat,
            java.awt.event.ActionListener menuFiller) {
        javax.swing.JButton button = flat ? createButton(action) : new javax.swing.JButton(action);
        button.addActionListener(e -> showButtonMenu(button, menuFiller));
        return button;
    }

    /**
     * A split button: a press on its right edge (the arrow) opens the menu as createPopupButton does,
     * a press elsewhere fires the button's action listeners. flat makes it a toolbar button.
     */
    public static javax.swing.AbstractButton createDropDownButton(javax.swing.Action action, boolean flat,
            java.awt.event.ActionListener menuFiller) {
        final int arrowWidth = 12;
        javax.swing.JButton button = new javax.swing.JButton(action) {
            @Override
            protected void fireActionPerformed(java.awt.event.ActionEvent event) {
                java.awt.Point mouse = getMousePosition();
                if (mouse != null && mouse.x >= getWidth() - arrowWidth) {
                    showButtonMenu(this, menuFiller);
                } else {
                    super.fireActionPerformed(event);
                }
            }

            @Override
            protected void paintComponent(java.awt.Graphics g) {
                super.paintComponent(g);
                int x = getWidth() - arrowWidth / 2 - 3;
                int y = getHeight() / 2 - 1;
                g.setColor(isEnabled() ? getForeground() : java.awt.Color.GRAY);
                g.fillPolygon(new int[] { x, x + 6, x + 3 }, new int[] { y, y, y + 3 }, 3);
            }
        };
        button.setMargin(new java.awt.Insets(2, 2, 2, 2 + arrowWidth));
        if (flat) {
            makeFlat(button);
        }
        return button;
    }

    private static void showButtonMenu(javax.swing.AbstractButton button, java.awt.event.ActionListener menuFiller) {
        javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
        menuFiller.actionPerformed(new java.awt.event.ActionEvent(menu, java.awt.event.ActionEvent.ACTION_PERFORMED, "PopupMenu"));
        if (menu.getComponentCount() > 0) {
            menu.show(button, 0, button.getHeight());
        }
    }

    /** A tabbed pane with close buttons, a trailing component, bold active tab, right-click selection and reordering. */
    public static AdvancedTabbedPaneInterface createAdvancedTabbedPane() {
        return new AdvancedTabbedPane();
    }

    /**
     * Lets the user choose a folder, starting at current (may be null): approveText labels the
     * choose button, filter (may be null) limits what is shown; listener hears the folder chosen.
     */
    public static void showDirectoryChooser(String current, java.awt.Window parent, String approveText,
            javax.swing.filechooser.FileFilter filter, com.uvc.ui.BrowseListeners.BrowseListener listener,
            javax.swing.JRootPane rootPane) {
        javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(current);
        chooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
        if (filter != null) {
            chooser.setFileFilter(filter);
        }
        java.awt.Component owner = parent != null ? parent : rootPane;
        if (chooser.showDialog(owner, approveText) == javax.swing.JFileChooser.APPROVE_OPTION && listener != null) {
            listener.selected(chooser.getSelectedFile());
        }
    }

    /** Same as createButton: a flat toolbar button for the action. */
    public static javax.swing.JButton createToolbarButton(javax.swing.Action action) {
        return createButton(action);
    }

    /** The maker of button strips: plain joined buttons in the caller's panel, one selected at a time per strip. */
    public static ButtonStripHandlerInterface getButtonStripHandler() {
        final javax.swing.ButtonGroup group = new javax.swing.ButtonGroup();
        return new ButtonStripHandlerInterface() {
            public javax.swing.JComponent getStripComponent() {
                return null;
            }

            public javax.swing.AbstractButton createButton(String bundle, String key, javax.swing.Icon icon, boolean first,
                    boolean last, java.awt.event.ActionListener listener, boolean toggle, boolean grouped) {
                javax.swing.AbstractButton button = toggle ? new javax.swing.JToggleButton() : new javax.swing.JButton();
                button.setText(com.uvc.utils.LocaleUtils.getString(bundle, key));
                button.setIcon(icon);
                button.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
                button.setFocusable(false);
                button.putClientProperty("JButton.segmentPosition", first ? (last ? "only" : "first") : (last ? "last" : "middle"));
                if (listener != null) {
                    button.addActionListener(listener);
                }
                if (grouped) {
                    group.add(button);
                }
                return button;
            }
        };
    }

    /** A flat toolbar toggle button for the action: no focus, border shown only when selected or under the mouse. */
    public static javax.swing.JToggleButton createToggleButton(javax.swing.Action action) {
        javax.swing.JToggleButton button = new javax.swing.JToggleButton(action);
        button.setFocusable(false);
        button.setRolloverEnabled(true);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.getModel().addChangeListener(e -> {
            boolean shown = button.getModel().isRollover() || button.isSelected();
            button.setBorderPainted(shown);
            button.setContentAreaFilled(shown);
        });
        return button;
    }
}
