/*
 * Turns the per-subject row tables gathered by the wizard into subjects, professors and schedules,
 * then writes them out as a project. start calls init to read column indexes from the settings,
 * then parse to walk each table and build objects, and finally Util.createProject; it stops after
 * a stage if the progress handle is no longer running. Schedules sit in a TreeSet ordered by hash
 * code, so repeated rows of one schedule merge into a single Schedule with several details.
 */
package com.lorvatix.schb.unam;

import com.lorvatix.schb.Day;
import com.lorvatix.schb.Util;
import com.lorvatix.schb.jp.Professor;
import com.lorvatix.schb.jp.Schedule;
import com.lorvatix.schb.jp.ScheduleDetail;
import com.lorvatix.schb.jp.Subject;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.netbeans.spi.wizard.DeferredWizardResult;
import org.netbeans.spi.wizard.ResultProgressHandle;

public class Importer extends DeferredWizardResult
{
	/**
	 * Pattern k:mm reads hours 1 to 24 and two-digit minutes, e.g. "14:30".
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat("k:mm");
	protected HashSet<Subject> subjects = new HashSet<Subject>();
	protected Map<String, Professor> professors = new HashMap<String, Professor>();
	/**
	 * Because the comparator orders by hash, two schedules with equal hash codes count as one
	 * element here.
	 */
	protected TreeSet<Schedule> schedules = new TreeSet<Schedule>(new ScheduleComparator());
	private int subjectIdColumn, subjectNameColumn, professorColumn, groupColumn, startColumn, endColumn;
	private int[] dayColumns;
	private int locationColumn;
	private File path;
	
	@Override
	public void start(Map settings, ResultProgressHandle progress)
	{
		init(settings);
		parse(settings, progress);
		if(!progress.isRunning())
			return;
		// The "location" and "name" settings place and name the project, and the returned path is
		// passed to finished.
		path = Util.createProject(subjects, professors.values(), schedules, progress,
			settings.get("location").toString(), settings.get("name").toString(), Descriptor.NAME);
		if(!progress.isRunning())
			return;
		progress.finished(path);
	}
	
	protected void init(Map settings)
	{
		// Each setting is the TableColumn the user mapped to that template name; its model index
		// is the position in the row data.
		subjectIdColumn = ((TableColumn) settings.get("subjectID")).getModelIndex();
		subjectNameColumn = ((TableColumn) settings.get("subject")).getModelIndex();
		professorColumn = ((TableColumn) settings.get("professor")).getModelIndex();
		groupColumn = ((TableColumn) settings.get("group")).getModelIndex();
		dayColumns = new int[6];
		dayColumns[0] = ((TableColumn) settings.get("monday")).getModelIndex();
		dayColumns[1] = ((TableColumn) settings.get("tuesday")).getModelIndex();
		dayColumns[2] = ((TableColumn) settings.get("wednesday")).getModelIndex();
		dayColumns[3] = ((TableColumn) settings.get("thursday")).getModelIndex();
		dayColumns[4] = ((TableColumn) settings.get("friday")).getModelIndex();
		Object obj = settings.get("saturday");
		// Saturday and classroom may be unmapped; -1 marks them so that parseSchedule skips them.
		dayColumns[5] = obj instanceof TableColumn ? ((TableColumn) obj).getModelIndex() : -1;
		startColumn = ((TableColumn) settings.get("start")).getModelIndex();
		endColumn = ((TableColumn) settings.get("end")).getModelIndex();
		obj = settings.get("classroom");
		locationColumn = obj instanceof TableColumn ? ((TableColumn) obj).getModelIndex() : -1;
	}
	
