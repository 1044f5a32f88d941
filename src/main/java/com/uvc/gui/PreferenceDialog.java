package com.uvc.gui;

import com.uvc.module.PluggablePanelInterface;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * The modal dialog that shows preference pages (one tab per page): each page is built when it first
 * comes into view; OK applies every page shown and closes unless a page refuses, Cancel closes when the pages allow.
 */
public class PreferenceDialog extends JDialog {

    private final PluggablePanelInterface[] panels;
    private final JTabbedPane tabs = new JTabbedPane();
    /** The pages that came into view (and so were built); only they are applied on OK. */
    private final boolean[] built;

    /** A module leaves a slot null for a page it does not offer (e.g. behind a subscription): such slots are left out. */
    public PreferenceDialog(Window owner, PluggablePanelInterface[] offered, Object data) {
        super(owner, ModalityType.APPLICATION_MODAL);
        PluggablePanelInterface[] panels = java.util.Arrays.stream(offered).filter(java.util.Objects::nonNull)
                .toArray(PluggablePanelInterface[]::new);
        this.panels = panels;
        this.built = new boolean[panels.length];
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JComponent center = tabs;
        if (panels.length == 1) {
            center = panels[0].getPanel();
            setTitle(panels[0].getTitle());
        }
        int selected = 0;
        for (int i = 0; i < panels.length; i++) {
            PluggablePanelInterface panel = panels[i];
            panel.initialize(this, data);
            if (panels.length > 1) {
                tabs.addTab(panel.getTitle(), panel.getIcon(PluggablePanelInterface.IconType.SMALL), panel.getPanel());
            }
            if (panel.isDefaultPanel()) {
                selected = i;
            }
        }
        if (panels.length > 1) {
            tabs.setSelectedIndex(selected);
            tabs.addChangeListener(e -> shown(tabs.getSelectedIndex()));
        }
        shown(selected);
        JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
        ok.addActionListener(e -> close(true));
        JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
        cancel.addActionListener(e -> close(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                close(false);
            }
        });
        pack();
        // the pages are built when first shown: the packed size leaves the signature editor no room
        setSize(Math.max(getWidth(), 640), Math.max(getHeight(), 560));
        setLocationRelativeTo(owner);
    }

    private void shown(int index) {
        if (index >= 0 && index < panels.length) {
            panels[index].componentShown();
            built[index] = true;
        }
    }

    /** Applies the pages (ok) and closes, or keeps the dialog open on the first page that refuses. */
    private void close(boolean ok) {
        for (int i = 0; i < panels.length; i++) {
            if ((ok && built[i] && !panels[i].doOk(true)) || !panels[i].componentClosing(ok)) {
                if (panels.length > 1) {
                    tabs.setSelectedIndex(i);
                }
                return;
            }
        }
        dispose();
    }
}
