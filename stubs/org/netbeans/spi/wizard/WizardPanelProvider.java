// Stand-in for the Swing wizard library, written from the project's callers.
package org.netbeans.spi.wizard;

import java.util.Map;

import javax.swing.JComponent;

/**
 * Makes the panel of a single step; the first part of a WizardBranchController. A WizardPage it
 * returns is validated and asked allowNext like any page.
 */
public abstract class WizardPanelProvider {

    final String title;
    final String step;
    final String description;

    /**
     * @param title the title of the wizard
     * @param singleStep the id of the one step
     * @param singleDescription the text the list of steps shows for it
     */
    protected WizardPanelProvider(String title, String singleStep, String singleDescription) {
        this.title = title;
        this.step = singleStep;
        this.description = singleDescription;
    }

    /**
     * Answers the panel of the step with the given id.
     *
     * @param settings the data map of the shown wizard
     */
    protected abstract JComponent createPanel(WizardController controller, String id, Map settings);
}
