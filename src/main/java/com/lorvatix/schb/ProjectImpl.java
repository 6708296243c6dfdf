/*
 * Keeps one project folder open: a properties file of settings, the HSQLDB database behind a JPA
 * factory, the strategy plugin named by the TYPE setting, and the table files found in the folder,
 * which it serves by index as a Swing list model. createNew and open both close any previous
 * project and run init to load settings, pick the strategy and list files. They then build the
 * entity manager factory and reopen the tables recorded in the session list. save writes the
 * settings back with the names of the loaded unmodified tables, and close shuts the database down
 * and forgets the loaded tables.
 */
package com.lorvatix.schb;

import com.lorvatix.schb.mvc.Project;
import com.lorvatix.schb.mvc.Timetable;
import com.lorvatix.schb.plugin.Strategy;
import com.lorvatix.schb.plugin.TableInitializer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.swing.AbstractListModel;

import org.xel.plugin.Plugin;

/**
 * Represents the current session (loaded plugins, tables and options).
 *
 */
public class ProjectImpl extends AbstractListModel implements Project {

    /** The session file identifier for a list of loaded tables in this project. */
    private static final String SESSION_LIST = "session.list";
    /** The default options (types). */
    private final static Properties defaults = new Properties();

    static {
        // Settings without their own TYPE fall back to this value through the properties defaults
        // chain.
        defaults.setProperty(TYPE, "UNAM");
    }
    /** Array of list of db files. */
    private File[] files;
    /** The path to the project folder. */
    private File path;
    /** A properties object to generate plugins data. */
    private Properties properties = new Properties(defaults);
    /** A possible error. */
    private Exception error;
    /** List of loaded tables. */
    private List<Timetable> timetables = new LinkedList<Timetable>();
    /** Entity manager factory for HSQLDB. */
    private EntityManagerFactory emf;
    /** The strategy plugin. */
    private Strategy strategy;

    private void init(File path) throws Exception {
        this.path = path;
        // The settings file and the HSQLDB database are both addressed by path plus SBPROJECT.
        File props = new File(path, SBPROJECT);
        if (props.exists()) {
            FileReader in = null;
            try {
                in = new FileReader(props);
                properties.load(in);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        /* Create the strategy. */
        String type = properties.getProperty(TYPE);
        // Cleared first so that a strategy from a previous project never survives a failed lookup;
        // the first plugin whose name equals TYPE is loaded and instantiated.
        strategy = null;
        Iterator<Plugin> itr = Main.getApplication().getStrategies();
        while (itr.hasNext()) {
            Plugin p = itr.next();
            if (type.equals(p.getName())) {
                Class<Strategy> c = p.load();
                strategy = c.newInstance();
                break;
            }
        }
        if (strategy == null)
            throw new RuntimeException("Plugin " + type + " not found!");
        update();
    }

    public final void update() {
        files = path.listFiles(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                return name.endsWith(Timetable.EXTENSION);
            }
        });
        // A folder that can't be listed holds no tables.
        if (files == null)
            files = new File[0];
        // With no table files this fires the range 0 to -1; with three files it fires 0 to 2.
        this.fireContentsChanged(this, 0, files.length - 1);
    }

    private void readSession() {
        String list = properties.getProperty(SESSION_LIST);
        // A missing session list, or the empty one save writes when no table qualifies, reopens
        // nothing.
        if ("".equals(list) || list == null)
            return;
        // Names are newline-separated, the format save produces; a table that fails to open or
        // throws is skipped silently.
        String[] names = list.split("\n");
        for (String s : names) {
            try {
                Timetable t = new TimetableImpl(s);
                if(t.open()) {
                    timetables.add(t);
                }
            } catch (Exception e) {
            }
        }
    }

    public boolean createNew(File path, String type) {
        close();
        File db = null;
        try {
            Properties settings = getSettings();
            db = new File(path, SBPROJECT);
            // Without "ifexists", HSQLDB creates the database files at this path.
            Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + db, settings);
            c.createStatement().execute("SET WRITE_DELAY 1");
            c.close();
            // TYPE is set before init because init picks the strategy from it; save then writes it
            // to the settings file.
            setProperty(TYPE, type);
            init(path);
            save();
        } catch (Exception ex) {
            error = ex;
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        return open(db.getPath());
    }

    private Properties getSettings() {
        Properties settings = new Properties();
        settings.setProperty("user", "sa");
        settings.setProperty("password", "");
        return settings;
    }

