/*
 * Starts the Swing application: it configures logging and the Nimbus look and feel, loads plugins
 * in the background, shows the main view and keeps the one open project, acting as the
 * ProjectFactory handed to Util. main loads preferences and plugin properties from local storage
 * before launch, and shutdown writes both back. A single-thread executor serializes plugin loading
 * and unloading, so an unload queued by dispose runs after loading. The static dialog helpers can
 * be called from any thread; they move the dialog onto the event dispatch thread.
 */
package com.lorvatix.schb;

import com.lorvatix.csv.ReadConfig;
import com.lorvatix.schb.mvc.Project;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.Task;
import org.xel.plugin.Plugin;
import org.xel.plugin.PluginManager;

/**
 * The main application.
 */
public class Main extends SingleFrameApplication implements ProjectFactory {

    /** Constant to associate the last imported directory path. */
    public final static String IMPORT_DIRECTORY = "ImportDirectory";
    /** Constant string for the preferences file. */
    public final static String PREFERENCES = "preferences.session.xml";
    /** Constant string for the plugin specific properties file. */
    public final static String PLUGIN_PROPERTIES = "plugins.xml";
    /** Constant to associate last open/create path. */
    public final static String OPEN_PATH = "openPath";
    /** Constant string for key for list of recently opened projects. */
    public final static String RECENT = "recent.projects";
    /** Global properties to store session and preferences. */
    public static Properties storage;
    /** The current loaded project. */
    private static ProjectImpl project;
    /** The plugin manager to use. */
    private PluginManager pm = new PluginManager();
    /** The list of available strategies (plugins). */
    private List<Plugin> strategies = new LinkedList<Plugin>();
    /**
     * One worker thread runs queued jobs in submission order, so the unload job from dispose
     * cannot overlap the plugin loading submitted in startup.
     */
    public static final ExecutorService SharedExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void startup() {
//========================================================== LOG CONFIG ====
        Logger root = Logger.getLogger("");
        // Reuses an existing console handler on the root logger so that records are not printed
        // twice.
        Handler consoleHandler = null;
        Handler[] handlers = root.getHandlers();
        for (Handler handler : handlers) {
            if (handler instanceof ConsoleHandler) {
                consoleHandler = handler;
                break;
            }
        }
        if (consoleHandler == null) {
            consoleHandler = new ConsoleHandler();
            root.addHandler(consoleHandler);
        }
        // The handler has its own level filter, so it must also be lowered before FINEST records
        // from the loggers below can be printed.
        consoleHandler.setLevel(Level.FINEST);
        Logger[] loggers = {
                    Logger.getLogger(TimetableImpl.class.getName()),
                    Logger.getLogger("com.davfx.httpnio.HttpConnecter"),
                    Logger.getLogger("com.lorvatix.schb.swing"),
                    Logger.getLogger("com.lorvatix.schb.swing.wizard")
            };
        for (Logger l : loggers) {
            l.setLevel(Level.FINEST);
        }
//==========================================================================
        try {
            // When Nimbus is not installed the loop finds nothing and the default look and feel
            // stays; any failure while switching is ignored.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    Logger.getLogger(Main.class.getName()).log(Level.FINE, "Nimbus found.");
                    break;
                }
            }
        } catch (Exception e) {/* use default L&F */}
        
        // SwingWorker is a Runnable, so handing it to SharedExecutor runs doInBackground on that
        // thread instead of the SwingWorker pool. Until it finishes, strategies may be empty or
        // only partly filled.
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                pm.loadDirectory(new File("plugins"));
                // getApplication returns this instance, so this walks the same pm that was just
                // loaded and keeps the plugins whose type is "Strategy".
                for (Plugin p : getApplication().getPluginManager()) {
                    if ("Strategy".equals(p.getType()))
                        strategies.add(p);
                }
                return null;
            }
        };
        SharedExecutor.execute(worker);
        Util.setProjectFactory(this);
        final MainView view = new MainView(this);
        // canExit vetoes shutdown when the view's close returns false.
        addExitListener(new ExitListener() {

            public boolean canExit(EventObject event) {
                return view.close();
            }

            public void willExit(EventObject event) {
            }
        });
        show(view);
    }

    @Override
    protected void configureWindow(Window root) {}

//============================================================ PROJECT ====

    public Project getProject() {
        // Created lazily and held in a static field, so every caller shares one project until
        // dispose clears it.
        if (project == null) {
            project = new ProjectImpl();
        }
        return project;
    }

    /**
     * The unload runs on SharedExecutor after any pending plugin loading, and the calling thread
     * does not wait for it.
     */
    public void dispose() {
        project = null;
        /* Fire an unload signal for the available plugins. */
        SharedExecutor.execute(new Runnable() {

            public void run() {
                for (Plugin p : strategies) {
                    p.unload();
                }
                /* Run a double gc. */
                System.gc();
                System.gc();
            }
        });
    }

    public static File getProjectPath() {
        // Requires a current project: before getProject or after dispose the field is null and
        // this throws NullPointerException.
        return project.getPath();
    }

