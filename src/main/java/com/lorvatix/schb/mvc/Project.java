package com.lorvatix.schb.mvc;

import com.lorvatix.schb.plugin.TableInitializer;

import java.io.File;

import javax.persistence.EntityManager;

/**
 * Rationale of a project: Every project is an extended model that contains
 * models to be opened from views. To align the MVC pattern in a hierarchical
 * way, every view displays nodes that either are models, or occur elements in
 * models.
 * <p>
 * Interface that provides data accessor methods for projects. A project is
 * iterable and offers indexed access so it can be displayed in lists. The
 * types of {@code getElementAt(int)} and {@code getNameAt(int)} are left
 * undefined for users to play with them.
 * <p>
 * Provides methods to get the EntityManager and the table initializer.
 * <p>
 * A project also has a single dirty state. Thus by having a model behind it,
 * in a project the modified state related to its models is acquired and
 * possibly saved. That and the responsibility of marking deleted timetables on
 * special areas (i.e. {@code getDirty()} in a certain view) is on the
 * diligence of the view, if it it accesses a project's facilities to change
 * something in it.
 * 
 * @see Model
 * 
 */
public interface Project extends Model<Timetable>, Iterable<Timetable> {

    /**
     * Interface constants are compile-time constants and are inlined into every class that reads
     * them. A changed value only takes effect after those classes are recompiled. Anything already
     * stored under the old text will no longer match.
     */
    public static final String SBPROJECT = "sbproject";
    /**
     * Indices for getNameAt, getElementAt, open, rename and delete range over getSize(). That
     * count still includes closed and deleted timetables, so closing one never shifts the indices
     * of the others.
     */
    public static final String TYPE = "type";
    /**
     * getProperty returns null for an absent key, so callers must handle null. update and
     * getTableInitializer only give meaningful results when hasUpdater returns true. A null
     * initializer means no special table handling is needed.
     */
    public static final String SESSION_CURRENT = "session.current";

    /**
     * @return The path to the project file.
     */
    File getPath();

    //Getters
    /**
     * @return The number of timetables in this project, current, open and even
     *         deleted.
     */
    int getSize();

    /**
     * Gets the string for the item at {@code index}.
     * 
     * @param index
     *            The index of the item.
     * @return The string of the item at {@code index}.
     */
    String getNameAt(int index);

    /**
     * Gets the item at {@code index}.
     * 
     * @param index
     *            The index of the item.
     * @return The item at {@code index}.
     */
    Object getElementAt(int index);

    /**
     * Checks the project for a file of the given name.
     * 
     * @param name
     *            The name of the file.
     * @return Whether such a file exists.
     */
    boolean check(String name);

    /**
     * @param index
     *            The index of the timetable.
     * @return The {@code Timetable} at that index.
     */
    Timetable open(int index);

    /**
     * @param file
     *            The file to open a timetable from. The file extension is not
     *            required to be {@link Timetable#EXTENSION}.
     * @return If the operation was successful.
     */
    boolean open(File file);

    /**
     * Closing a timetable on this project closes/releases the resources but
     * does not remove the timetable from the list! This means that
     * <b>explicitly closed timetables will still count to the models size and
     * can still be displayed</b> but will not be accessed.
     * 
     * @param timetable
     *            The timetable to close.
     */
    void close(Timetable timetable);

    /**
     * @param model
     *            To add to this project.
     * @return If adding the model succeeded (always if it doesn't exist yet).
     */
    boolean add(Timetable model);

    /**
     * Renames the timetable at the given index to the specified name.
     * 
     * @param index
     *            The timetable's index.
     * @param to
     *            The new name.
     * @return If the operation was successful.
     */
    boolean rename(int index, String to);

    /**
     * @param index
     *            The item's index.
     * @return If the deletion was successful.
     */
    boolean delete(int index);

    /**
     * Closes all models and the project itself.
     */
    void close();

    /**
     * Key-value store. Allows simple storage of arbitrary data.
     * 
     * @param key
     *            The key under which it is stored.
     * @param value
     *            The value to store.
     * @return Previous object previously associated with key, or {@code null}
     *         if there was no mapping for key.
     */
    Object setProperty(String key, String value);

    /**
     * Key-value access. Allows simple access to arbitrary data.
     * 
     * @param key
     *            The key to retreive.
     * @return The value if it was found, {@code null} if it wasn't found.
     */
    String getProperty(String key);

    /**
     * Creates a new project at the given path.
     * 
     * @param path
     *            The directory path in which the project is to be saved.
     * @param plugin
     *            The persistence unit to use.
     * @return If the operation was successful.
     */
    boolean createNew(File path, String plugin);

    /**
     * The entity manager to use with the table model. This should be the same
     * that's used by the methods in this class so lookups from table cells get
     * synchronized with the model.
     * 
     * @return The connection to the database.
     */
    EntityManager getEntityManager();

    // Update methods
    /**
     * If the project has a special updater to handle upgrading certain data on
     * update from one to another plugin, indicate that here.
     * 
     * @return If the project has a updater. <tt>update</tt> will be disabled
     *         automatically if return value is <tt>false</tt>.
     * 
     * @see #update()
     */
    boolean hasUpdater();

    /**
     * Method to safely update a project in that legacy tables are imported
     * into the current plugin and the newer tables are fit properly.
     * 
     * @see #hasUpdater()
     */
    void update();

    /**
     * Provides a special agent that creates table that can handle old
     * persistence tables and transforms their data. As with
     * {@link #update()}, the return value is only valid if
     * {@link #hasUpdater()} == {@code true}. <tt>null</tt> means no special
     * initializer is needed.
     * 
     * @return {@code null} if no special update is needed or if updating isn't
     *         possible (<tt>hasUpdater()</tt> == <tt>false</tt>), a table
     *         initializer to handle special table extraction.
     */
    TableInitializer getTableInitializer();
}
