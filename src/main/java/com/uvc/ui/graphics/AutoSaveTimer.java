// A one-shot timer of an editor that runs deferred work (e.g. formatting) once typing has paused
// for the delay: each schedule() restarts the wait; the work is dropped if the editor has gone.
package com.uvc.ui.graphics;

import javax.swing.Timer;
import javax.swing.text.JTextComponent;

public class AutoSaveTimer extends Timer {

    private final JTextComponent editor;
    private Runnable pending;

    /** delayMillis: the pause after the last schedule() before the work runs. */
    public AutoSaveTimer(int delayMillis, JTextComponent editor) {
        super(delayMillis, null);
        this.editor = editor;
        setRepeats(false);
        addActionListener(e -> runPending());
    }

    /** Runs the work after the pause (replacing work still waiting). */
    public void schedule(Runnable work) {
        pending = work;
        restart();
    }

    @Override
    public void stop() {
        super.stop();
        pending = null;
    }

    private void runPending() {
        Runnable work = pending;
        pending = null;
        if (work != null && editor.isDisplayable()) {
            work.run();
        }
    }
}
