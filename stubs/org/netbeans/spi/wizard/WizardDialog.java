// Stand-in for the Swing wizard library, written from the project's callers.
package org.netbeans.spi.wizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * The modal dialog that shows a wizard: the list of steps, the current page, the problem text,
 * the progress of deferred work, and Back, Next, Finish and Cancel. It owns the data map of this
 * showing, shared by every page.
 */
final class WizardDialog {

    /**
     * Drives a Wizard inside a modal Swing dialog whose synchronized data map is shared by every
     * page; Back, Next and Finish first ask the current WizardPage, and deferred work then runs on
     * a daemon thread whose Progress handle reports back on the event thread; showAndWait returns
     * once the modal dialog is disposed, answering what close stored, which is null when the
     * wizard was cancelled.
     */
    private final Wizard wizard;
    private final Map<Object, Object> data = Collections.synchronizedMap(new HashMap<Object, Object>());
    private final JDialog dialog;
    private final JPanel stepList = new JPanel();
    private final JLabel stepTitle = new JLabel();
    private final JPanel pageArea = new JPanel(new BorderLayout());
    private final JLabel problemLabel = new JLabel(" ");
    private final JLabel progressLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar();
    private final JPanel progressPanel = new JPanel(new BorderLayout(8, 0));
    private final JButton backButton = new JButton("< Anterior");
    private final JButton nextButton = new JButton("Siguiente >");
    private final JButton finishButton = new JButton("Terminar");
    private final JButton cancelButton = new JButton("Cancelar");
    private List<String> steps;
    private int index;
    private JComponent currentPanel;
    /** The message of the last failed run, shown until the next input or step. */
    private String failure;
    private boolean backAllowed = true;
    /** The deferred work running now, or null. */
    private Progress running;
    private Object result;

