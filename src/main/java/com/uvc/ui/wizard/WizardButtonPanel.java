// The Back / Next / Finish / Cancel row of a wizard whose pages are a WizardModel: Finish hands the model
// its current page, and the model decides in nextPage whether it finishes or shows another page.
package com.uvc.ui.wizard;

import com.uvc.gui.BaseDialog;

import javax.swing.JComponent;

public class WizardButtonPanel extends ButtonBar {

    private final WizardModel model;

    public WizardButtonPanel(BaseDialog dialog, WizardModel model, boolean hideBack) {
        this(dialog, model, hideBack, null);
    }

    /** extra: a component shown at the left of the row (e.g. a link button), or null. */
    public WizardButtonPanel(BaseDialog dialog, WizardModel model, boolean hideBack, JComponent extra) {
        super(dialog, model, hideBack, extra);
        this.model = model;
        refresh();
    }

    /** The model finishes in nextPage of its last page itself (it may still show a closing page after it). */
    @Override
    protected int finishStep(int step) {
        return step;
    }

    @Override
    protected boolean isLastStep(int step) {
        // called from the super constructor before model is set
        return model == null ? super.isLastStep(step) : model.isLastPage(step) || super.isLastStep(step);
    }
}
