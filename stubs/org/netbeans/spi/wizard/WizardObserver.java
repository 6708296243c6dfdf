// Stand-in for the Swing wizard library, written from the project's callers.
package org.netbeans.spi.wizard;

/**
 * Told by a branching wizard when the Wizard of its branch becomes known or changes, before the
 * first page of that branch is made.
 */
public interface WizardObserver {

    void stepsChanged(Wizard wizard);
}
