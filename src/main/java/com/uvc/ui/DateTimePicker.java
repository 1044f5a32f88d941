// A date (and optionally time) field: a spinner over the date, with a button that pops up a month to pick a day.
package com.uvc.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;

public class DateTimePicker extends JPanel {

    private final SpinnerDateModel model = new SpinnerDateModel();
    private final JSpinner spinner = new JSpinner(model);
    private final JButton popupButton = new JButton("\u25be");

    public DateTimePicker() {
        super(new BorderLayout(2, 0));
        setTimeVisible(false);
        popupButton.setMargin(new java.awt.Insets(0, 4, 0, 4));
        popupButton.addActionListener(e -> showMonth(getCalendar()));
        popupButton.setVisible(false);
        add(spinner, BorderLayout.CENTER);
        add(popupButton, BorderLayout.EAST);
    }

    /** Shows the time of day next to the date. */
    public void setTimeVisible(boolean visible) {
        String pattern = ((SimpleDateFormat) (visible ? SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT,
                SimpleDateFormat.SHORT) : SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT))).toPattern();
        spinner.setEditor(new JSpinner.DateEditor(spinner, pattern));
    }

    /** Shows the button that pops up the days of the month. */
    public void setPopupEnabled(boolean enabled) {
        popupButton.setVisible(enabled);
    }

    public void setDate(Date date) {
        model.setValue(date);
    }

    /** The chosen date and time. */
    public Calendar getCalendar() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(model.getDate());
        return cal;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        spinner.setEnabled(enabled);
        popupButton.setEnabled(enabled);
    }

    // a grid of the days of month's month; a day keeps the chosen time of day
    private void showMonth(Calendar month) {
        JPopupMenu popup = new JPopupMenu();
        JPanel days = new JPanel(new GridLayout(0, 7, 1, 1));
        String[] names = new DateFormatSymbols().getShortWeekdays();
        int first = month.getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            days.add(new JLabel(names[(first - 1 + i) % 7 + 1], SwingConstants.CENTER));
        }
        Calendar day = (Calendar) month.clone();
        day.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = (day.get(Calendar.DAY_OF_WEEK) - first + 7) % 7; i > 0; i--) {
            days.add(new JLabel());
        }
        int length = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= length; d++) {
            JButton button = new JButton(Integer.toString(d));
            button.setMargin(new java.awt.Insets(1, 1, 1, 1));
            final int chosen = d;
            button.addActionListener(e -> {
                Calendar cal = (Calendar) month.clone();
                cal.set(Calendar.DAY_OF_MONTH, chosen);
                setDate(cal.getTime());
                popup.setVisible(false);
            });
            days.add(button);
        }
        JPanel head = new JPanel(new BorderLayout());
        JButton previous = new JButton("\u2039");
        JButton next = new JButton("\u203a");
        previous.addActionListener(e -> { popup.setVisible(false); showMonth(shift(month, -1)); });
        next.addActionListener(e -> { popup.setVisible(false); showMonth(shift(month, 1)); });
        head.add(previous, BorderLayout.WEST);
        head.add(new JLabel(new SimpleDateFormat("MMMM yyyy").format(month.getTime()), SwingConstants.CENTER),
                BorderLayout.CENTER);
        head.add(next, BorderLayout.EAST);
        JPanel content = new JPanel(new BorderLayout());
        content.add(head, BorderLayout.NORTH);
        content.add(days, BorderLayout.CENTER);
        popup.add(content);
        popup.show(this, 0, getHeight());
    }

    private static Calendar shift(Calendar month, int months) {
        Calendar cal = (Calendar) month.clone();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, months);
        return cal;
    }
}
