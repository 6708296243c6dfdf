package com.lorvatix.schb.mvc;

/**
 * Skeletal interface for data models.
 * <p>
 * As stated in <code>View&lt;C, E&gt;</code>'s documentation, there are a few
 * rules to follow for a writing such that is proficient with that interface.
 * These restrictions are also mentioned below, but the reader <b>should</b>
 * read the documentation in <code>View&lt;C, E&gt;</code> first.
 * <p>
 * This interface provides method declarations with implicitly defined
 * semantics. All methods are public. Additionally, they should be the only
 * ones that can manipulate the modified status, on which all deletion and
 * saving is based.
 * <p>
 * Generally, no operations should be performed on the modified status from
 * outside the current model (since it could cause things to break rapidly),
 * with the expressed exception of {@link #setModified(boolean)} by the
 * <tt>View</tt>.
 * <p>
 * The type parameter <b>E</b> should match the type parameter with which the
 * appropriate <tt>View&lt;C, E&gt;</tt> was declared to achieve correct
 * functioning. Otherwise, confusion will ensue as to casting of view
 * parameters, since all <tt>View</tt> methods work with type <b>E</b>.
 * 
 * @see View
 * 
 * @param <E>
 *            The type of elements managed by this model.
 */
public interface Model<E> {

    /**
     * Property name fired when the modified flag changes. AbstractModel sends the old and new
     * boolean values and fires nothing when they are equal. Views may set the flag to true to mark
     * a model dirty. Only save, or a delete, is meant to clear it again. Listeners should match on
     * this constant rather than on a copied literal.
     */
    public static final String MODIFIED = "modified";
    /**
     * Property name for short-description updates. AbstractModel always sends null as the old
     * value, so every notification reaches listeners. Listeners must read the new value instead of
     * comparing it with the old one. The default description is the empty string.
     */
    public static final String SHORT_DESCRIPTION = "shortDescription";

    /**
     * @return The name of this model.
     */
    public String getName();

    /**
     * @return A short description of the element of this model, if possible,
     *         should be overriden in subclasses if the representation should
     *         be more complex.
     */
    public String getShortDescription();

    /**
     * @return Whether this model was modified. This is associated with the
     *         question if save or delete should be executed upon invocation.
     *         See {@link #save()} resp. {@link #delete()} for why.
     */
    public boolean isModified();

    /**
     * Sets the modified status to the given boolean.
     * <p>
     * Modified status should influence <tt>save</tt> and <tt>delete</tt> in
     * that if a model is not dirty <tt>save</tt> should only return <tt>true
     * </tt> and do nothing else, as there was nothing to save. Setting the
     * modified status is to be done by the <tt>View</tt> only, since it best
     * knows if and when to influence modified status.
     * 
     * @param modified
     *            The new modified status. Note that a model cannot be
     *            <em>undirtied</em> w/o <tt>save</tt>ing. The view should
     *            only set this state to <tt>true</tt> to flag the element
     *            dirty for an upcoming save operation.
     */
    public void setModified(boolean modified);

    /**
     * @return The last error that occurred on <tt>save</tt> or <tt>delete</tt>
     *         , if any. This can help implementing getDirty() in the view.
     *         The implementation should override this property's
     *         corresponding methods to maintain consistancy of errors as they
     *         can get from various sources (usually that can be both the
     *         model and the project). The errors should be logged to some
     *         appropriate <tt>Logger</tt> though.
     * @see View#getDirty()
     */
    public Exception getError();

    /**
     * @param error
     *            The new error.
     */
    public void setError(Exception error);

    /**
     * Tries to delete/discard this model's current element such that it won't
     * be available any longer.
     * <p>
     * Deletion of a model should reset its modified status so {@link #save()}
     * wont attempt to save the model. It shouldn't be too trivial to operate
     * on deleted models before the model is closed.
     * 
     * @return If this model could be deleted. If false, references shouldn't
     *         necessarily be removed in the View and the original element
     *         should be able to be restored.
     */
    public boolean delete();

    /**
     * Tries to save the current element to whatever it's appropriate save
     * mechanism is.
     * <p>
     * Saving of a model should reset its modified status. Manual operations
     * manipulating modified status (i.e. setting it <tt>true</tt>) should be
     * avoided since the problems this can possibly cause cannot be calculated
     * with logic.
     * <p>
     * The save mechanism should handle properly if the model was deleted, too.
     * A separate save operation (that inspects the deleted state) is possible
     * but not recommended, since else the code that handles deletion and the
     * code that handles storing is spread in various places. Instead, use the
     * errors in this interface to notify the view of erroneous operations.
     * 
     * @return If the save operation could be executed without error.
     */
    public boolean save();
}
