// Stand-in for the Swing wizard library, written from the project's callers.
package org.netbeans.spi.wizard;

import java.util.Map;

/**
 * Work the wizard runs off the event thread while it shows the progress. start must end by
 * calling finished or failed on the handle.
 */
public abstract class DeferredWizardResult {

    /**
     * @param settings the data map of the shown wizard
     * @param progress where to report progress and the outcome
     */
    public abstract void start(Map settings, ResultProgressHandle progress);
}
