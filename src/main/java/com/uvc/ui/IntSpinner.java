// A number spinner whose text field keeps a fixed width of the given number of columns (also after setModel).
package com.uvc.ui;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;

public class IntSpinner extends JSpinner {

    private final int columns;

    public IntSpinner(int columns) {
        super();
        this.columns = columns;
        setColumns(getEditor());
    }

    @Override
    protected JComponent createEditor(SpinnerModel model) {
        JComponent editor = super.createEditor(model);
        setColumns(editor);
        return editor;
    }

    private void setColumns(JComponent editor) {
        // createEditor also runs from the JSpinner constructor, before columns is set
        if (columns > 0 && editor instanceof JSpinner.DefaultEditor) {
            ((JSpinner.DefaultEditor) editor).getTextField().setColumns(columns);
        }
    }
}
