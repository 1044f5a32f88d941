// The number spinner of the preference pages: a spinner whose text field does not grow with its value.
package com.uvc.ui;

import javax.swing.JComponent;
import javax.swing.JSpinner;

public class StyledSpinner extends JSpinner {

    @Override
    protected JComponent createEditor(javax.swing.SpinnerModel model) {
        JComponent editor = super.createEditor(model);
        if (editor instanceof JSpinner.DefaultEditor)
            ((JSpinner.DefaultEditor) editor).getTextField().setColumns(3);
        return editor;
    }
}
