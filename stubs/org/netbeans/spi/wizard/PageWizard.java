// Stand-in for the Swing wizard library, written from the project's callers.
package org.netbeans.spi.wizard;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * The wizard of WizardPage.createWizard: one step per page class, named after the class and
 * described by the class's static getDescription(). Pages are made with their no-argument
 * constructors when first shown.
 */
final class PageWizard extends Wizard {

    private final String title;
    private final Class<?>[] pageClasses;
    private final WizardPage.WizardResultProducer producer;
    private final Map<String, WizardPage> pages = new HashMap<String, WizardPage>();

    /**
     * @param producer gives the result on Finish; when null, Finish gives the data map and Cancel
     *                 is always allowed
     */
    PageWizard(String title, Class[] pageClasses, WizardPage.WizardResultProducer producer) {
        this.title = title;
        this.pageClasses = pageClasses.clone();
        this.producer = producer;
    }

    @Override
    String getTitle() {
        return title;
    }

    @Override
    List<String> getSteps(Map data) {
        List<String> steps = new ArrayList<String>(pageClasses.length);
        for (Class<?> pageClass : pageClasses) {
            steps.add(pageClass.getName());
        }
        return steps;
    }

    @Override
    String getStepDescription(String step) {
        Class<?> pageClass = findClass(step);
        try {
            return String.valueOf(pageClass.getMethod("getDescription").invoke(null));
        } catch (NoSuchMethodException e) {
            return pageClass.getSimpleName();
        } catch (IllegalAccessException e) {
            return pageClass.getSimpleName();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Cannot describe " + step, e.getCause());
        }
    }

    @Override
    JComponent getPanel(String step, Map data) {
        WizardPage page = pages.get(step);
        if (page == null) {
            try {
                page = (WizardPage) findClass(step).getDeclaredConstructor().newInstance();
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Cannot make the page " + step, e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make the page " + step, e);
            }
            pages.put(step, page);
        }
        return page;
    }

    @Override
    boolean canFinish() {
        return true;
    }

    @Override
    Object finish(Map data) throws WizardException {
        return producer == null ? data : producer.finish(data);
    }

    @Override
    boolean cancel(Map data) {
        return producer == null || producer.cancel(data);
    }

    private Class<?> findClass(String step) {
        for (Class<?> pageClass : pageClasses) {
            if (pageClass.getName().equals(step)) {
                return pageClass;
            }
        }
        throw new IllegalArgumentException("No step " + step);
    }
}
