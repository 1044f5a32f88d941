// A text field for a date in the user's short date format; empty means no date when the field is nullable.
package com.uvc.gui;

import com.uvc.utils.LocaleUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class DateField extends JTextField {

    private final DateFormat format;
    private boolean nullable;

    public DateField() {
        super(10);
        format = LocaleUtils.getDateFormat(DateFormat.SHORT);
        format.setLenient(false);
    }

    /** Whether an empty field is allowed (it then holds no date). */
    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isNullable() {
        return nullable;
    }

    /** Shows the date of the calendar; null empties the field. */
    public void setCalendar(Calendar calendar) {
        setText(calendar == null ? "" : format.format(calendar.getTime()));
    }

    /** The date typed, at midnight; null when the field is empty or holds no valid date. */
    public Calendar getCalendar() {
        Date date;
        try {
            date = parse();
        } catch (ParseException e) {
            return null;
        }
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Checks the field: an empty field is valid when it may be empty (required false and the field nullable),
     * text that is no date is not. On failure a message naming the field (fieldName, e.g. "From:") is shown
     * when showMessage is set, and the field takes the focus when requestFocus is set.
     */
    public boolean validateDate(boolean required, boolean showMessage, boolean requestFocus, String fieldName) {
        boolean valid;
        try {
            Date date = parse();
            valid = date != null || (!required && nullable);
        } catch (ParseException e) {
            valid = false;
        }
        if (!valid) {
            if (requestFocus) {
                requestFocusInWindow();
                selectAll();
            }
            if (showMessage) {
                String label = fieldName == null ? "" : fieldName + ' ';
                MessageBox.show(this, label + LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Invalid_Date"),
                        LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Error"), JOptionPane.ERROR_MESSAGE, true);
            }
        }
        return valid;
    }

    /** null for an empty field; throws when the text is not a whole date. */
    private Date parse() throws ParseException {
        String text = getText().trim();
        if (text.isEmpty()) {
            return null;
        }
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(text, pos);
        if (date == null || pos.getIndex() != text.length()) {
            throw new ParseException(text, pos.getErrorIndex());
        }
        return date;
    }
}
