package com.lorvatix.schb.mvc;

import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Observable;

import javax.swing.SwingUtilities;

/**
 * Skeletal implementation of some features in
 * <code>Model&lt;E&gt;</code> based on <code>java.util.Observable</code>.
 * <p>
 * Subclasses that want a short description other than the empty string
 * override {@link #getShortDescription()}.
 * 
 * @see Model
 */
public abstract class AbstractModel<E> extends Observable
    implements Model<E> {

    /**
     * The model's <i>modified</i> flag.
     */
    private boolean modified;

    /**
     * Provides comfortable exception handling for errors.
     */
    private Exception error;

    /**
     * @return The current value of the modified flag.
     */
    public boolean isModified() {
        return modified;
    }

    /**
     * @param value
     *            The new value.
     */
    public void setModified(boolean value) {
        // The old value is captured before the write, so the event carries the real transition.
        final boolean old = modified;
        modified = value;
        // Listeners are always notified on the event dispatch thread; calls from other threads
        // queue the event instead of firing it directly.
        if (SwingUtilities.isEventDispatchThread()) {
            firePropertyChanged(MODIFIED, old, modified);
        } else {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    firePropertyChanged(MODIFIED, old, value);
                }
            });
        }
    }

    /**
     * @return The last error that occurred on save or delete methods, if any.
     */
    public Exception getError() {
        return error;
    }

    /**
     * @param error
     *            The new error.
     */
    public void setError(Exception error) {
        this.error = error;
    }

    /**
     * Does nothing.
     * 
     * @return The success of deleting this model. This will only be able to
     *         become {@code true} if {@code delete()} is overriden in a
     *         subclass!
     */
    public boolean delete() {
        // Always reports failure; a subclass must override this for deletion to succeed.
        return false;
    }

    /**
     * Does nothing by default.
     * 
     * @return Empty string.
     */
    public String getShortDescription() {
        return "";
    }

    /**
     * Events fired through this support carry this model as their source.
     */
    private PropertyChangeSupport propertyChangeSupport =
        new PropertyChangeSupport(this);

    public final void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    public final void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

    protected final void firePropertyChanged(String name, Object oldValue,
            Object newValue) {
        propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
    }

    /**
     * Boolean overload. PropertyChangeSupport fires nothing when the old and new values are equal.
     */
    protected final void firePropertyChanged(String name, boolean oldValue,
            boolean newValue) {
        propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
    }

    protected final void fireShortDescriptionChanged() {
        // A null old value forces the event to fire even if the description has not changed.
        firePropertyChanged(SHORT_DESCRIPTION, null, getShortDescription());
    }
}
