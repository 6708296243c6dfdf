/*
 * Plugs this format into the application. getConfigurations offers a CSV wizard and a web one, and
 * getUpdater supplies an Updater. getTableInitializer switches a JXTreeTable to ScheduleTableModel
 * with its own renderers and columns, and restore switches it back. The ten column indexes added
 * in init match the ten values ScheduleTableModel returns, and each header names both the
 * subject-row and the schedule-row meaning.
 */
package com.lorvatix.schb.unam;

import com.lorvatix.csv.ColumnMapping;
import com.lorvatix.csv.ReadConfig;
import com.lorvatix.schb.plugin.Configuration;
import com.lorvatix.schb.plugin.Strategy;
import com.lorvatix.schb.plugin.TableInitializer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.LabelProvider;
import org.jdesktop.swingx.renderer.StringValue;
import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.netbeans.spi.wizard.DeferredWizardResult;

/**
 * Describes this file format's objects, including their templates, benefits and
 * metadata.
 */
public class Descriptor implements Strategy
{
	public static final String NAME = "UNAM";

	@Override
	public Configuration[] getConfigurations()
	{
		return new Configuration[] {
			new AbstractConfiguration()
			{
				@Override
				public Class[] getPages()
				{
					// Pages run in this order: ReadConfig, whose CSVConfig SubjectAnalizer reads,
					// then ColumnMapping, then SubjectsReview.
					return new Class[] { ReadConfig.class, ColumnMapping.class, SubjectsReview.class };
				}

				@Override
				public String getDescription()
				{
					return NAME;
				}

				@Override
				public DeferredWizardResult getUpdater()
				{
					// Routes through the enclosing Descriptor, so both updater methods return a
					// new Updater.
					return Descriptor.this.getUpdater();
				}
			},
			new WebConfiguration("UNAM Web (Facultad de Ingeniería)",
				"inscripciones.fi-a.unam.mx/consulta_horarios/index.php/horarios/consulta/", "", "FI", true, "UTF-8")
		};
	}

	@Override
	public TableInitializer getTableInitializer()
	{
		return new TableInitializer()
		{
			@Override
			public void init(JXTreeTable table)
			{
				table.setTreeTableModel(new ScheduleTableModel());
				final DefaultTableRenderer ren =
						new DefaultTableRenderer(new CheckBoxProvider());
				// Columns 2 and 3 hold Date begin and end times for schedule rows, shown as hour
				// and minutes (e.g. 7:30); other values, such as a subject's semester, fall back
				// to toString, and null gives an empty cell.
				final DefaultTableRenderer dateNumberRen =
						new DefaultTableRenderer(new LabelProvider(new StringValue() {
							DateFormat format = new SimpleDateFormat("k:mm");

							@Override
							public String getString(Object value)
							{
								if(value instanceof Date)
									return format.format((Date) value);
								else
									return value != null ? value.toString() : "";
							}
						}));
				// ScheduleTableModel reports Boolean.class for the day columns, so they pick up
				// this checkbox renderer by type; subject rows give null there and the provider
				// hides the checkbox.
				table.setDefaultRenderer(Boolean.class, ren);
				// Each TableColumnExt takes a model index; column 0, for example, shows a
				// subject's id on subject rows and a schedule's group on schedule rows.
				TableColumnExt col = new TableColumnExt(0);
				col.setTitle("Clave/Grupo");
				table.addColumn(col);
				col = new TableColumnExt(1);
				col.setTitle("Asignatura/Profesor");
				table.addColumn(col);
				col = new TableColumnExt(2);
				col.setTitle("Semestre/Inicio");
				col.setCellRenderer(dateNumberRen);
				table.addColumn(col);
				col = new TableColumnExt(3);
				col.setTitle("Fin");
				col.setCellRenderer(dateNumberRen);
				table.addColumn(col);
				col = new TableColumnExt(4);
				col.setTitle("lun");
				table.addColumn(col);
				col = new TableColumnExt(5);
				col.setTitle("mar");
				table.addColumn(col);
				col = new TableColumnExt(6);
				col.setTitle("mié");
				table.addColumn(col);
				col = new TableColumnExt(7);
				col.setTitle("jue");
				table.addColumn(col);
				col = new TableColumnExt(8);
				col.setTitle("vie");
				table.addColumn(col);
				col = new TableColumnExt(9);
				col.setTitle("sáb");
				table.addColumn(col);
			}

			@Override
			public void restore(JXTreeTable table)
			{
				// Undoes init: installs an empty model, removes the Boolean renderer and rebuilds
				// the columns from that model.
				table.setTreeTableModel(new DefaultTreeTableModel());
				table.setDefaultRenderer(Boolean.class, null);
				table.createDefaultColumnsFromModel();
			}
		};
	}

	@Override
	public boolean hasUpdater()
	{
		return true;
	}

	@Override
	public DeferredWizardResult getUpdater()
	{
		return new Updater();
	}
}
