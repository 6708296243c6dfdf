package com.lorvatix.schb;

import com.lorvatix.schb.jp.Schedule;
import com.lorvatix.schb.jp.SchedulePK;
import com.lorvatix.schb.mvc.AbstractModel;
import com.lorvatix.schb.mvc.Timetable;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.table.TableModel;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEditSupport;

public class TimetableImpl extends AbstractModel<Schedule> implements Timetable, TableModel {
	/**
	 * Names of columns.
	 */
	private static final String [] colNames = new String [] {"id", "subject", "group", "professor", "location"};
	/**
	 * List of listeners.
	 */
	protected EventListenerList listenerList = new EventListenerList();

	/**
	 * The schedules list.
	 */
	private ArrayList<Schedule> schedules = new ArrayList<Schedule>(10);
	/**
	 * Color map.
	 */
	private HashMap<Schedule, Color> colorMap = new HashMap<Schedule, Color>(10);
	/**
	 * Name of the timetable.
	 */
	private String name;
	/**
	 * Background for the timetable.
	 */
	private Color background = new Color(255, 255, 255, 200);
	/**
	 * Support for posting undoable edits.
	 */
	private UndoableEditSupport ues;
	private UndoManager undoManager;
	/**
	 * Counter used to number the edits.
	 */
	private int undoRedos = 0;
	/**
	 * Edit position the last time this timetable was saved.
	 * -1 indicates this timetable has never been saved in the current session.
	 */
	private int undoIndex;
	/**
	 * Edit position after the last edit, undo or redo done in this timetable.
	 */
	private int lastUndone = 0;

	// <editor-fold defaultstate="collapsed" desc=" constructor ">
	public TimetableImpl(String name) {
		this(name, false);
	}
	public TimetableImpl(String name, boolean isNew) {
		this.name = name;

		undoManager = new UndoManager();
		setModified(isNew);
		// A new timetable has no saved position (-1), so no amount of undo or redo makes it
		// unmodified; an opened one counts as saved at position 0.
		undoIndex = isNew ? -1 : 0;
		ues = new UndoableEditSupport(this);
		addUndoableEditListener(undoManager);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc=" undoables ">
	public synchronized void removeUndoableEditListener(UndoableEditListener l) {
		ues.removeUndoableEditListener(l);
	}
	public synchronized UndoableEditListener[] getUndoableEditListeners() {
		return ues.getUndoableEditListeners();
	}
	public final synchronized void addUndoableEditListener(UndoableEditListener l) {
		ues.addUndoableEditListener(l);
	}
	public UndoManager getUndoManager() {
		return undoManager;
	}
	// </editor-fold>

	/**
	 * The file has this format:<pre>
		First int:
			magic number (486873619)
		Second int:
			number of schedules
		For each schedule:
			int -! subject id
			String -! group and '\n' encoded to bytes
		int -! background color
		For each run of 32 schedules, up to the last one with a color different than the background:
			int -! bit array, where the nth bit indicates wheter the nth Schedule of the run has a color different than the background.
				(these ints and the following exist only if at least one schedule has a different color)
			For each bit of the former int:
				int -! alpha, red, green, blue components of the color
			</pre>
	 * @return true if the timetable was saved
	 */
	@SuppressWarnings("empty-statement")
	public boolean save() {
		DataOutputStream out = null;
		boolean saved = false;
		try {
			File f = new File (Main.getProjectPath(), name+EXTENSION);
			out = new DataOutputStream(new FileOutputStream (f));
			out.writeInt(MAGIC);
			out.writeInt(schedules.size());
			Color [] colors = new Color [colorMap.size()];
			int j = 0, masks = 0;
			int [] index = new int [(schedules.size() + 31) / 32];
			// Colors are collected in ascending schedule order, which is the order open() reads
			// them back while walking the masks' set bits from lowest to highest.
			for (int i=0; i < schedules.size(); ++i) {
				Schedule s = schedules.get(i);
				out.writeInt(s.getSubjectId());
				// The group is terminated by '\n', so a group containing '\n' would end the field
				// early when it is read back.
				String g = s.getGrupo() + '\n';
				out.write(g.getBytes());
				Color c = colorMap.get(s);
				// Colors equal to the background are not stored, so on reading, those schedules
				// fall back to the background.
				if (c != null && !c.equals(background)) {
					colors[j++] = c;
					// Bit i%32 of mask i/32 marks schedule i; for example, colors on schedules 0 and 2
					// give a mask of 5, followed by two color ints.
					index[i / 32] |= 1<<(i % 32);
					masks = i / 32 + 1;
				}
			}
			out.writeInt(background.getRGB());
			// With no marked schedule, the masks and the color ints are omitted and the file ends
			// after the background; each mask is followed by the colors it marks.
			for (int k = 0, i = 0; k < masks; ++k) {
				out.writeInt(index[k]);
				for (int n = Integer.bitCount(index[k]); n > 0; --n)
					out.writeInt(colors[i++].getRGB());
			}
			out.close();
			// These run only when every write succeeded, so after an IOException the timetable
			// stays modified and the saved position is unchanged.
			setModified(false);
			undoIndex = lastUndone;
			saved = true;
		} catch (IOException ex) {
			Logger.getLogger(TimetableImpl.class.getName()).log(Level.SEVERE, null, ex);
			setError(ex);
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException ex) {}
		}
		return saved;
	}