    public boolean open(File path) {
        close();
        File db = null;
        try {
            init(path);
            Properties settings = getSettings();
            // ifexists makes the connection fail, instead of creating an empty database, when the
            // folder holds no project.
            settings.setProperty("ifexists", "true");
            db = new File(path, SBPROJECT);
            DriverManager.getConnection("jdbc:hsqldb:file:" + db, settings).close();
        } catch (Exception ex) {
            error = ex;
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        return open(db.getPath());
    }

    /**
     * Connects JPA to the same HSQLDB file by overriding the persistence unit's URL, then reloads
     * the session tables; it returns true on every path shown.
     */
    private boolean open(String path) {
        Map<String, String> props = new HashMap<String, String>();
        props.put("javax.persistence.jdbc.url", "jdbc:hsqldb:file:" + path);
        emf = Persistence.createEntityManagerFactory("HSQLDB_PU", props);
        readSession();
        return true;
    }

    /**
     * Returns the already loaded table with the name at index i if there is one, so repeated calls
     * share one object; otherwise it opens the table and caches it. A failed open gives null and
     * records the error only when an exception was thrown.
     */
    public Timetable open(int i) {
        String name = getNameAt(i);
        for (Timetable t : timetables) {
            if (t.getName().equals(name))
                return t;
        }
        try {
            Timetable t = new TimetableImpl(name);
            if (!t.open())
                return null;
            timetables.add(t);
            return t;
        } catch (Exception e) {
            setError(e);
            return null;
        }
    }

    public void close() {
        if (emf != null && emf.isOpen()) {
            EntityManager em = emf.createEntityManager();
            EntityTransaction tx = em.getTransaction();
            tx.begin();
            // SHUTDOWN closes the HSQLDB database itself before the factory is closed. The factory
            // is then nulled, so a second close skips this block.
            em.createNativeQuery("SHUTDOWN").executeUpdate();
            tx.commit();
            em.close();
            emf.close();
            emf = null;
        }
        // The tables loaded belong to the project closed.
        timetables.clear();
    }

    public Iterator<Timetable> iterator() {
        return timetables.iterator();
    }

    public TableInitializer getTableInitializer() {
        return strategy.getTableInitializer();
    }

    public boolean hasUpdater() {
        return strategy.hasUpdater();
    }

    public boolean save() {
        // The error is cleared first so the result reflects only this save. Only tables whose
        // isModified is false are listed: for unmodified tables A and B the list becomes "A\nB\n",
        // and the trailing newline is cut to give "A\nB", which readSession splits back.
        setError(null);
        File props = new File(path, SBPROJECT);
        String list = "";
        int size = 0;
        for (Timetable t : timetables) {
            if (!t.isModified()) {
                list += t.getName() + "\n";
                size++;
            }
        }
        if (size != 0)
            list = list.substring(0, list.length() - 1);
        properties.setProperty(SESSION_LIST, list);
        FileWriter out = null;
        try {
            out = new FileWriter(props);
            properties.store(out, null);
        } catch (IOException ex) {
            Logger.getLogger(ProjectImpl.class.getName()).log(Level.SEVERE, null, ex);
            setError(ex);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                }
            }
        }
        return error == null;
    }

    public String getName() {
        return path.getName();
    }

    public int getSize() {
        // files is set by update, which init calls; before a project is opened it is null.
        return files.length;
    }

    public Object getElementAt(int index) {
        return files[index].getName();
    }

    public String getNameAt(int index) {
        String name = files[index].getName();
        // Drops the last occurrence of the extension and whatever follows it: "plan" plus
        // EXTENSION gives "plan".
        return name.substring(0, name.lastIndexOf(Timetable.EXTENSION));
    }

    public synchronized Object setProperty(String key, String value) {
        return properties.setProperty(key, value);
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public boolean delete() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Exception getError() {
        return error;
    }

    public boolean isModified() {
        return false;
    }

    public void close(Timetable t) {
        timetables.remove(t);
    }

    public boolean add(Timetable e) {
        return timetables.add(e);
    }

    public void setError(Exception error) {
        this.error = error;
    }

    public void setModified(boolean m) {}

    public String getShortDescription() {
        return path.getName();
    }

    public boolean check(String name) {
        // The extension is appended here, so callers pass a bare table name.
        name += Timetable.EXTENSION;
        return new File(path, name).exists();
    }

    public File getPath() {
        return path;
    }

    public EntityManager getEntityManager() {
        // Each call creates a new EntityManager from the open factory; open or createNew must have
        // succeeded first.
        return emf.createEntityManager();
    }

    public boolean rename(int ix, String name) {
        // name is used as the file name exactly as given, with no extension added, unlike check;
        // only the changed row is refreshed in the list model.
        File f = new File(path, name);
        if (files[ix].renameTo(f)) {
            files[ix] = f;
            this.fireContentsChanged(this, ix, ix);
            return true;
        }
        return false;
    }
    
    public boolean delete(int ix) {
        if (files[ix].delete()) {
            // Deleting relists the folder, which shifts later indices down, and refreshes the
            // whole list.
            update();
            return true;
        }
        return false;
    }
}