	protected void parse(Map settings, ResultProgressHandle progress)
	{
		int count = 0;
		// "size" is the total row count and the progress maximum; every row, parsed or skipped,
		// adds one, so count ends at size.
		int size = ((Integer) settings.get("size")).intValue();
		ResourceBundle bundle = ResourceBundle.getBundle("com/lorvatix/schb/Messages");
		// Only in this web flow does the branch below let one table hold rows of several subjects.
		boolean isWebBased = Boolean.TRUE.equals(settings.get(SubjectSelector.class.getName()));
		List<DefaultTableModel> list = (List<DefaultTableModel>) settings.get("data");
		// When present, this maps subject id to the Subject the user reviewed; only ids found in
		// it are imported, with its semester. Without it, every subject is imported with semester
		// 0.
		Map<String, Subject> filter = (Map<String, Subject>) settings.get("subjects");
		String msg = bundle.getString("Progress");
		
		progress.setProgress(String.format(msg, count, size), count, size);
		
		for(DefaultTableModel data : list)
		{
			Subject s;
			int semester = 0;
			// A table's first row names its subject; prev holds the id of the previous row, so a
			// change of subject within the table can be spotted.
			String prev = data.getValueAt(0, subjectIdColumn).toString();
			
			if(filter != null)
			{
				s = filter.get(prev);
				if(s == null)
				{
					count += data.getRowCount();
					progress.setProgress(String.format(msg, count, size), count, size);
					
					continue;
				}
				else
				{
					semester = s.getSemester();
					if(isWebBased)
						s.setName(data.getValueAt(0, subjectNameColumn).toString());
				}
			}
			else
				s = new Subject(new Integer(prev), data.getValueAt(0, subjectNameColumn).toString(), semester);
			
			// Subject equality decides this; if an earlier table already gave this subject, the
			// whole table is skipped and its rows are counted.
			if(subjects.contains(s))
			{
				// Rows of a subject imported from an earlier table still count.
				count += data.getRowCount();
				progress.setProgress(String.format(msg, count, size), count, size);
				continue;
			}
			else
				subjects.add(s);
			for(int i = 0; i < data.getRowCount(); i++)
			{
				String key = data.getValueAt(i, subjectIdColumn).toString();
				// For example, rows with ids 101, 101, 102 start a new subject at the third row.
				if(isWebBased && !key.equals(prev))
				{
					// A row of a subject the user did not select is skipped, yet still counts.
					if(filter != null && filter.get(key) == null)
					{
						count++;
						progress.setProgress(String.format(msg, count, size), count, size);
						continue;
					}
					// A selected subject is the one chosen, with its own semester.
					s = filter != null ? filter.get(key) : new Subject(new Integer(key), data.getValueAt(i, subjectNameColumn).toString(), semester);
					// Skip the rest of this table when unfiltered or the subject was already imported.
					if(filter == null || subjects.contains(s))
					{
						count += data.getRowCount() - i;
						progress.setProgress(String.format(msg, count, size), count, size);

						break;
					}
					else
					{
						s.setName(data.getValueAt(i, subjectNameColumn).toString());
						subjects.add(s);
					}
				}
				// Professors are keyed by their exact name, so rows with the same name share one
				// Professor.
				String pName = data.getValueAt(i, professorColumn).toString();
				Professor p = professors.get(pName);
				if(p == null)
				{
					p = new Professor(null, pName);
					professors.put(pName, p);
				}
				try
				{
					// A failure is reported through progress and logged; the loop still counts the
					// row and goes on.
					parseSchedule(data.getDataVector().get(i), s, p);
				}
				catch(Exception ex)
				{
					progress.failed(bundle.getString("Failure.Parsing"), true);
					Logger.getLogger(Importer.class.getName()).log(Level.SEVERE, null, ex);
				}
				prev = key;
				count++;
				progress.setProgress(String.format(msg, count, size), count, size);
			}
		}
	}
	
	private void parseSchedule(Vector row, Subject s, Professor p) throws ParseException
	{
		Schedule sch = new Schedule(row.get(groupColumn).toString(), s, p);
		// The location is part of the hash, so it is set before the lookup.
		if(locationColumn != -1)
			sch.setLocation(row.get(locationColumn).toString());
		// contains and ceiling go through the hash comparator, so they find a stored entry with
		// the same hash; if that entry is not also equal, a RuntimeException is thrown, which
		// parse reports as a parsing failure.
		if(schedules.contains(sch))
		{
			Schedule sc = schedules.ceiling(sch);
			if(!sc.equals(sch))
				throw new RuntimeException("Hash collision!");
			// When the same schedule appears under two professors, the stored schedule gets a
			// combined professor "A, \nB" with the stored name first; a combined entry already
			// kept in either order is reused, so each pair maps to one Professor.
			if(!sc.getProfessor().equals(sch.getProfessor()))
			{
				String def = sc.getProfessor().getName() + ", \n"
					+ sch.getProfessor().getName(),
					alt = sch.getProfessor().getName() + ", \n"
					+ sc.getProfessor().getName();
				p = professors.get(def);
				if(p == null)
					p = professors.get(alt);
				if(p == null)
					p = new Professor(null, def);
				professors.put(p.getName(), p);
				sc.setProfessor(p);
			}
			// Further details attach to the stored schedule, and the merge is logged as a warning.
			sch = sc;
			Logger.getLogger(Importer.class.getName()).log(Level.WARNING, "Inconsistency found for {0}", sch);
		}
		else
			schedules.add(sch);
		ScheduleDetail detail = new ScheduleDetail(sch);
		for(int j = 0; j < dayColumns.length; j++)
		{
			// Indices follow the order set in init, with Monday as 0 and Saturday as 5, and j is
			// passed to Day.valueOf; a cell whose trimmed text is one character long, such as "X",
			// marks that day, while a blank cell leaves it off.
			if(dayColumns[j] >= 0)
			{
				String day = row.get(dayColumns[j]).toString();
				if(day.trim().length() == 1)
					detail.addDay(Day.valueOf(j));
			}
		}
		String str = row.get(startColumn).toString();
		// Times without a colon get one before the last two digits: "730" becomes "7:30" and
		// "1400" becomes "14:00".
		if(str.indexOf(':') == -1)
			str = str.substring(0, str.length() - 2) + ":" +
				str.substring(str.length() - 2);
		detail.setBeginning(format.parse(str));
		str = row.get(endColumn).toString();
		if(str.indexOf(':') == -1)
			str = str.substring(0, str.length() - 2) + ":" +
				str.substring(str.length() - 2);
		detail.setEnding(format.parse(str));
		sch.getDetails().add(detail);
	}
	
	private class ScheduleComparator implements Comparator<Schedule>
	{
		@Override
		public int compare(Schedule a, Schedule b)
		{
			// Orders by hash code alone; equal hashes compare as 0, which the TreeSet treats as
			// the same schedule.
			int ha = a.hashCode();
			int hb = b.hashCode();
			
			return ha > hb ? 1 : ha == hb ? 0 : -1;
		}
	}
}
