package com.lorvatix.schb;

import com.lorvatix.schb.jp.Professor;
import com.lorvatix.schb.jp.Schedule;
import com.lorvatix.schb.jp.ScheduleDetail;
import com.lorvatix.schb.jp.Subject;
import com.lorvatix.schb.mvc.Project;

import java.io.File;
import java.util.Collection;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.netbeans.spi.wizard.ResultProgressHandle;

/**
 * Provides utility functions and the single instance of the project
 * mechanism (ProjectFactory).
 */
public class Util {

    /**
     * This can be set only once through setProjectFactory; a second call throws. Reading it before
     * it is set also throws.
     */
    private static ProjectFactory factory = null;
    /**
     * The same Properties instance is handed to every caller, so changes made by one caller are
     * visible to all.
     */
    private static final Properties pluginProperties = new Properties();
    /**
     * This is built on the first call to getUserAgentString and reused afterwards.
     */
    private static String USR_AGENT = null;

    public static void setProjectFactory(ProjectFactory pf) {
        if (factory != null) {
            throw new IllegalStateException("Factory already set.");
        }
        factory = pf;
    }

    public static ProjectFactory getProjectFactory() {
        if (factory == null) {
            throw new IllegalStateException("Factory not set yet.");
        }
        return factory;
    }

    public static Properties getPluginProperties() {
        return pluginProperties;
    }

    /**
     * Result: application name, application version, VM name and Java version, joined by single
     * spaces. The first two come from the Main bundle; a missing bundle or key throws
     * MissingResourceException.
     */
    public static String getUserAgentString() {
        if (USR_AGENT != null) {
            return USR_AGENT;
        }
        ResourceBundle bundle = ResourceBundle.getBundle("com/lorvatix/schb/resources/Main");
        StringBuilder res = new StringBuilder();
        char space = ' ';
        res.append(bundle.getString("Application.name")).append(space)
                .append(bundle.getString("Application.version")).append(space)
                .append(System.getProperty("java.vm.name")).append(space)
                .append(System.getProperty("java.version"));
        USR_AGENT = res.toString();
        return USR_AGENT;
    }

    /**
     * Builds a new project with the given contents. Shows progress to the user.
     * 
     * @param subjects
     *            The subjects.
     * @param professors
     *            The professors.
     * @param schedules
     *            The schedules.
     * @param progress
     *            The <code>ResultProgressHandle</code> from the wizard.
     * @param location
     *            The location where the project folder should be created.
     * @param name
     *            The name of the project.
     * @param plugin
     *            The persistence unit to use.
     * @return The project folder if creation went fine, or {@code null} if an
     *         error occurred.
     */
    public static File createProject(final Collection<Subject> subjects,
            final Collection<Professor> professors,
                final Collection<Schedule> schedules,
                final ResultProgressHandle progress, final String location,
                final String name, final String plugin) {

        ResourceBundle bundle = ResourceBundle
                .getBundle("com/lorvatix/schb/Messages");

        // principal operation: create project
        progress.setProgress(bundle.getString("Project.Creation"), -1, -1);

        // create base folder
        File path = new File(location, name);
        // An existing directory is reused, and mkdirs also creates missing parents. If the path
        // exists as a plain file, both checks fail and creation stops here.
        if (!path.isDirectory() && !path.mkdirs()) {
            progress.failed(bundle.getString("Failure.Folder"), true);
            return null;
        }
        Logger.getLogger(Util.class.getName()).log(Level.FINE, null, path);
        // create project: one of its own, as the factory's is the open one until the view closes it
        Project project = new ProjectImpl();
        // A failure here returns before any transaction is opened; the folder created above is
        // left in place.
        if (!project.createNew(path, plugin)) {
            progress.failed(bundle.getString("Failure"), false);
            return null;
        }
        EntityManager em = project.getEntityManager();
        EntityTransaction tx = em.getTransaction();
        // All entities are written in one transaction, so a failure leaves none of them stored.
        tx.begin();
        try {
            for (Subject s : subjects) {
                em.persist(s);
            }
            for (Professor p : professors) {
                em.persist(p);
            }
            for (Schedule s : schedules) {
                em.persist(s);
                // Details are persisted one by one, right after their own schedule.
                for (ScheduleDetail d : s.getDetails()) {
                    em.persist(d);
                }
            }
            // remove unused professors
            em.createQuery("DELETE FROM Professor p WHERE p.schedules IS EMPTY")
                    .executeUpdate();
            // The bulk delete runs before commit, so professors without schedules are removed in
            // the same transaction as the inserts.
            tx.commit();
        } catch (Exception e) {
            // Roll back only while the transaction is still active; a failed commit may already
            // have ended it.
            if (tx.isActive()) {
                tx.rollback();
            }
            progress.failed(e.getMessage(), false);
            Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, e);
            path = null;
        } finally {
            // The entity manager is closed whether or not the commit succeeded.
            em.close();
        }
        project.close();
        return path;
    }
}
