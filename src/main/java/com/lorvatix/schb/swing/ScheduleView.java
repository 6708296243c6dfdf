package com.lorvatix.schb.swing;

import com.lorvatix.schb.Day;
import com.lorvatix.schb.DaysIterator;
import com.lorvatix.schb.Main;
import com.lorvatix.schb.jp.Schedule;
import com.lorvatix.schb.jp.ScheduleDetail;
import com.lorvatix.schb.mvc.Timetable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.CellRendererPane;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.jdesktop.application.Action;

/**
 * Swing component in charge of rendering a {@link Timetable}.
 */
public class ScheduleView extends JPanel implements Scrollable, Observer {
	public static final String PROP_LINEHEIGHT = "lineHeight";
	public static final String PROP_ELEMENTSSELECTED = "elementsSelected";
	
	protected static final BasicStroke dotted = new BasicStroke(1,
					            BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 
					            10, new float [] { 8, 3 }, 0);
	
	protected int printWidth;
	private int lineHeight;
	private Timetable timetable;
	private CellRendererPane rendererPane;
	private TimeSpanRenderer spanRenderer;
	private Rectangle[] days;
	
	private Calendar start = new GregorianCalendar(0, 0, 0, 0, 0, 0);
	private Calendar end = new GregorianCalendar(0, 0, 0, 0, 0, 0);
	private Calendar tmp = new GregorianCalendar(1970, 0, 1, 0, 0, 0);
	private SelectionManager selectionMan = new SelectionManager();
	private ScheduleDayHeader columnHeader;
	private ScheduleHeader rowHeader;
	
	
	public ScheduleView(Timetable timetable) {
		super();
		this.timetable = timetable;
		timetable.addObserver(this);
		rendererPane = new CellRendererPane();
		add(rendererPane);
		days = new Rectangle[6];
		for (int i = 0; i < days.length; i++)
			days[i] = new Rectangle();
		initComponents();
		spanRenderer = new DefaultTimeSpanRenderer();
		setDoubleBuffered(true);
		addMouseListener(selectionMan);
		addMouseMotionListener(selectionMan);
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
										KeyStroke.getKeyStroke("DELETE"), "delete");
		getActionMap().put("delete", new DeleteAction());
		setLineHeight(20);
		setInheritsPopupMenu(true);
	}
	
	
	
	private void initComponents() {
		rowHeader = new ScheduleHeader();
		columnHeader = new ScheduleDayHeader();
		rowHeader.setName("rowHeader");
		columnHeader.setName("columnHeader");
		setBackground(java.awt.Color.white);
		setName("Form");
		setLayout(null);
	}
	
	public void dispose() {
		timetable.deleteObserver(this);
	}



	public void doLayout() {
		Insets ins = getInsets();
		doLayout(getWidth() - ins.left - ins.right);
	}
	
	
	/**
	 * Splits the width into six day columns, giving the pixels left over to the first columns one
	 * each. With width 605: dayWidth 100, spare 5, so the first five columns get 101 and the last
	 * one gets 100.
	 */
	private void doLayout(int width) {
		Insets ins = getInsets();
		int dayWidth = width / 6;
		int spare = width - (dayWidth * 6);
		Rectangle bounds = new Rectangle(ins.left - dayWidth, ins.top, dayWidth, 0);
		
		for (int i = 0; i < days.length - 1; i++) {
			Rectangle r = days[i];
			bounds.x += bounds.width;
			if (spare-- > 0) {
				bounds.width = dayWidth + 1;
			} else {
				bounds.width = dayWidth;
			}
			r.setBounds(bounds);
		}
		// Fill last day
		bounds.x += bounds.width;
		// The last column takes whatever width is left, so the columns always reach the right
		// edge.
		bounds.width = ins.left + width - bounds.x;
		days[days.length - 1].setBounds(bounds);
	}
	
	
	@Override
	protected void paintComponent(Graphics gr) {
		Graphics2D g = (Graphics2D)gr;
		super.paintComponent(g);
		
		Rectangle clip = g.getClipBounds();
		Rectangle bounds = getBounds();
		bounds.y = 0;
		bounds.x = 0;
		if (!bounds.intersects(clip))
			return;
		
		Point upperLeft = clip.getLocation();
		// Rectangle does not account for includes width and height in its own 
		// width and height.
		Point lowerRight = new Point(clip.x + clip.width, clip.y + clip.height);
		
		int rMin = upperLeft.y / lineHeight;
		int rMax = lowerRight.y / lineHeight;
		
		/* At this point we know rMax is less than the amount of lines double
		 * 24, this is, the amount of lines representing half hour slots in a
		 * whole day. When we integer divide rMax is always lesser than the
		 * actual number of lines, therefore if rMax * lineHeight is less than
		 * lowerRight.y it means that rMax must have been rounded down.
		 */
		if ((rMax * lineHeight) < lowerRight.y)
			rMax++;
		// Here width and height hold the right and bottom coordinates, not sizes; paintGrid and
		// paintTimeSpans read them that way. With lineHeight 20 and a clip from y 25 to 95, rMin
		// is 1 and rMax is 5, so rows 20 to 100 are painted.
		Rectangle r = new Rectangle(upperLeft.x, rMin * lineHeight,
															 lowerRight.x, rMax * lineHeight);
		
		paintGrid(g, r, rMin);
		paintTimeSpans(g, r);
		if (!isPaintingForPrint())
			selectionMan.paint(g);
	}



	private void paintGrid(Graphics2D g, Rectangle r, int rMin) {
		Stroke ori = g.getStroke();

		g.setColor(java.awt.Color.GRAY);
		// Horizontal lines
		for (int y = r.y, j = rMin; y <= r.height; y += lineHeight, j++) {
			// Because j starts at rMin, it counts lines from the top of the view. Even lines mark
			// the full hours and are solid; odd lines mark half hours and are dotted.
			if ((j % 2) == 0)
				g.setStroke(ori);
			else
				g.setStroke(dotted);
			g.drawLine(r.x, y, r.width - 2, y);
		}
		g.setStroke(ori);
		// Vertical lines
		for (int i = 0; i < days.length; i++) {
			Rectangle rect = days[i];
			g.drawLine(rect.x - 1, r.y, rect.x - 1, r.height);
		}
		// Closes the right edge of the last column, since the loop only draws each column's left
		// border.
		int last = days[5].x + days[5].width - 1;
		g.drawLine(last, r.y, last, r.height);
	}



	private void paintTimeSpans(Graphics g, Rectangle r) {
		for (Schedule s : timetable) {
			// isSelected overwrites the shared start and end calendars. It must run before start
			// and end are set for the details below.
			boolean selected = !isPaintingForPrint() && selectionMan.isSelected(s);
			for (ScheduleDetail d : s.getDetails()) {
				start.setTime(d.getBeginning());
				end.setTime(d.getEnding());
				int y = getSpanYOffset(start), ey = getSpanYOffset(end);
				// A span is painted when it overlaps the repainted rows, even when it starts above
				// and ends below them. It is painted once for each day set in the detail's day mask.
				if (y < r.height && ey > r.y) {
					Component renderer = spanRenderer.getRendererComponent(timetable, 
																													s, selected);
					Iterator<Day> itr = new DaysIterator(d.getDays());
					while (itr.hasNext()) {
						Day day = itr.next();
						// Day ordinals index days, so they must stay below 6.
						int x = days[day.ordinal()].x;
						rendererPane.paintComponent(g, renderer, this, 
								x, y, days[day.ordinal()].width, ey - y, true);
					}
				}
			}
		}
	}



	/**
	 * @return The component in charge of rendering every span in this view.
	 */
	public TimeSpanRenderer getSpanRenderer() {
		return spanRenderer;
	}



	public void setSpanRenderer(TimeSpanRenderer spanRenderer) {
		this.spanRenderer = spanRenderer;
	}



	/**
	 * Gets the schedule that is shown in the turn specified by the parameter.
	 * @param p A 2D location as (startTime, day).
	 * @return The schedule that is shown in that turn. If no schedule is shown
	 * at such turn, it returns null.
	 */
	public Schedule getScheduleAt(Point p) {
		// Turns a y offset into a time of day, two lines per hour. With lineHeight 20, y 390 gives
		// hour 9, 30 pixels remain, and that gives minute 45.
		tmp.set(Calendar.HOUR_OF_DAY, (p.y / lineHeight) / 2);
		int y = p.y;
		y -= ((tmp.get(Calendar.HOUR_OF_DAY) * lineHeight) * 2);
		tmp.set(Calendar.MINUTE, (y * 30) / lineHeight);
		// Assumes equal column widths, so the column index is x divided by the first column's
		// width.
		Day day = Day.valueOf(p.x / days[0].width);
		for (Schedule s : timetable) {
			if (s.contains(day)) {
				for (ScheduleDetail d : s.getDetails()) {
					if (d.contains(day)) {
						start.setTime(d.getBeginning());
						end.setTime(d.getEnding());
						if ((start.compareTo(tmp) <= 0) && (end.compareTo(tmp) >= 0))
							return s;
					}
				}
			}
		}
		
		return null;
	}



	/**
	 * Gets the corresponding y coordinate in the view for a time, based on the
	 * height of every line.
	 */
	protected int getSpanYOffset(Calendar time) {
		// Two lines per hour. With lineHeight 20, 9:30 gives (180 + 10) * 2 = 380.
		int res = time.get(Calendar.HOUR_OF_DAY) * lineHeight;
		res += (lineHeight * time.get(Calendar.MINUTE)) / 60;
		// Each line is half hour
		res *= 2;
		return res;
	}
	
	

	/**
	 * Gets the minimum start point (as y offset in timeline, ignoring days) 
	 * of any schedule, or if there are no schedules at all, a default start 
	 * time of 7:00
	 */
	public Rectangle getStart() {
		Schedule sch = timetable.getFirst();
		if (sch == null) {
			start.set(0, 0, 0, 7, 0, 0);
			return new Rectangle(0, getSpanYOffset(start), 0, 0);
		}
		// The first schedule must have at least one detail.
		ScheduleDetail first = sch.getDetails().get(0);
		tmp.setTime(first.getBeginning());
		for (Schedule s : timetable) { 
			for (ScheduleDetail d : s.getDetails()) {
				start.setTime(d.getBeginning());
				if (start.compareTo(tmp) < 0)
					tmp.setTime(d.getBeginning());
			}
		}
		// start, end and tmp are shared calendars that several methods reuse, so these methods are
		// meant for single-threaded, non-nested use on the Swing thread.
		return new Rectangle(0, getSpanYOffset(tmp), 0, 0);
	}
	
	
	
	/**
	 * Gets the maximum end point (as y offset in timeline, ignoring days) 
	 * of any schedule, or if there are no schedules at all, a default end 
	 * time of 00:00:00
	 */
	public Rectangle getEnd()  {
		Schedule sch = timetable.getFirst();
		if (sch == null) {
			return new Rectangle();
		}
		ScheduleDetail first = sch.getDetails().get(0);
		tmp.setTime(first.getEnding());
		for (Schedule s : timetable) {
			for (ScheduleDetail d : s.getDetails()) {
				end.setTime(d.getEnding());
				if (end.compareTo(tmp) > 0)
					tmp.setTime(d.getEnding());
			}
		}
		return new Rectangle(0, getSpanYOffset(tmp), 0, 0);
	}



	public void update(Observable o, Object arg) {
		repaint();
	}
	
	
	
	/* 
	 * Returns half hour slots times 24 (thus each turn) times the 
	 * height of each turn.
	 */
	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		Dimension d = super.getPreferredSize();
		// 48 half-hour lines cover a whole day.
		d.height = lineHeight * 48;
		return d;
	}



	public int getLineHeight() {
		return lineHeight;
	}



	public void setLineHeight(int lineHeight) {
		int oldLineHeight = this.lineHeight;
		this.lineHeight = lineHeight;
		firePropertyChange(PROP_LINEHEIGHT, oldLineHeight, lineHeight);
		// rowHeader must already exist, which is why the constructor calls initComponents before
		// setLineHeight.
		rowHeader.setLineHeight(lineHeight);
	}
	
	
	
	/**
	 * Sets the component that displays the day names.
	 */
	public void setColumnHeader(ScheduleDayHeader columnHeader) {
		this.columnHeader = columnHeader;
		configureEnclosingScrollPane();
	}



	/**
	 * Gets the day header attached to this component. 
	 * @return This component's column header.
	 */
	public Component getColumnHeader() {
		return columnHeader;
	}



	/**
	 * Sets the component that displays the time line.
	 */
	public void setRowHeader(ScheduleHeader rowHeader) {
		this.rowHeader = rowHeader;
		configureEnclosingScrollPane();
	}



	/**
	 * Gets the time header attached to this component. 
	 * @return This component's row header.
	 */
	public Component getRowHeader() {
		return rowHeader;
	}



	/**
	 * Installs the headers whenever the view is added inside a scroll pane. The setters do the
	 * same when a header is replaced.
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		configureEnclosingScrollPane();
	}



	/**
	 * If this component's parent is a JViewport it has as a parent a JScrollPane, 
	 * this component is configured so its column and row header are the column 
	 * and row for the scroll pane.
	 */
	protected void configureEnclosingScrollPane() {
		Container p = getParent();
		if (p instanceof JViewport) {
			Container gp = p.getParent();
			if (gp instanceof JScrollPane) {
				JScrollPane scrollPane = (JScrollPane)gp;
				JViewport viewport = scrollPane.getViewport();
				if (viewport == null || viewport.getView() != this)
					return;
				scrollPane.setColumnHeaderView(getColumnHeader());
				scrollPane.setRowHeaderView(getRowHeader());
			}
		}
	}
	
	
	
	@Action
	public void setDefaultColor() {
		Color c = JColorChooser.showDialog(this, 
			Main.getApplication().getContext().getResourceMap().getString(
			    "ColorChooserDialog.title"), timetable.getBackground());
		// Dialog cancelled
		if (c == null)
			return;
		// Alpha is fixed at 200 of 255, so any alpha chosen in the dialog is replaced.
		timetable.setBackground(
				new Color(c.getRed(), c.getGreen(), c.getBlue(), 200));
	}
	
	
	
	@Action(enabledProperty=PROP_ELEMENTSSELECTED)
	public void setColor() {
		Color c = JColorChooser.showDialog(this, 
			Main.getApplication().getContext().getResourceMap().getString(
			"ColorChooserDialog.title"), timetable.getBackground());
		// Dialog cancelled
		if (c == null)
			return;
		c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 200);
		if (selectionMan.selected.size() == 1) {
			Schedule s = selectionMan.selected.iterator().next();
			timetable.setColor(s, c);
		} else {
			timetable.setColor(
					selectionMan.selected.toArray(
							new Schedule[selectionMan.selected.size()]), c);
		}
			
	}
	
	
	
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}



	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation,
			int direction) {
		if (orientation == SwingConstants.VERTICAL)
			return lineHeight;
		else // SwingConstants.HORIZONTAL
			return 1;
	}



	public int getScrollableBlockIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		if (orientation == SwingConstants.VERTICAL)
			return visibleRect.height - lineHeight;
		else // SwingConstants.HORIZONTAL
			return visibleRect.width;
	}



	public boolean getScrollableTracksViewportWidth() {
		// The columns follow the viewport width, while the view scrolls vertically over all 48
		// lines.
		return true;
	}



	public boolean getScrollableTracksViewportHeight() {
		return false;
	}



	public Timetable getTimetable() {
		return timetable;
	}



	public boolean isElementsSelected() {
		return selectionMan.selected.size() > 0;
	}



	/**
	 * Class in charge of business logic behind selection.
	 */
	private class SelectionManager extends MouseAdapter 
			implements MouseMotionListener {

		Point origin;
		Rectangle selectionRect;
		private Rectangle tmpRect;
		private boolean draw;
		private Color selectionColor;
		private Color translucentColor;
		
		private HashSet<Schedule> selected = new HashSet<Schedule>();
		private boolean unselect = false;
		private int selectedDays = 0;
		
		
		
		public SelectionManager() {
			tmpRect = new Rectangle();
			setSelectionRectangleColor(UIManager.getDefaults().getColor("textHighlight"));
		}
		
		
		
		@Override
		public void mousePressed(MouseEvent e) {
			// We need this for getting keystrokes, but it will avoid any
			// column headers from the enclosing scrollpane from getting the focus.
			requestFocusInWindow();  
			origin = e.getPoint();
			// Shift alone, or Control without Shift or Alt, keeps the current selection, and a
			// click toggles the schedule under the mouse. Any other click starts a new selection.
			if ((e.isShiftDown() && !e.isControlDown()) || (e.isControlDown() 
						&& (!e.isShiftDown() && !e.isAltDown())))
				// If either shift or control modifiers are enabled, eventual
				// clicks must remember the previous selection.
				unselect = true;
			else
				selected.clear();
			selectionRect = new Rectangle(origin);
			Schedule s = getScheduleAt(origin);
			if (s != null) {
				if (unselect && selected.contains(s))
					selected.remove(s);
				else
					selected.add(s);
			}
			repaint();
		}
		
		
		
		public void mouseMoved(MouseEvent e) {}



		public void mouseDragged(MouseEvent e) {
			draw = true;
			if (origin == null)
				return;
			Point p = e.getPoint();
			// Turns the drag into a rectangle with positive width and height, whatever the drag
			// direction.
			if (p.x >= origin.x && p.y >= origin.y) {
				selectionRect.setLocation(origin);
				selectionRect.width = p.x - origin.x;
				selectionRect.height = p.y - origin.y;
			} else {
				if (p.x < origin.x) {
					selectionRect.width = origin.x - p.x;
					selectionRect.x = origin.x - selectionRect.width;
				} else {
					selectionRect.x = origin.x;
					selectionRect.width = p.x - origin.x;
				}
				if (p.y < origin.y) {
					selectionRect.height = origin.y - p.y;
					selectionRect.y = origin.y - selectionRect.height;
				} else {
					selectionRect.y = origin.y;
					selectionRect.height = p.y - origin.y;
				}
			}
			int from = selectionRect.x / days[0].width;
			int to = (selectionRect.x + selectionRect.width) / days[0].width;
			// Bit mask of the days between from and to, both inclusive
			selectedDays = (-1 >>> ((from - to) - 1)) << from;
			repaint();
		}



		public void mouseReleased(MouseEvent e) {
			draw = false;
			selectionRect = null;
			selectedDays = 0;
			origin = null;
			repaint();
			// The old and new values always differ, so listeners are always notified and can
			// re-check isElementsSelected.
			firePropertyChange(PROP_ELEMENTSSELECTED, false, true);
		}
		
		
		
		public boolean isSelected(Schedule s) {
			// While a rectangle is being dragged, the selection is worked out from it on every
			// paint. This call adds schedules to the stored set or removes them from it.
			if (selectionRect == null || selectionRect.isEmpty())
				return selected.contains(s);
			
			if ((s.getDays() & selectedDays) == 0) {
				selected.remove(s);
				return false;
			}
			
			for (ScheduleDetail d : s.getDetails()) {
				if ((d.getDays() & selectedDays) == 0)
					continue;
				start.setTime(d.getBeginning());
				end.setTime(d.getEnding());
				tmpRect.y = getSpanYOffset(start);
				tmpRect.height = getSpanYOffset(end) - tmpRect.y;
				Iterator<Day> itr = new DaysIterator(d.getDays());
				Day day = itr.next();
				tmpRect.x = days[day.ordinal()].x;
				while (itr.hasNext())
					day = itr.next();
				// The span runs from the left edge of its first day to the right edge of its last
				// day, assuming equal widths. With days 1 to 3 at 100 each: x is 100 and width is
				// 400 - 100 = 300.
				tmpRect.width = (day.ordinal() + 1)  * days[day.ordinal()].width;
				tmpRect.width -= tmpRect.x;
				if (selectionRect.intersects(tmpRect)) {
					selected.add(s);
					return true;
				}
			}
			selected.remove(s);
			return false;
		}
		
		
		
		public void paint(Graphics g) {
			// The rectangle is drawn only while a drag is in progress.
			if (!draw)
				return;
			Graphics2D painter = (Graphics2D)g;
			painter.setColor(translucentColor);
			painter.fill(selectionRect);
			painter.setColor(selectionColor);
			painter.draw(selectionRect);
		}



		public Color getSelectionRectangleColor() {
			return selectionColor;
		}



		public void setSelectionRectangleColor(Color selectionRectangleColor) {
			this.selectionColor = selectionRectangleColor;
			// The fill uses the same color at 30% opacity, so schedules under the rectangle stay
			// visible.
			this.translucentColor = new Color(selectionColor.getColorSpace(), 
					selectionColor.getColorComponents(null), 0.3f);
		}
		
	}
	
	
	
	private class DeleteAction extends AbstractAction {

		
		
		public void actionPerformed(ActionEvent e) {
			if (selectionMan.selected.size() < 1)
				return;
			else if (selectionMan.selected.size() > 1){
				// removeAll gets a copy, so the clear() below does not empty the set it received.
				timetable.removeAll((HashSet<Schedule>)selectionMan.selected.clone());
			} else if (selectionMan.selected.size() == 1) {
				timetable.remove(selectionMan.selected.iterator().next());
			}
			selectionMan.selected.clear();
		}
		
	}

}
