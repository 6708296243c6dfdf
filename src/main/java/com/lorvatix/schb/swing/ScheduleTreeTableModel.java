package com.lorvatix.schb.swing;

import com.lorvatix.schb.jp.Subject;

import java.util.Collection;

import org.jdesktop.swingx.treetable.TreeTableModel;

/**
 * Extends the SwingX TreeTableModel contract with bulk add and clear.
 */
public interface ScheduleTreeTableModel extends TreeTableModel {

    /**
     * Adds a collection of subjects.
     *
     * @param collection Collection of the subjects to add.
     */
    public void addAll(Collection<Subject> collection);

    /**
     * Clears the list and reloads itself appropriately.
     */
    public void clear();
}
