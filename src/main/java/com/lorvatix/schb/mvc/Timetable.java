package com.lorvatix.schb.mvc;

import com.lorvatix.schb.jp.Schedule;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Observer;

import javax.swing.event.UndoableEditListener;
import javax.swing.table.TableModel;
import javax.swing.undo.UndoManager;

/**
 * Interface that deals with actual data access and manipulation. Note that it
 * is not recommended to store any data in the table model, only functionality.
 * Data should be stored in the model (backend).
 * <p>
 * <b>How to use this interface</b>
 * <p>
 * The key methods of this interface are
 * {@link #add(com.lorvatix.schb.jp.Schedule)}, {@link #remove(int)} and
 * {@link #removeAll(int[])} plus {@link #getFirst()}, which will let you
 * retreive the very first element, and
 * {@link #getColor(com.lorvatix.schb.jp.Schedule)}.
 * <p>
 * When changes are to be persisted, this is done using the appropriate
 * methods, which are described in the {@link Model} interface.
 * 
 * @see Model
 */
public interface Timetable extends Iterable<Schedule>, Model<Schedule>, TableModel {

    /**
     * Fixed value. Like all interface constants it is inlined into callers, so changing it
     * requires recompiling them.
     */
    public static final int MAGIC = 486873619;
    /**
     * Includes the leading dot, so it can be appended directly to a name. Project.open(File) also
     * accepts files without this suffix.
     */
    public static final String EXTENSION = ".schb";

    // introspection methods
    /**
     * @return The schedule that should be by default displayed in the views
     *      when using this model.
     */
    Schedule getFirst();

    /**
     * @return A default color that'll be assigned to schedules.
     */
    Color getBackground();

    /**
     * @param background The new default color.
     */
    void setBackground(Color background);

    /**
     * @param schedule The schedule.
     * @return <tt>Color</tt> corresponding to the <tt>Schedule</tt>.
     *      <tt>null</tt> is legal.
     */
    Color getColor(Schedule schedule);

    /**
     * @param schedule The schedule.
     * @param color The new color.
     */
    void setColor(Schedule schedule, Color color);

    /**
     * Batch variant of {@link #setColor(com.lorvatix.schb.jp.Schedule, java.awt.Color)}.
     * @param schedule The schedules.
     * @param color The new color.
     */
    void setColor(Schedule[] schedule, Color color);

    // methods from Observable

    /**
     * @param observer The observer to add.
     */
    void addObserver(Observer observer);

    /**
     * These mirror java.util.Observable. An implementation extending AbstractModel, which extends
     * Observable, gets them from there.
     */
    int countObservers();

    void deleteObserver(Observer observer);

    /**
     * Removes every observer, including those registered by other views.
     */
    void deleteObservers();

    /**
     * @return If the model should be updated in the view or not.
     */
    boolean hasChanged();

    // add and remove methods
    /**
     * Adds a schedule to the end of the list.
     * @param s The schedule.
     * @return If the operation was successful.
     */
    boolean add(Schedule s);

    /**
     * Adds the collection's schedules to the end of the list.
     * @param c The schedules.
     * @return If the operation was successful.
     */
    boolean addAll(Collection<? extends Schedule> c);

    /**
     * Removes the schedule <b>without</b> adding a new edit.
     * @param s The schedule.
     * @return If the operation was successful.
     */
    boolean remove(Schedule s);

    /**
     * Removes the schedule at the given index <b>with</b> an edit.
     * @see #getUndoManager() 
     * @param index The index of the schedule.
     */
    void remove(int index);

    /**
     * Removes all the collection's schedules <b>without</b> adding an edit.
     * @param c The schedules.
     * @return If the operation was successful.
     */
    boolean removeAll(Collection<? extends Schedule> c);

    /**
     * Removes the schedules at the given indices <b>with</b> an edit.
     * @see #remove(int)
     * @param indices The indices of the schedules.
     */
    void removeAll(int[] indices);

    /**
     * @return The undo manager managing the undoes and redoes.
     */
    UndoManager getUndoManager();

    /**
     * Adds an <tt>UndoableEditListener</tt> to this model.
     * 
     * @param l The listener.
     */
    void addUndoableEditListener(UndoableEditListener l);

    /**
     * Counterpart of addUndoableEditListener. Only the index-based remove and removeAll produce
     * edits; the Schedule and Collection variants do not.
     */
    void removeUndoableEditListener(UndoableEditListener l);

    UndoableEditListener[] getUndoableEditListeners();

    //Property change events
    /**
     * Adds a property change listener.
     * 
     * @param listener The listener.
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Removes a property change listener.
     * 
     * @param listener The listener.
     */
    void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * Opens this timetable.
     * @return If the operation was successful.
     */
    boolean open();

    void setName(String name);

    /**
     * Counts schedules. TableModel.getRowCount is a separate method and need not return the same
     * value.
     */
    int size();

    void reload();
}
