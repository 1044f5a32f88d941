// The pages of a wizard as its dialog sees them (page count, moving forward and back); a WizardButtonPanel
// drives it. It is the ButtonBarListener of the button bar under page names: advance is nextPage, the step
// count is the page count, and every page's input is taken as valid (the page checks it in nextPage).
package com.uvc.ui.wizard;

public interface WizardModel extends ButtonBarListener {

    /** The number of pages. */
    int getPageCount();

    /** Leaves the given page forward (past the last page: finishes); returns the page now shown. */
    int nextPage(int page);

    /** Whether the given page is the last one. */
    boolean isLastPage(int page);

    @Override
    default int getStepCount() {
        return getPageCount();
    }

    @Override
    default int advance(int stepNumber) {
        return nextPage(stepNumber);
    }

    @Override
    default boolean isStepValid(int step) {
        return true;
    }
}
