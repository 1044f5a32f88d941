// The tool bar beside the advanced search conditions: its Find button runs the search by sending
// the "FindAction" command to the listener (the mail controller).
package com.uvc.ui.panels;

import com.uvc.ui.ActionFactory;
import com.uvc.ui.ToolbarAction;

import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class ToolbarPanel extends JPanel {

    private final ToolbarAction findButton;

    public ToolbarPanel(ActionListener listener) {
        super(new GridLayout(0, 1, 0, 4));
        setOpaque(false);
        findButton = new ToolbarAction(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Find",
                "FindAction", listener));
        findButton.setMargin(new Insets(1, 7, 1, 7));
        add(findButton);
    }

    public ToolbarAction getFindButton() {
        return findButton;
    }
}
