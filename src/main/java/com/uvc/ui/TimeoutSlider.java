// A slider of a timeout in seconds that knows its default: the default is marked on the scale and a
// double click puts the knob back on it.
package com.uvc.ui;

import com.uvc.utils.LocaleUtils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JSlider;

public class TimeoutSlider extends JSlider {

    private int defaultValue = -1;

    public TimeoutSlider() {
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && defaultValue >= 0) {
                    setValue(defaultValue);
                }
            }
        });
    }

    /** Marks seconds as the default on the scale. */
    public void setDefaultValue(int seconds) {
        this.defaultValue = seconds;
        Hashtable<Integer, JLabel> labels = new Hashtable<>();
        labels.put(seconds, new JLabel(LocaleUtils.getString("Resources/LocaleInfo", "Default")));
        setLabelTable(labels);
        setPaintLabels(true);
        setToolTipText(LocaleUtils.getString("Resources/LocaleInfo", "Default") + ": " + seconds);
    }

    public int getDefaultValue() {
        return defaultValue;
    }
}