    WizardDialog(Wizard wizard, Rectangle bounds) {
        this.wizard = wizard;
        Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        dialog = new JDialog(owner, wizard.getTitle() == null ? "" : wizard.getTitle());
        dialog.setModal(true);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent event) {
                cancel();
            }
        });
        layOut();
        steps = wizard.getSteps(data);
        showStep(0);
        if (bounds == null) {
            dialog.pack();
            dialog.setLocationRelativeTo(owner);
        } else {
            dialog.setBounds(bounds);
        }
    }

    /** Shows the dialog and answers the wizard's result once it is closed. */
    Object showAndWait() {
        dialog.setVisible(true);
        return result;
    }

    private void layOut() {
        stepList.setLayout(new BoxLayout(stepList, BoxLayout.Y_AXIS));
        stepList.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        stepList.setBackground(Color.WHITE);
        JPanel west = new JPanel(new BorderLayout());
        west.setBackground(Color.WHITE);
        west.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.GRAY));
        west.add(stepList, BorderLayout.NORTH);

        stepTitle.setFont(stepTitle.getFont().deriveFont(Font.BOLD, stepTitle.getFont().getSize2D() + 2));
        stepTitle.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        JPanel center = new JPanel(new BorderLayout());
        center.add(stepTitle, BorderLayout.NORTH);
        center.add(pageArea, BorderLayout.CENTER);

        problemLabel.setForeground(Color.RED.darker());
        progressPanel.add(progressLabel, BorderLayout.WEST);
        progressPanel.add(progressBar, BorderLayout.CENTER);
        progressPanel.setVisible(false);
        JPanel messages = new JPanel(new BorderLayout(0, 4));
        messages.setBorder(BorderFactory.createEmptyBorder(4, 12, 0, 12));
        messages.add(problemLabel, BorderLayout.NORTH);
        messages.add(progressPanel, BorderLayout.SOUTH);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(backButton);
        buttons.add(nextButton);
        buttons.add(finishButton);
        buttons.add(Box.createHorizontalStrut(8));
        buttons.add(cancelButton);
        backButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                back();
            }
        });
        nextButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                next();
            }
        });
        finishButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                finish();
            }
        });
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                cancel();
            }
        });
        JPanel south = new JPanel(new BorderLayout());
        south.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
        south.add(messages, BorderLayout.NORTH);
        south.add(buttons, BorderLayout.SOUTH);

        dialog.getContentPane().add(west, BorderLayout.WEST);
        dialog.getContentPane().add(center, BorderLayout.CENTER);
        dialog.getContentPane().add(south, BorderLayout.SOUTH);
    }

    /** Called by a page after it validated itself again. */
    void pageChanged(WizardPage page) {
        if (page != currentPanel) {
            return;
        }
        failure = null;
        refreshSteps();
        updateButtons();
    }

    private void showStep(int stepIndex) {
        index = stepIndex;
        failure = null;
        backAllowed = true;
        String step = steps.get(index);
        currentPanel = wizard.getPanel(step, data);
        pageArea.removeAll();
        pageArea.add(currentPanel, BorderLayout.CENTER);
        stepTitle.setText(wizard.getStepDescription(step));
        if (currentPanel instanceof WizardPage) {
            ((WizardPage) currentPanel).pageShown(data, this);
        }
        refreshSteps();
        updateButtons();
        pageArea.revalidate();
        pageArea.repaint();
    }

    /** Asks the wizard for its steps again, as the data may have chosen another branch. */
    private void refreshSteps() {
        steps = wizard.getSteps(data);
        stepList.removeAll();
        for (int i = 0; i < steps.size(); i++) {
            JLabel label = new JLabel((i + 1) + ". " + wizard.getStepDescription(steps.get(i)));
            label.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
            if (i == index) {
                label.setFont(label.getFont().deriveFont(Font.BOLD));
            } else {
                label.setFont(label.getFont().deriveFont(Font.PLAIN));
            }
            stepList.add(label);
        }
        stepList.revalidate();
        stepList.repaint();
    }

    private void updateButtons() {
        String problem = currentPanel instanceof WizardPage ? ((WizardPage) currentPanel).getProblem() : null;
        String shown = failure != null ? failure : problem;
        problemLabel.setText(shown == null ? " " : shown);
        problemLabel.setToolTipText(shown);
        boolean idle = running == null;
        boolean last = index == steps.size() - 1;
        backButton.setEnabled(idle && backAllowed && index > 0);
        nextButton.setEnabled(idle && problem == null && !last);
        finishButton.setEnabled(idle && problem == null && last && wizard.canFinish());
        dialog.getRootPane().setDefaultButton(last ? finishButton : nextButton);
    }

    private void next() {
        navigate(askNext(), new Runnable() {

            public void run() {
                refreshSteps();
                if (index < steps.size() - 1) {
                    showStep(index + 1);
                } else {
                    updateButtons();
                }
            }
        });
    }

    private void back() {
        WizardPanelNavResult answer = WizardPanelNavResult.PROCEED;
        if (currentPanel instanceof WizardPage) {
            answer = ((WizardPage) currentPanel).allowBack(steps.get(index), data, wizard);
        }
        navigate(answer, new Runnable() {

            public void run() {
                showStep(index - 1);
            }
        });
    }

    /** Asks the page as for Next, then ends the wizard with what the wizard's finish gives. */
    private void finish() {
        navigate(askNext(), new Runnable() {

            public void run() {
                Object answer;
                try {
                    answer = wizard.finish(data);
                } catch (WizardException e) {
                    failure = e.getMessage() != null ? e.getMessage() : e.toString();
                    updateButtons();
                    return;
                }
                if (answer instanceof DeferredWizardResult) {
                    start((DeferredWizardResult) answer, null);
                } else {
                    close(answer);
                }
            }
        });
    }

    private void cancel() {
        if (wizard.cancel(data)) {
            close(null);
        }
    }

    private WizardPanelNavResult askNext() {
        if (currentPanel instanceof WizardPage) {
            return ((WizardPage) currentPanel).allowNext(steps.get(index), data, wizard);
        }
        return WizardPanelNavResult.PROCEED;
    }

    /** Moves on at once, stays, or runs the deferred answer and moves on once it finished. */
    private void navigate(WizardPanelNavResult answer, final Runnable moveOn) {
        if (answer == null || answer == WizardPanelNavResult.PROCEED) {
            moveOn.run();
        } else if (answer == WizardPanelNavResult.REMAIN_ON_PAGE) {
            updateButtons();
        } else {
            start(answer, moveOn);
        }
    }

    /**
     * Runs the work on a thread of its own while the buttons but Cancel are disabled.
     *
     * @param moveOn what to do once the work finished; null when the work is the wizard's result,
     *               so that finishing it closes the wizard with what it passed
     */
    private void start(final DeferredWizardResult work, Runnable moveOn) {
        final Progress progress = new Progress(moveOn);
        running = progress;
        progressLabel.setText(" ");
        progressBar.setIndeterminate(true);
        progressPanel.setVisible(true);
        updateButtons();
        Thread thread = new Thread(new Runnable() {

            public void run() {
                try {
                    work.start(data, progress);
                } catch (RuntimeException e) {
                    progress.failed(e.getMessage() != null ? e.getMessage() : e.toString(), true);
                }
            }
        }, "Wizard work");
        thread.setDaemon(true);
        thread.start();
    }

    private void close(Object answer) {
        result = answer;
        running = null;
        dialog.dispose();
    }

    /** The handle given to deferred work; it reports to the dialog on the event thread. */
    private final class Progress implements ResultProgressHandle {

        private final Runnable moveOn;
        private boolean active = true;
        private String text = " ";

        Progress(Runnable moveOn) {
            this.moveOn = moveOn;
        }

        public synchronized void setProgress(String text, final int current, final int total) {
            if (!active) {
                return;
            }
            if (text != null) {
                this.text = text;
            }
            final String shown = this.text;
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    if (running != Progress.this) {
                        return;
                    }
                    progressLabel.setText(shown);
                    boolean indeterminate = current < 0 || total < 0;
                    progressBar.setIndeterminate(indeterminate);
                    if (!indeterminate) {
                        progressBar.setMaximum(total);
                        progressBar.setValue(current);
                    }
                }
            });
        }

        public void setProgress(int current, int total) {
            setProgress(null, current, total);
        }

        public void finished(final Object result) {
            end(new Runnable() {

                public void run() {
                    if (moveOn == null) {
                        close(result);
                    } else {
                        moveOn.run();
                    }
                }
            });
        }

        public void failed(final String message, final boolean canNavigateBack) {
            end(new Runnable() {

                public void run() {
                    failure = message != null ? message : " ";
                    backAllowed = canNavigateBack;
                    updateButtons();
                }
            });
        }

        /**
         * Ends the run on the first call; then, on the event thread and only while the dialog still
         * waits for this run, hides the progress and does what follows.
         */
        private synchronized void end(final Runnable then) {
            if (!active) {
                return;
            }
            active = false;
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    if (running != Progress.this) {
                        return;
                    }
                    running = null;
                    progressPanel.setVisible(false);
                    then.run();
                }
            });
        }

        public synchronized boolean isRunning() {
            return active;
        }
    }
}
