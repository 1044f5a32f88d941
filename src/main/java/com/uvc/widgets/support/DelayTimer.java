// A timer that repaints a component at each tick (the frames of the animated emoticons it shows).
package com.uvc.widgets.support;

import java.awt.Component;

import javax.swing.Timer;

public class DelayTimer extends Timer {

    public DelayTimer(int delay, Component component) {
        super(delay, e -> component.repaint());
    }
}
