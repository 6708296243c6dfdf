// Stand-in for the Swing wizard library, written from the project's callers.
package org.netbeans.spi.wizard;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * A wizard: its steps, the panel of each step and how Finish and Cancel end it. Made by
 * WizardPage.createWizard and WizardBranchController.createWizard; shown by show or by
 * WizardDisplayer.showWizard, each showing with a data map of its own.
 */
public abstract class Wizard {

    private final List<WizardObserver> observers = new ArrayList<WizardObserver>();

    Wizard() {
    }

    public void addWizardObserver(WizardObserver observer) {
        observers.add(observer);
    }

    /**
     * Shows the wizard modally, centred on the active window, and answers its result: what Finish
     * gave, or null when it was cancelled.
     */
    public Object show() {
        return show(null);
    }

    /**
     * Shows the wizard modally in the given bounds (centred on the active window when null) and
     * answers its result. This is what WizardDisplayer.showWizard calls.
     */
    public Object show(Rectangle bounds) {
        return new WizardDialog(this, bounds).showAndWait();
    }

    void fireStepsChanged() {
        for (WizardObserver observer : new ArrayList<WizardObserver>(observers)) {
            observer.stepsChanged(this);
        }
    }

    abstract String getTitle();

    /** The ids of the steps known for the given data, in order. */
    abstract List<String> getSteps(Map data);

    abstract String getStepDescription(String step);

    /** The panel of the step, made on the first call and kept. */
    abstract JComponent getPanel(String step, Map data);

    /** Whether Finish may end the wizard on its last step. */
    abstract boolean canFinish();

    abstract Object finish(Map data) throws WizardException;

    /** Whether the wizard may close when the user cancels it. */
    abstract boolean cancel(Map data);
}
