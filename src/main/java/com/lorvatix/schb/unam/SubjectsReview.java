/*
 * Wizard page that lists the subjects SubjectAnalizer found, so the user can check them before
 * import. The table is bound read-write to an observable list, and each time the page is shown,
 * renderingPage refills that list from the "subjects" wizard data. Id and name are read-only,
 * while semester edits are written into the Subject objects, which Importer later reads from the
 * same map.
 */
package com.lorvatix.schb.unam;

import com.lorvatix.schb.jp.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.swingbinding.JTableBinding;
import org.jdesktop.swingbinding.SwingBindings;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.renderer.ComponentProvider;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.LabelProvider;
import org.jdesktop.swingx.renderer.StringValue;
import org.netbeans.spi.wizard.WizardPage;

/**
 * Allows for individual review of the subjects added into the project.
 */
public class SubjectsReview extends WizardPage
{
	private JScrollPane jScrollPane1;
	private List<Subject> subjects;
	private JXTable table;
	private BindingGroup bindingGroup;

	public SubjectsReview()
	{
		initComponents();
		// Integer columns have no renderer of their own, so JTable falls back to this Number
		// renderer: right-aligned text taken from toString.
		final ComponentProvider provider =
				new LabelProvider(new StringValue() {
					@Override
					public String getString(Object value)
					{
						return value.toString();
					}
				}, SwingConstants.RIGHT);
		table.setDefaultRenderer(Number.class, new DefaultTableRenderer(provider));
	}

	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents()
	{
		bindingGroup = new BindingGroup();

		subjects = ObservableCollections.observableList(new ArrayList<Subject>());

		jScrollPane1 = new JScrollPane();
		table = new JXTable();

		// READ_WRITE lets the editable semester column write back into each bound Subject.
		JTableBinding jTableBinding =
				SwingBindings.createJTableBinding(
				AutoBinding.UpdateStrategy.READ_WRITE, subjects, table);
		JTableBinding.ColumnBinding columnBinding =
				jTableBinding.addColumnBinding(ELProperty.create("${id}"));
		columnBinding.setColumnName("Id");
		columnBinding.setColumnClass(Integer.class);
		columnBinding.setEditable(false);
		columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${name}"));
		columnBinding.setColumnName("Name");
		columnBinding.setColumnClass(String.class);
		columnBinding.setEditable(false);
		columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${semester}"));
		columnBinding.setColumnName("Semester");
		columnBinding.setColumnClass(Integer.class);
		bindingGroup.addBinding(jTableBinding);

		jTableBinding.bind();
		jScrollPane1.setViewportView(table);
		ResourceBundle bundle =
				ResourceBundle.getBundle("com/lorvatix/schb/unam/resources/SubjectsReview");
		// Headers are set after bind, once the bound model has given the table its three columns;
		// the bundle texts replace the column names set on the binding.
		table.getColumnModel().getColumn(0).setHeaderValue(bundle.getString("table.columnModel.title0"));
		table.getColumnModel().getColumn(1).setHeaderValue(bundle.getString("table.columnModel.title1"));
		table.getColumnModel().getColumn(2).setHeaderValue(bundle.getString("table.columnModel.title2"));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// The scroll pane fills the page, with a preferred size of 400 by 300 pixels.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).
				addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).
				addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE));

		bindingGroup.bind();
	}

	// </editor-fold>

	public static String getDescription()
	{
		// The wizard reads this static method from page classes that are given by class, as in
		// Descriptor's page list.
		return ResourceBundle.getBundle("com/lorvatix/schb/unam/resources/SubjectsReview").getString("Description");
	}

	@Override
	protected void renderingPage()
	{
		@SuppressWarnings("unchecked")
		final Map<String, Subject> source =
				(Map<String, Subject>) getWizardData("subjects");
		// Clearing first keeps entries from doubling when the page is shown again; the list then
		// holds the map's own Subject objects, so edits reach the map.
		subjects.clear();
		subjects.addAll(source.values());
		table.packAll();
	}
}
