package com.lorvatix.schb.swing;

import com.lorvatix.schb.jp.Schedule;
import com.lorvatix.schb.mvc.Timetable;

import java.awt.Component;

/**
 * <p>
 *   Interface for classes that render the timetable of a {@link Timetable}
 *   object in a {@link ScheduleView} representation.
 * </p><p>
 *   The renderer is used by calling
 *   {@link TimeSpanRenderer#getRendererComponent(Timetable, Schedule, boolean)}
 *   whenever the schedule needs to be rendered in whatever representation the
 *   implementing class is supposed to render. The parameter list allows the
 *   implementing class to render a different component whenever a Schedule
 *   is selected through the <code>selected</code> parameter, for every day
 *   in a {@link ScheduleDetail}.
 * </p>
 */
public interface TimeSpanRenderer {

	/**
	 * Gets the component that renders the schedule.
	 * @param sc Timetable the schedule belongs to.
	 * @param s Schedule to be rendered.
	 * @param selected If this schedule span is selected.
	 */
	public Component getRendererComponent(Timetable sc, Schedule s, boolean selected);
	
}