//======================================================= PLUGIN MANAGER ====

    public PluginManager getPluginManager() {
        return pm;
    }

    public Iterator<Plugin> getStrategies() {
        // Iterates the live list that the loading worker fills, not a copy of it.
        return strategies.listIterator();
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of Main
     */
    public static Main getApplication() {
        return Application.getInstance(Main.class);
    }

    @Override
    protected void shutdown() {
        super.shutdown();
        // Copies the last visited import directory, kept as a system property while running, into
        // the stored preferences.
        String last = System.getProperty(ReadConfig.KEY_LAST_VISITED);
        if (last != null) {
            storage.setProperty(IMPORT_DIRECTORY, last);
        }
        // storeToXML leaves its stream open, so each is closed here.
        try {
            try (OutputStream out = getContext().getLocalStorage().openOutputFile(PREFERENCES)) {
                storage.storeToXML(out, null);
            }
            try (OutputStream out = getContext().getLocalStorage().openOutputFile(PLUGIN_PROPERTIES)) {
                Util.getPluginProperties().storeToXML(out,
                        "Plug-in specific properties. Keys start with the plug-in name.");
            }
        } catch (IOException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void main(String[] args) {
        /* Load HSQLDB driver. */
        try {
            // Loads and registers the HSQLDB JDBC driver; a failure is only logged.
            Class.forName("org.hsqldb.jdbcDriver").newInstance();
        } catch (Exception ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
        /* Load global preferences and last import directory. */
        storage = new Properties();
        try {
            // Both files are read in one try, so a missing preferences file, as on a first run,
            // skips the plugin properties too. Either failure lets the application start with
            // whatever was loaded so far.
            storage.loadFromXML(getApplication().getContext().getLocalStorage().openInputFile(PREFERENCES));
            Util.getPluginProperties().loadFromXML(getApplication().getContext().getLocalStorage().openInputFile(PLUGIN_PROPERTIES));
        } catch (IOException ignore) {}
        // Restores the last import directory as the system property ReadConfig reads, the reverse
        // of what shutdown does.
        String last = storage.getProperty(IMPORT_DIRECTORY);
        if (last != null)
            System.setProperty(ReadConfig.KEY_LAST_VISITED, last);
        /* Load UI. */
        launch(Main.class, args);
    }

    /**
     * Off the event thread, the Task is run by invokeLater, so its doInBackground executes on the
     * event thread, recurses into the direct branch and shows the dialog there. The calling thread
     * blocks on get until the user answers. Any failure is logged and reported as NO_OPTION.
     */
    public static int showYesNoDialog(final String msg, final String title) {
        if (SwingUtilities.isEventDispatchThread()) {
            return JOptionPane.showConfirmDialog(getApplication().getMainFrame(), msg, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        } else {
            try {
                Task<Integer, Void> t = new Task<Integer, Void>(getApplication()) {

                    @Override
                    protected Integer doInBackground() throws Exception {
                        return showYesNoDialog(msg, title);
                    }
                };
                EventQueue.invokeLater(t);
                return t.get();
            } catch (Exception ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return JOptionPane.NO_OPTION;
    }

    /**
     * Uses the same thread hand-off as showYesNoDialog; a failure is reported as CANCEL_OPTION.
     */
    public static int showYesNoCancelDialog(final String msg, final String title) {
        if (SwingUtilities.isEventDispatchThread()) {
            return JOptionPane.showConfirmDialog(getApplication().getMainFrame(), msg, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        } else {
            try {
                Task<Integer, Void> t = new Task<Integer, Void>(getApplication()) {

                    @Override
                    protected Integer doInBackground() throws Exception {
                        return showYesNoCancelDialog(msg, title);
                    }
                };
                EventQueue.invokeLater(t);
                return t.get();
            } catch (Exception ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return JOptionPane.CANCEL_OPTION;
    }

    public static void showErrorMessage(final String msg) {
        if (SwingUtilities.isEventDispatchThread()) {
            JOptionPane.showMessageDialog(getApplication().getMainFrame(), msg, "Error", JOptionPane.ERROR_MESSAGE);
        } else {
            try {
                // Unlike the question dialogs, this does not wait: the message is queued for the
                // event thread and the method returns at once.
                EventQueue.invokeLater(new Runnable() {

                    public void run() {
                        showErrorMessage(msg);
                    }
                });
            } catch (Exception ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public static void showErrorMessage(Throwable error) {
        // Shows only the throwable's toString, the class name plus message, with no stack trace.
        showErrorMessage(error.toString());
    }
}
