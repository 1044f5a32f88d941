// Told when a dialog or control changes state: which change (event) and the chosen action.
package com.uvc.swing;

public interface StateChangeListener {

    void onStateChange(int event, int action);
}
