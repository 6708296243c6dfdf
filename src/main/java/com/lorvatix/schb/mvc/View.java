package com.lorvatix.schb.mvc;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * Interface that provides presentational methods for a model. Note that
 * <b>every view has exactly one model</b> associated with it.
 * <p>
 * The type parameter <b>C</b> is of type <tt>Model&lt;E&gt;</tt>. The element
 * to display is provided as the parameter in {@link #open(java.lang.Object)}.
 * <p>
 * Methods applying to the selected item treat the current model as the
 * primary one.
 * 
 * @see Model
 * @see Project
 * @see Timetable
 * 
 * @param <C>
 *            The type of model that's opened in this view.
 * @param <E>
 *            The type of elements managed in the model.
 */
public interface View<C extends Model<E>, E>  {

    //General
    /**
     * Opens the given element in this view.
     * 
     * @param selected The element to open.
     */
    void open(E selected);

    /**
     * Creates a new element.
     */
    void createNew();

    /**
     * Synchronizes the view with its model.
     */
    void synchronize();

    /**
     * Saves all <em>dirty</em> items.
     * 
     * @see #getDirty()
     */
    void saveAll();

    /**
     * Saves the current element.
     */
    void save();

    /**
     * Deletes the currently selected item.
     */
    void delete();

    /**
     * Updates the view.
     */
    void update();

    /**
     * Returns the number of dirty items in the model, i.e. changed items.
     * 
     * @return The number of non-saved changes
     * @see #getDirty()
     */
    int getDirtyCount();

    /**
     * Returns the models marked as <em>dirty</em>.
     * 
     * @return The list of dirty models
     * @see #getDirtyCount()
     */
    List<C> getDirty();

    /**
     * @return The title of this view.
     */
    String getTitle();

    /**
     * @return All JMenuItems that belong to the action operations of this
     * view.
     */
    List<JMenuItem> getActions();

    /**
     * @return If the component can be printed.
     */
    boolean isPrintable();

    /**
     * @return The component that renders this view.
     */
    JComponent getRendererComponent();
}
