// The page sequence behind a wizard's Back/Next/Finish button bar: how many steps it has, moving between them.
package com.uvc.ui.wizard;

public interface ButtonBarListener {

    /** The number of steps (pages) of the wizard. */
    int getStepCount();

    /** Leaves the given step forward; returns the step now shown. */
    int advance(int stepNumber);

    /** Leaves the given step backward; returns the step now shown. */
    int goBack(int stepNumber);

    /** Whether the given step's input allows going on. */
    boolean isStepValid(int step);
}
