/*
 * Base for the file-based wizard configuration. setup stores three things in the wizard settings:
 * the column template, a bundle for its labels, and a SubjectAnalizer as validator. getImporter
 * returns an Importer, which later reads the column mappings back under these same names.
 * Subclasses supply the pages and the description.
 */
package com.lorvatix.schb.unam;

import com.lorvatix.csv.ColumnMapping;
import com.lorvatix.schb.plugin.Configuration;

import java.util.Map;
import java.util.ResourceBundle;

import org.netbeans.spi.wizard.DeferredWizardResult;

public abstract class AbstractConfiguration implements Configuration
{
	/**
	 * The names here are the keys that Importer.init and SubjectAnalizer look up in the settings
	 * map, so renaming one breaks those lookups; saturday and classroom are the two that Importer
	 * accepts as absent.
	 */
	static final ColumnMapping.Column[] COLUMNS = new ColumnMapping.Column[]
	{
		new ColumnMapping.Column("subjectID"),
		new ColumnMapping.Column("subject"),
		new ColumnMapping.Column("group"),
		new ColumnMapping.Column("start"),
		new ColumnMapping.Column("end"),
		new ColumnMapping.Column("professor", ColumnMapping.LAST, false),
		new ColumnMapping.Column("monday"),
		new ColumnMapping.Column("tuesday"),
		new ColumnMapping.Column("wednesday"),
		new ColumnMapping.Column("thursday"),
		new ColumnMapping.Column("friday"),
		new ColumnMapping.Column("saturday", 11, true),
		new ColumnMapping.Column("classroom", 0, true)
	};
	
	public DeferredWizardResult getImporter()
	{
		return new Importer();
	}
	
	@Override
	public boolean isFileBased()
	{
		return true;
	}
	
	@Override
	public void setup(Map<? super Object, ? super Object> settings)
	{
		settings.put(ColumnMapping.COLUMNS_TEMPLATE, COLUMNS);
		settings.put(ColumnMapping.COLUMN_BUNDLE, ResourceBundle.getBundle("com/lorvatix/schb/unam/resources/ColumnMapping"));
		settings.put(ColumnMapping.COLUMNS_VALIDATOR, new SubjectAnalizer());
	}
	
	@Override
	public DeferredWizardResult getUpdater()
	{
		// Builds a fresh Descriptor only to get a new Updater from it.
		return new Descriptor().getUpdater();
	}
}
