// A date field with a button that opens a date chooser; with clearable a second button empties it,
// with allowEmpty an empty field is allowed (no date). getCalendar() is the date at midnight, or
// null for none.
package com.uvc.gui;

import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

public class DatePickerField extends JPanel {

    private final DateField field = new DateField();
    private final JButton pickButton = new JButton("...");
    private final JButton clearButton = new JButton("x");
    private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEADING, 2, 0));
    private boolean allowEmpty;

    public DatePickerField() {
        super(new BorderLayout(2, 0));
        add(field, BorderLayout.CENTER);
        pickButton.setMargin(new Insets(0, 4, 0, 4));
        clearButton.setMargin(new Insets(0, 4, 0, 4));
        clearButton.setToolTipText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "None"));
        pickButton.addActionListener(e -> showChooser());
        clearButton.addActionListener(e -> setDate(null));
        clearButton.setVisible(false);
        buttons.add(pickButton);
        buttons.add(clearButton);
        add(buttons, BorderLayout.EAST);
    }

    private void showChooser() {
        Calendar current = getCalendar();
        SpinnerDateModel model = new SpinnerDateModel(current != null ? current.getTime() : new Date(), null, null, Calendar.DAY_OF_MONTH);
        JSpinner spinner = new JSpinner(model);
        spinner.setEditor(new JSpinner.DateEditor(spinner, ((java.text.SimpleDateFormat) LocaleUtils.getDateFormat(java.text.DateFormat.SHORT)).toPattern()));
        JPopupMenu popup = new JPopupMenu();
        JPanel content = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 4));
        content.add(spinner);
        JButton ok = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "OK"));
        ok.addActionListener(e -> {
            setDate(model.getDate());
            popup.setVisible(false);
        });
        content.add(ok);
        if (allowEmpty) {
            JButton none = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "None"));
            none.addActionListener(e -> {
                setDate(null);
                popup.setVisible(false);
            });
            content.add(none);
        }
        popup.add(content);
        popup.show(this, 0, getHeight());
    }

    /** Shows the date; null empties the field. */
    public void setDate(Date date) {
        if (date == null) {
            field.setCalendar(null);
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        field.setCalendar(cal);
    }

    /** The date shown, at midnight; null when there is none. */
    public Calendar getCalendar() {
        return field.getCalendar();
    }

    /** A button that empties the field. */
    public void setClearable(boolean clearable) {
        clearButton.setVisible(clearable);
    }

    /** Smaller buttons and field, for dense forms. */
    public void setCompact(boolean compact) {
        field.setColumns(compact ? 8 : 10);
        Insets margin = compact ? new Insets(0, 2, 0, 2) : new Insets(0, 4, 0, 4);
        pickButton.setMargin(margin);
        clearButton.setMargin(margin);
    }

    /** Whether no date is a valid input (the chooser offers None). */
    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
        field.setNullable(allowEmpty);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        field.setEnabled(enabled);
        pickButton.setEnabled(enabled);
        clearButton.setEnabled(enabled);
    }
}
