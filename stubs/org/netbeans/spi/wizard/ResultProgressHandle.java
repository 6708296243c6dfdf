// Stand-in for the Swing wizard library, written from the project's callers.
package org.netbeans.spi.wizard;

/**
 * Given to DeferredWizardResult.start, which runs off the event thread. Every method may be
 * called from that thread. After finished or failed the handle is no longer running and ignores
 * further calls.
 */
public interface ResultProgressHandle {

    /**
     * Shows the text and the progress; a current or total below zero makes the progress
     * indeterminate.
     */
    void setProgress(String text, int current, int total);

    /** Same as the other setProgress, keeping the text shown. */
    void setProgress(int current, int total);

    /**
     * Ends the run. For a result of allowNext or allowBack the wizard moves on; for the result of
     * Finish the wizard closes and the given object is what it answers.
     */
    void finished(Object result);

    /** Ends the run: the wizard shows the message and stays on the page. */
    void failed(String message, boolean canNavigateBack);

    /** False once finished or failed has been called. */
    boolean isRunning();
}
