/*
 * Exposes a list of subjects as a two-level tree table: a placeholder root whose children are the
 * subjects, each with its schedules as leaf children. Cell values are routed by node type to the
 * two abstract getValue methods, and addAll and clear fire the matching tree model events.
 */
package com.lorvatix.schb.swing;

import com.lorvatix.schb.jp.Schedule;
import com.lorvatix.schb.jp.Subject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.AbstractTreeTableModel;

public abstract class AbstractScheduleTreeTableModel
        extends AbstractTreeTableModel
        implements ScheduleTreeTableModel {

    protected List<Subject> subjects;

    public AbstractScheduleTreeTableModel() {
        // The root is a bare Object matched only by identity (parent == root), and getValueAt
        // returns null for it because it is neither a Subject nor a Schedule.
        super(new Object());
        subjects = new ArrayList<Subject>();
    }


    public Object getValueAt(Object node, int column) {
        if (node instanceof Subject) {
            return getValue((Subject) node, column);
        }
        if (node instanceof Schedule) {
            return getValue((Schedule) node, column);
        }
        return null;
    }

    protected abstract Object getValue(Subject s, int column);

    protected abstract Object getValue(Schedule s, int column);

    @Override
    public Object getChild(Object parent, int index) {
        if (parent == root) {
            return subjects.get(index);
        }
        return ((Subject) parent).getSchedules().get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        if (parent == root) {
            return subjects.size();
        }
        // Schedules and other non-Subject nodes report no children, so tree code has no index to
        // pass to getChild for them.
        if (!(parent instanceof Subject)) {
            return 0;
        }
        Subject s = (Subject) parent;
        return s.getSchedules().size();
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (parent == root) {
            return subjects.indexOf(child);
        }
        Subject s = (Subject) parent;
        return s.getSchedules().indexOf(child);
    }

    public boolean isLeaf(Object node) {
        return node instanceof Schedule;
    }

    public void addAll(Collection<Subject> collection) {
        int index = subjects.size();
        subjects.addAll(collection);
        int[] indices = new int[collection.size()];
        Subject[] children = new Subject[collection.size()];
        int i = 0;
        // Reads back only the appended part: with 3 existing subjects and a 2-element collection,
        // index starts at 3, which gives indices {3, 4} and the two new subjects.
        Iterator<Subject> it = subjects.listIterator(index);
        while (it.hasNext()) {
            children[i] = it.next();
            indices[i] = index + i;
            i++;
        }
        modelSupport.fireChildrenAdded(new TreePath(root), indices, children);
    }

    public void clear() {
        subjects.clear();
        // A structure change on the root is fired because, once the list is cleared, no removed
        // indices or children remain to report.
        modelSupport.fireTreeStructureChanged(new TreePath(root));
    }

}
