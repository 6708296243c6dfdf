// Stand-in for the Swing wizard library, written from the project's callers.
package org.netbeans.api.wizard;

import java.awt.Rectangle;

import org.netbeans.spi.wizard.Wizard;

/**
 * Shows a wizard.
 */
public final class WizardDisplayer {

    private WizardDisplayer() {
    }

    /**
     * Shows the wizard modally in the given bounds and answers its result: what Finish gave, or
     * null when it was cancelled.
     */
    public static Object showWizard(Wizard wizard, Rectangle bounds) {
        return wizard.show(bounds);
    }
}
