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

    /** Lays a list out again after its rows changed and shows its first row. */
    public static void refreshList(JList list) {
        list.revalidate();
        list.repaint();
        if (list.getModel().getSize() > 0) {
            list.ensureIndexIsVisible(0);
        }
    }

    /** A flat toolbar button for the action: no focus, border shown only under the mouse. */
    public static javax.swing.JButton createButton(javax.swing.Action action) {
        javax.swing.JButton button = new javax.swing.JButton(action);
        button.setFocusable(false);
        button.setRolloverEnabled(true);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.getModel().addChangeListener(e -> {
            boolean over = button.getModel().isRollover();
            button.setBorderPainted(over);
            button.setContentAreaFilled(over);
        });
        return button;
    }
}
