// Stand-in for the Swing wizard library, written from the project's callers.
package org.netbeans.spi.wizard;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.CellRendererPane;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * One page of a wizard. A listening page puts the value of each named component (the text of a
 * text component, the selected item of a combo box, the Boolean of a check box or toggle button)
 * into the wizard's data map under the component's name, when the page is shown and on every
 * change, and then calls userInputReceived. Components added after the constructor count too, as
 * long as they are there once renderingPage has run.
 */
public class WizardPage extends JPanel {

    private static final long serialVersionUID = 1L;

    private final boolean autoListen;
    private final Set<Component> listened = Collections.newSetFromMap(new IdentityHashMap<Component, Boolean>());
    private Map wizardData;
    private WizardDialog dialog;
    private String problem;

    /** A listening page. */
    public WizardPage() {
        this(true);
    }

    /**
     * @param autoListen whether the page listens to its named components; a page that does not
     *                   calls userInputReceived itself
     */
    public WizardPage(boolean autoListen) {
        this.autoListen = autoListen;
    }

    /**
     * A wizard of the given pages, made with their no-argument constructors when first shown.
     * Finish gives what the producer's finish answers; Cancel asks the producer's cancel.
     */
    public static Wizard createWizard(Class[] pages, WizardResultProducer producer) {
        return new PageWizard(null, pages, producer);
    }

    /** A wizard of the given pages whose Finish gives the data map. */
    public static Wizard createWizard(String title, Class[] pages) {
        return new PageWizard(title, pages, null);
    }

    /**
     * Answers the problem that keeps Next and Finish disabled, or null when the page is complete.
     *
     * @param component the component that changed, or null
     * @param event the event of the change, or null
     */
    protected String validateContents(Component component, Object event) {
        return null;
    }

    /** Runs each time the page is shown, before it is validated. */
    protected void renderingPage() {
    }

    /** Asked when the user presses Next or Finish on this page. */
    public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
        return WizardPanelNavResult.PROCEED;
    }

    /** Asked when the user presses Back on this page. */
    public WizardPanelNavResult allowBack(String stepName, Map settings, Wizard wizard) {
        return WizardPanelNavResult.PROCEED;
    }

    /**
     * Validates the page again and shows the answer. Does nothing while the page is in no shown
     * wizard.
     */
    protected final void userInputReceived(final Component component, final Object event) {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    userInputReceived(component, event);
                }
            });
            return;
        }
        if (wizardData == null) {
            return;
        }
        problem = validateContents(component, event);
        dialog.pageChanged(this);
    }

    /** The value stored under the key in the data map of the shown wizard. */
    protected final Object getWizardData(Object key) {
        return wizardData == null ? null : wizardData.get(key);
    }

    /** The data map of the shown wizard, or null while the page is in none. */
    protected final Map getWizardDataMap() {
        return wizardData;
    }

    /** Called by the wizard each time it shows the page. */
    void pageShown(Map data, WizardDialog shownBy) {
        wizardData = data;
        dialog = shownBy;
        renderingPage();
        if (autoListen) {
            listenTo(this);
        }
        problem = validateContents(null, null);
    }

    String getProblem() {
        return problem;
    }

    /** Listens to the named components not listened to yet and stores the value of each. */
    @SuppressWarnings("unchecked")
    private void listenTo(Container container) {
        for (Component component : container.getComponents()) {
            if (component.getName() != null && holdsValue(component)) {
                if (listened.add(component)) {
                    addListener(component);
                }
                wizardData.put(component.getName(), valueOf(component));
            } else if (component instanceof Container && !(component instanceof JComboBox)
                    && !(component instanceof CellRendererPane)) {
                listenTo((Container) component);
            }
        }
    }

    private static boolean holdsValue(Component component) {
        return component instanceof JTextComponent || component instanceof JComboBox
                || component instanceof JToggleButton;
    }

    private static Object valueOf(Component component) {
        if (component instanceof JTextComponent) {
            return ((JTextComponent) component).getText();
        }
        if (component instanceof JComboBox) {
            return ((JComboBox) component).getSelectedItem();
        }
        return Boolean.valueOf(((JToggleButton) component).isSelected());
    }

    private void addListener(final Component component) {
        if (component instanceof JTextComponent) {
            ((JTextComponent) component).getDocument().addDocumentListener(new DocumentListener() {

                public void insertUpdate(DocumentEvent event) {
                    componentChanged(component, event);
                }

                public void removeUpdate(DocumentEvent event) {
                    componentChanged(component, event);
                }

                public void changedUpdate(DocumentEvent event) {
                    componentChanged(component, event);
                }
            });
        } else if (component instanceof JComboBox) {
            ((JComboBox) component).addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    componentChanged(component, event);
                }
            });
        } else {
            ((JToggleButton) component).addItemListener(new ItemListener() {

                public void itemStateChanged(ItemEvent event) {
                    componentChanged(component, event);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private void componentChanged(final Component component, final Object event) {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    componentChanged(component, event);
                }
            });
            return;
        }
        if (wizardData == null) {
            return;
        }
        wizardData.put(component.getName(), valueOf(component));
        userInputReceived(component, event);
    }

    /**
     * Makes the result of a wizard made by createWizard(Class[], WizardResultProducer).
     */
    public interface WizardResultProducer {

        /**
         * Answers the result of the wizard; a DeferredWizardResult runs with progress, and what it
         * passes to finished is the result.
         */
        Object finish(Map wizardData) throws WizardException;

        /** Answers whether the wizard may close when the user cancels it. */
        boolean cancel(Map settings);
    }
}
