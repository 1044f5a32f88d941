package com.uvc.module;

import javax.swing.JPanel;

/** A panel that a detail or view dialog shows; told when it comes into view. */
public abstract class AbstractDetailPanel extends JPanel {

    /** Called each time the panel comes into view; subclasses set focus or load what they show. */
    public void componentShown() {
    }
}
