// Stand-in for the Swing wizard library, written from the project's callers.
package org.netbeans.spi.wizard;

import java.util.Map;

/**
 * A wizard whose steps are the provider's step followed by the steps of the Wizard that
 * getWizardForStep answers for the data entered so far.
 */
public abstract class WizardBranchController {

    private final WizardPanelProvider base;
    private Wizard wizard;

    protected WizardBranchController(WizardPanelProvider base) {
        this.base = base;
    }

    /** Answers the same Wizard on every call. */
    public final Wizard createWizard() {
        if (wizard == null) {
            wizard = new BranchWizard(this, base);
        }
        return wizard;
    }

    /**
     * Answers the Wizard whose steps follow the given step, or null while the data does not decide
     * it yet. Asked again whenever the data may have changed.
     *
     * @param step the id of the provider's step
     * @param settings the data map of the shown wizard
     */
    protected abstract Wizard getWizardForStep(String step, Map settings);
}
