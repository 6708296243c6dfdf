// Stand-in for the Swing wizard library, written from the project's callers.
package org.netbeans.spi.wizard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * The wizard of WizardBranchController.createWizard: the provider's step, then the steps of the
 * Wizard that the controller answers for the current data. When that Wizard becomes known or
 * changes, the observers get stepsChanged before any page of it is made.
 */
final class BranchWizard extends Wizard {

    private final WizardBranchController controller;
    private final WizardPanelProvider base;
    private JComponent basePanel;
    private Wizard branch;

    BranchWizard(WizardBranchController controller, WizardPanelProvider base) {
        this.controller = controller;
        this.base = base;
    }

    @Override
    String getTitle() {
        return base.title;
    }

    @Override
    List<String> getSteps(Map data) {
        Wizard found = controller.getWizardForStep(base.step, data);
        boolean changed = found != null && found != branch;
        branch = found;
        if (changed) {
            fireStepsChanged();
        }
        List<String> steps = new ArrayList<String>();
        steps.add(base.step);
        if (branch != null) {
            steps.addAll(branch.getSteps(data));
        }
        return steps;
    }

    @Override
    String getStepDescription(String step) {
        return step.equals(base.step) ? base.description : branch.getStepDescription(step);
    }

    @Override
    JComponent getPanel(String step, Map data) {
        if (!step.equals(base.step)) {
            return branch.getPanel(step, data);
        }
        if (basePanel == null) {
            basePanel = base.createPanel(new WizardController(), step, data);
        }
        return basePanel;
    }

    @Override
    boolean canFinish() {
        return branch != null && branch.canFinish();
    }

    @Override
    Object finish(Map data) throws WizardException {
        return branch.finish(data);
    }

    @Override
    boolean cancel(Map data) {
        return branch == null || branch.cancel(data);
    }
}
