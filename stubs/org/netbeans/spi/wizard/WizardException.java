// Stand-in for the Swing wizard library, written from the project's callers.
package org.netbeans.spi.wizard;

/**
 * Thrown by WizardPage.WizardResultProducer.finish when no result can be made; the wizard shows
 * its message and stays open.
 */
public class WizardException extends Exception {

    private static final long serialVersionUID = 1L;
}
