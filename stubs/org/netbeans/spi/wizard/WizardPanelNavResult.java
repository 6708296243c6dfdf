// Stand-in for the Swing wizard library, written from the project's callers.
package org.netbeans.spi.wizard;

import java.util.Map;

/**
 * The answer of WizardPage.allowNext and allowBack: PROCEED, REMAIN_ON_PAGE, or a subclass whose
 * start runs off the event thread while the wizard shows its progress. Its finished moves on; its
 * failed shows the message and stays.
 */
public abstract class WizardPanelNavResult extends DeferredWizardResult {

    /** The wizard moves to the next or the previous step at once. */
    public static final WizardPanelNavResult PROCEED = new Immediate();
    /** The wizard stays on the page. */
    public static final WizardPanelNavResult REMAIN_ON_PAGE = new Immediate();

    protected WizardPanelNavResult() {
    }

    /** PROCEED and REMAIN_ON_PAGE: the wizard acts on them without running anything. */
    private static final class Immediate extends WizardPanelNavResult {

        @Override
        public void start(Map settings, ResultProgressHandle progress) {
            progress.finished(null);
        }
    }
}
