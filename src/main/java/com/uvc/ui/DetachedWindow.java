// The window AppContext.showWindowDetailPanel opens for a module's detail panel (history, a
// message): a FormDialog with the panel as its content. Closing asks the panel first; the opener
// hands the panel its window (initialize) once the window is laid out.
package com.uvc.ui;

import com.uvc.module.AbstractDetailPanel;
import com.uvc.ui.window.WindowLocator;

import dialogs.FormDialog;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.WindowConstants;

public class DetachedWindow extends FormDialog {

    public DetachedWindow(Frame owner, AbstractDetailPanel panel, WindowLocator locator) {
        super(owner, panel, locator);
        windowStyle = STYLE_SYSTEM;
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        initDialog();
        getContentPane().add(panel, BorderLayout.CENTER);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                onOpened();
            }

            @Override
            public void windowClosing(WindowEvent e) {
                doClose(true);
            }
        });
    }
}
