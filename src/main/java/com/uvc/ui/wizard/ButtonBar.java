// The Back / Next (Finish on the last step) / Cancel row at the foot of a wizard dialog. The steps are the
// listener's: Next asks it to advance, Back to go back; Finish on the last step asks it to advance past the
// last step (see finishStep), which is where the listener finishes and closes the dialog. Cancel closes the
// dialog unconfirmed.
package com.uvc.ui.wizard;

import com.uvc.gui.BaseDialog;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ButtonBar extends JPanel {

    private final BaseDialog dialog;
    private final ButtonBarListener listener;
    private final JButton backButton;
    private final JButton nextButton;
    private final JButton cancelButton;
    private int step;

    /**
     * @param dialog the wizard dialog (closed by Cancel)
     * @param listener the wizard's steps
     * @param hideBack true to leave out the Back button (a wizard of one step)
     * @param extra an extra component shown at the left of the row, or null
     */
    public ButtonBar(BaseDialog dialog, ButtonBarListener listener, boolean hideBack, JComponent extra) {
        super(new BorderLayout());
        this.dialog = dialog;
        this.listener = listener;
        setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        backButton = new JButton("< " + LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Back"));
        nextButton = new JButton();
        cancelButton = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Cancel"));
        backButton.addActionListener(e -> onBack());
        nextButton.addActionListener(e -> onNext());
        cancelButton.addActionListener(e -> onCancel());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 5, 0));
        if (!hideBack) {
            buttons.add(backButton);
        }
        buttons.add(nextButton);
        buttons.add(cancelButton);
        if (extra != null) {
            JPanel left = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
            left.add(extra);
            add(left, BorderLayout.LINE_START);
        }
        add(buttons, BorderLayout.LINE_END);
        dialog.getRootPane().setDefaultButton(nextButton);
        refresh();
    }

    /** The step now shown. */
    public int getStep() {
        return step;
    }

    /** Whether the given step is the last one (its Next button reads Finish). */
    protected boolean isLastStep(int step) {
        return step >= listener.getStepCount() - 1;
    }

    private void onBack() {
        step = listener.goBack(step);
        refresh();
    }

    /**
     * The step handed to the listener when Next is pressed on the last step: the step after it, so that
     * the listener sees it is past the last step and finishes.
     */
    protected int finishStep(int step) {
        return step + 1;
    }

    private void onNext() {
        if (!listener.isStepValid(step)) {
            return;
        }
        int target = isLastStep(step) ? finishStep(step) : step;
        int result = listener.advance(target);
        // an unchanged answer means the listener stayed (invalid input) or finished
        if (result != target) {
            step = result;
        }
        refresh();
    }

    private void onCancel() {
        dialog.setConfirmed(false);
        dialog.closeDialog();
    }

    /** Sets the labels and enabled states of the buttons for the step now shown. */
    public void refresh() {
        backButton.setEnabled(step > 0);
        nextButton.setText(isLastStep(step)
                ? LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Finish")
                : LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Next") + " >");
        nextButton.setEnabled(listener.isStepValid(step));
    }

    /** Same as refresh: the buttons follow the step and its input. */
    public void updateButtonStates() {
        refresh();
    }

    /** Enables or disables all buttons (e.g. while the wizard's work runs); enabling restores the step's states. */
    public void setButtonsEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
        if (enabled) {
            refresh();
        } else {
            backButton.setEnabled(false);
            nextButton.setEnabled(false);
        }
    }
}