	/**
	 * Reads Schedule objects from the file, with this name, located on the project's path.
	 * For more information about the file format see the save() method.
	 * @see #save()
	 */
	public boolean open() {
		DataInputStream in = null;
		final File f = new File (Main.getProjectPath(), name+EXTENSION);
		Logger.getLogger(TimetableImpl.class.getName()).log(Level.FINE, String.format("Opening %s...", f));
		EntityManager em = null;
		try {
			in = new DataInputStream(new FileInputStream(f));
			// The magic number must match the one written by save(); any other leading int rejects
			// the file without reading further.
			if (in.readInt() != MAGIC) {
				in.close();
				return false;
			}
			int size = in.readInt();
			em = Util.getProjectFactory().getProject().getEntityManager();
			// Schedules are appended to the current list in file order, so bit i of the kth color
			// mask read below refers to the (32k+i)-th schedule read here.
			for (int id=0; size > 0; --size) {
				id = in.readInt();
				String group = readLine(in);
				SchedulePK pk = new SchedulePK(group, id);
				schedules.add(em.find(Schedule.class, pk));
			}
			background = new Color(in.readInt(), true);
			// One mask for each run of 32 schedules read, each followed by the colors it marks.
			for (int base = 0; base < schedules.size(); base += 32) {
				final int index = in.readInt();
				// iterate over index's set bits
				Iterator<Integer> itr = new Iterator<Integer>() {
					private int unseen = index;
					private int lastReturned = 0;

					public boolean hasNext() {
						return unseen != 0;
					}
					public Integer next() {
						if (unseen == 0)
							throw new NoSuchElementException();
						// x & -x keeps only the lowest set bit; for index 10 (binary 1010) the calls
						// return 1, then 3, then hasNext() is false.
						lastReturned = unseen & -unseen; // lowest set bit
						unseen -= lastReturned;
						return Integer.numberOfTrailingZeros(lastReturned);
					}
					public void remove() {
						throw new UnsupportedOperationException("Not supported.");
					}
				};
				while (itr.hasNext()) {
					int i = itr.next(); // will be unboxed
					colorMap.put(schedules.get(base + i), new Color(in.readInt(), true));
				}
			}
			Logger.getLogger(TimetableImpl.class.getName()).log(Level.FINE, "Read {0} succesfully.", f);
		} catch (EOFException end) {
			// A file that ends before the color mask (or before the background) counts as read;
			// whatever was already read is kept, and fields not reached keep their current values.
			Logger.getLogger(TimetableImpl.class.getName()).log(Level.FINE, "Legacy file {0} read succesfully.", f);
			return true;
		} catch (IOException ex) {
			Logger.getLogger(TimetableImpl.class.getName()).log(Level.SEVERE, null, ex);
			return false;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException ex) {;}
			if (em != null)
				em.close();
		}
		return true;
	}
	
	/**
	 * Reloads the schedules from the datastore.
	 */
	public void reload() {
		ArrayList<Schedule> oldl = schedules;
		schedules = new ArrayList<Schedule>(oldl.size());
		EntityManager em = null;
		try {
			em = Util.getProjectFactory().getProject().getEntityManager();
			// Each schedule is replaced by the one found under its ID, keeping the row order.
			for (Schedule s : oldl) {
				schedules.add(em.find(Schedule.class, s.getID()));
			}
		} catch (Exception e) {
			// The rows read before the failure are dropped, and the old list is kept.
			Logger.getLogger(TimetableImpl.class.getName()).log(Level.SEVERE, null, e);
			setError(e);
			schedules = oldl;
		} finally {
			if (em != null)
				em.close();
		}
		
	}

	public boolean add(Schedule e) {
		// Duplicates are rejected, so every schedule appears in the list at most once.
		if (schedules.contains(e))
			return false;
		schedules.add(e);
		setModified(true);
		ues.postEdit(new AddEdit(e));
		setChanged();
		notifyObservers();
		// The new schedule is always the last row.
		fireTableRowsInserted(schedules.size()-1, schedules.size()-1);
		return true;
	}
	public boolean addAll(Collection<? extends Schedule> c) {
		// not supported; nothing is added
		return false;
	}
	public boolean remove(Schedule o) {
		int ix = schedules.indexOf(o);
		if (ix == -1)
			return false;
		schedules.remove(ix);
		// The color is taken out before the edit is posted so that undo can restore it together
		// with the schedule at the same row.
		Color c = colorMap.remove(o);
		setModified(true);
		ues.postEdit(new RemoveEdit(o, ix, c));
		setChanged();
		notifyObservers();
		fireTableRowsDeleted(ix, ix);
		return true;
	}
	public void remove(int ix) {
		Schedule s = schedules.remove(ix);
		Color c = colorMap.remove(s);
		setModified(true);
		ues.postEdit(new RemoveEdit(s, ix, c));
		setChanged();
		notifyObservers();
		fireTableRowsDeleted(ix, ix);
	}
	public void removeAll(int [] indexes) {
		// The schedules are collected before removal because removing by index would shift the
		// positions of later rows.
		LinkedList<Schedule> li = new LinkedList<Schedule>();
		for (int i=0; i < indexes.length; ++i)
			li.add(schedules.get(indexes[i]));
		removeAll(li);
	}
	public boolean removeAll(Collection<? extends Schedule> c) {
		// The rows as they were, so that undo puts every schedule back at its own row.
		ArrayList<Schedule> rows = new ArrayList<Schedule>(schedules);
		boolean res = schedules.removeAll(c);
		// The colors are captured before they are dropped from colorMap so that undo can put them
		// back.
		HashMap<Schedule, Color> map = new HashMap<Schedule, Color>(c.size());
		for (Schedule s : c) {
			Color cl = colorMap.get(s);
			if (cl != null)
				map.put(s, cl);
		}
		colorMap.keySet().removeAll(c);
		// Nothing is posted or fired when none of the given schedules were present.
		if (res) {
			setModified(res);
			ues.postEdit(new MultipleRemoveEdit(c, map, rows));
			setChanged();
			notifyObservers();
			fireTableChanged(new TableModelEvent(this));
		}
		return res;
	}
	public Iterator<Schedule> iterator() {
		return schedules.iterator();
	}
	public int size() {
		return schedules.size();
	}
	public Schedule getFirst() {
		if (schedules.size() > 0)
			return schedules.get(0);
		return null;
	}
	public String getShortDescription() {
		// A trailing "*" marks unsaved changes, e.g. "Week*".
		return name + (isModified() ? "*" : "");
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
		fireShortDescriptionChanged();
	}
	public Color getBackground() {
		return background;
	}
	public void setBackground(Color background) {
		Color oldBackground = this.background;
		this.background = background;
		setModified(true);
		ues.postEdit(new BackgroundColorEdit(oldBackground, background));
		setChanged();
		notifyObservers();
	}
	/**
	 * @return The color for this Schedule. If appropiate, might be the background.
	 */
	public Color getColor(Schedule s) {
		Color c = colorMap.get(s);
		// Schedules without an entry use the current background, so they follow later background
		// changes.
		return (c != null ? c : getBackground());
	}
	/**
	 * Does nothing if the color equals the schedule's current color.
	 * @param s
	 * @param c
	 * @see #getBackground()
	 */
	public void setColor(Schedule s, Color c) {
		// Compared against the effective color, so setting the background on a schedule with no
		// entry posts no edit.
		Color oldColor = getColor(s);
		if (oldColor.equals(c))
			return;
		ColorEdit edit = new ColorEdit(s, colorMap.get(s), c);
		colorMap.put(s, c);
		setModified(true);
		ues.postEdit(edit);
		setChanged();
		notifyObservers();
	}
	public void setColor(Schedule [] array, Color c) {
		// All changes form one compound edit so a single undo restores every schedule; end() must
		// run before posting or the edit cannot be undone.
		CompoundEdit compoundEdit = new CompoundEdit();
		// Unlike the single-schedule overload, there is no equality check, so every schedule gets
		// an entry and an edit even if its color is unchanged.
		for (int i=0; i < array.length; ++i) {
			Schedule s = array[i];
			ColorEdit edit = new ColorEdit(s, colorMap.get(s), c);
			compoundEdit.addEdit(edit);
			colorMap.put(s, c);
		}
		setModified(true);
		compoundEdit.end();
		ues.postEdit(compoundEdit);
		setChanged();
		notifyObservers();
	}
	
	/**
	 * Reads bytes up to (not including) '\n'.
	 * @param in
	 * @return the bytes read, as a string
	 * @throws IOException 
	 */
	private String readLine(DataInputStream in) throws IOException {
		int i = 0;
		byte [] ba = new byte [16];
		// Stops at the first '\n', which is consumed but not included; reaching the end of the
		// stream first throws EOFException.
		for (byte b = in.readByte(); b != '\n'; b = in.readByte()) {
			if (i == ba.length)
				ba = Arrays.copyOf(ba, i * 2);
			ba[i++] = b;
		}
		return new String(ba, 0, i);
	}
	
	// <editor-fold defaultstate="collapsed" desc=" TableModel ">
	public int getRowCount() {
		return size();
	}
	public int getColumnCount() {
		return colNames.length;
	}
	public String getColumnName(int columnIndex) {
		return colNames[columnIndex];
	}
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}
	public Object getValueAt(int rowIndex, int columnIndex) {
		Schedule s = schedules.get(rowIndex);
		switch (columnIndex) {
			case 0:
				return String.valueOf(s.getSubjectId());
			case 1:
				return s.getSubject().getName();
			case 2:
				return s.getGrupo();
			case 3:
				return s.getProfessor().getName();
			case 4:
				return s.getLocation();
			default:
				return null;
		}
	}
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	}
	public void addTableModelListener(TableModelListener l) {
		listenerList.add (TableModelListener.class, l);
	}
	public void removeTableModelListener(TableModelListener l) {
		listenerList.remove (TableModelListener.class, l);
	}
	public void fireTableRowsInserted (int firstRow, int lastRow) {
		fireTableChanged(new TableModelEvent(this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
	}
	public void fireTableRowsDeleted(int firstRow, int lastRow) {
		fireTableChanged(new TableModelEvent(this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE));
	}
	public void fireTableChanged (TableModelEvent e) {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length-2; i>=0; i-=2) {
			if (listeners[i]==TableModelListener.class) {
				((TableModelListener)listeners[i+1]).tableChanged(e);
			}
		}
	}
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc=" UndoableEdits ">
	private class Edit extends AbstractUndoableEdit {
		int index;

		/**
		 * Positions count edits: an edit with index n moves from position n to n+1, and undoIndex
		 * holds the saved position, where the timetable counts as unmodified.
		 */
		public Edit() {
			// a new edit after undos continues numbering from the current position
			if (undoRedos != lastUndone)
				undoRedos = lastUndone;
			// the saved state can no longer be reached once edits past it are discarded
			if (undoRedos < undoIndex)
				undoIndex = -1;
			index = undoRedos++;
			lastUndone++;
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			// Redo reaches position index+1; it is unmodified only if that is the saved position.
			// For example, if the timetable was saved at 2, redoing edit 1 clears the modified
			// flag.
			if (index + 1 == undoIndex)
				setModified(false);
			else
				setModified(true);
				
			lastUndone = index + 1;
		}
		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			// Undo returns to position index, so undoing the edit made right after a save clears
			// the modified flag.
			if (index == undoIndex)
				setModified(false);
			else
				setModified(true);
			lastUndone = index;
		}
	}
	
	private class AddEdit extends Edit {
		private Schedule s;
		
		public AddEdit(Schedule s) {
			super();
			this.s = s;
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			schedules.add(s);
			fireTableRowsInserted(schedules.size()-1, schedules.size()-1);
		}
		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			int i = schedules.indexOf(s);
			schedules.remove(s);
			fireTableRowsDeleted(i, i);
		}
		@Override
		public String getPresentationName() {
			return "add " + s.getSubject().getName() + " " + s.getGrupo();
		}
	}
	private class RemoveEdit extends Edit {
		private Schedule s;
		private int ix;
		private Color c;

		public RemoveEdit(Schedule s, int index, Color c) {
			super();
			this.s = s;
			this.ix = index;
			this.c = c;
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			schedules.remove(ix);
			colorMap.remove(s);
			fireTableRowsDeleted(ix, ix);
		}
		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			schedules.add(ix, s);
			colorMap.put(s, c);
			fireTableRowsInserted(ix, ix);
		}
		@Override
		public String getPresentationName() {
			return "delete " + s.getSubject().getName() + " " + s.getGrupo();
		}
	}
	
	private class MultipleRemoveEdit extends Edit {
		private Collection<? extends Schedule> col;
		private HashMap<Schedule, Color> map;
		private ArrayList<Schedule> rows;

		public MultipleRemoveEdit(Collection<? extends Schedule> col, HashMap<Schedule, Color> map, ArrayList<Schedule> rows) {
			super();
			this.col = col;
			this.map = map;
			this.rows = rows;
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			schedules.removeAll(col);
			colorMap.keySet().removeAll(col);
			fireTableChanged(new TableModelEvent (TimetableImpl.this));
		}
		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			schedules.clear();
			schedules.addAll(rows);
			colorMap.putAll(map);
			fireTableChanged(new TableModelEvent (TimetableImpl.this));
		}
		@Override
		public void die() {
			super.die();
			col = null;
			map = null;
			rows = null;
		}
	}
	
	private class ColorEdit extends Edit {
		private Schedule s;
		private Color prev;
		private Color color;

		public ColorEdit(Schedule s, Color prev, Color color) {
			super();
			this.s = s;
			this.prev = prev;
			this.color = color;
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			// Redoing to the background color removes the entry instead of storing it.
			if (color.equals(getBackground()))
				colorMap.remove(s);
			else
				colorMap.put(s, color);
			notifyObservers();
		}
		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			// A null previous color means the schedule had no entry, so undo removes it.
			if (prev == null)
				colorMap.remove(s);
			else
				colorMap.put(s, prev);
			notifyObservers();
		}
	}
	private class BackgroundColorEdit extends Edit {
		private Color prev;
		private Color color;

		public BackgroundColorEdit(Color prev, Color color) {
			super();
			this.prev = prev;
			this.color = color;
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			background = color;
			notifyObservers();
		}
		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			background = prev;
			notifyObservers();
		}
	}
	// </editor-fold>
}
