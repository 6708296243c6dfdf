// Stand-in for the Swing wizard library, written from the project's callers.
package org.netbeans.spi.wizard;

/**
 * Handed to WizardPanelProvider.createPanel. The panels the project makes are WizardPages, which
 * report their problems themselves, so this controller offers nothing more.
 */
public final class WizardController {

    WizardController() {
    }
}
