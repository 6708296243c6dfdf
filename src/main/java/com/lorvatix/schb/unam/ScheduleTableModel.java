/*
 * Supplies the ten values per row of the schedule tree table. Subject rows fill id, name and
 * semester; schedule rows fill group, professor, times and one Boolean per weekday from Monday to
 * Saturday. getColumnClass tells the table which renderer each column uses, by type.
 */
package com.lorvatix.schb.unam;

import com.lorvatix.schb.Day;
import com.lorvatix.schb.jp.Schedule;
import com.lorvatix.schb.jp.ScheduleDetail;
import com.lorvatix.schb.jp.Subject;
import com.lorvatix.schb.swing.AbstractScheduleTreeTableModel;

import java.util.Date;

/**
 * Table (treetable) model for schedules.
 *
 * @see com.lorvatix.schb.unam.Descriptor
 */
public class ScheduleTableModel extends AbstractScheduleTreeTableModel
{
	@Override
	public int getColumnCount()
	{
		return 10;
	}

	@Override
	protected Object getValue(Schedule schedule, int column)
	{
		// The times come from the first detail only.
		ScheduleDetail sd = schedule.getDetails().get(0);
		switch(column)
		{
			case 0:
				return schedule.getGrupo();
			case 1:
				return schedule.getProfessor().getName();
			case 2:
				return sd.getBeginning();
			case 3:
				return sd.getEnding();
			case 4:
				return schedule.contains(Day.MONDAY);
			case 5:
				return schedule.contains(Day.TUESDAY);
			case 6:
				return schedule.contains(Day.WEDNESDAY);
			case 7:
				return schedule.contains(Day.THURSDAY);
			case 8:
				return schedule.contains(Day.FRIDAY);
			case 9:
				return schedule.contains(Day.SATURDAY);
		}

		return null;
	}

	@Override
	public Class<?> getColumnClass(int col)
	{
		// Columns 0–1 are Object, 2–3 are Date and 4–9 are Boolean, the type for which Descriptor
		// registers the checkbox renderer.
		if(col < 2)
			return Object.class;
		else if(col < 4)
			return Date.class;
		else
			return Boolean.class;
	}

	@Override
	protected Object getValue(Subject subject, int column)
	{
		switch(column)
		{
			case 0:
				return subject.getId();
			case 1:
				return subject.getName();
			case 2:
				return subject.getSemester();
		}

		// Any other column is empty for subject rows.
		return null;
	}
}
