/*
 * Checks a CSV column mapping by reading the whole file. Each record is grouped under its subject
 * id in a DefaultTableModel of its own, and a Subject is made from the first record of each id.
 * start then leaves the subjects map, the list of tables and the row count in the settings as
 * "subjects", "data" and "size", for SubjectsReview and Importer.
 */
package com.lorvatix.schb.unam;

import com.csvreader.CsvReader;
import com.lorvatix.csv.CSVConfig;
import com.lorvatix.csv.ReadConfig;
import com.lorvatix.schb.jp.Subject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.netbeans.spi.wizard.ResultProgressHandle;
import org.netbeans.spi.wizard.WizardPanelNavResult;

class SubjectAnalizer extends WizardPanelNavResult
{
	private HashMap<String, Subject> subjects = new HashMap<String, Subject>();
	private int subjectIdColumn, subjectNameColumn;
	
	@Override
	public void start(Map settings, ResultProgressHandle progress)
	{
		int records = 0;
		
		// The web flow skips the file analysis and finishes at once.
		if(Boolean.TRUE.equals(settings.get(SubjectSelector.class.getName())))
		{
			progress.finished(null);
			
			return;
		}
		subjectIdColumn = ((TableColumn) settings.get("subjectID")).getModelIndex();
		subjectNameColumn = ((TableColumn) settings.get("subject")).getModelIndex();
		records = analyzeFile(settings, progress);
		// Stops without storing results when analyzeFile has reported a failure.
		if(!progress.isRunning())
			return;
		settings.put("subjects", subjects);
		settings.put("size", new Integer(records));
		progress.finished(null);
	}
	
	private int analyzeFile(Map settings, ResultProgressHandle progress)
	{
		ResourceBundle bundle = ResourceBundle.getBundle("com/lorvatix/schb/Messages");
		int records = 0;
		
		progress.setProgress("Loading file...", -1, -1);
		CSVConfig config = (CSVConfig) settings.get(ReadConfig.CONFIGURATION);
		CsvReader in = null;
		try
		{
			in = config.getCsvReader();
		}
		catch(FileNotFoundException ex)
		{
			progress.failed(bundle.getString("Failure.FileNotFound"), true);
			
			return -1;
		}
		
		HashMap<String, DefaultTableModel> models = new HashMap<String, DefaultTableModel>();
		
		try
		{
			DefaultTableModel model = null;
			// For example, ids 101, 102, 101 give two models, one with two rows, and a count of 3;
			// each Subject takes its name from its first row and starts with semester 0.
			while(in.readRecord())
			{
				String id = in.get(subjectIdColumn);
				model = models.get(id);
				if(model == null)
				{
					subjects.put(id, new Subject(Integer.parseInt(id), in.get(subjectNameColumn), 0));
					model = new DefaultTableModel();
					model.setColumnCount(in.getColumnCount());
					models.put(id, model);
				}
				model.addRow(in.getValues());
				records++;
			}
			settings.put("data", new LinkedList<DefaultTableModel>(models.values()));
		}
		catch(IOException ex)
		{
			progress.failed(String.format(bundle.getString("Failure.Error"), ex.getLocalizedMessage()), true);
			return records;
		}
		catch(Exception e)
		{
			progress.failed(bundle.getString("Failure.Parsing"), true);
			return records;
		}
		finally
		{
			if(in != null) in.close();
		}
		
		return records;
	}
}
