/*
 * Wizard page with a combo box of the configurations collected from every strategy plugin; it
 * records the chosen one in the wizard settings. The combo box is bound to an observable list that
 * starts empty and is filled by a background worker, so entries appear while plugins are still
 * loading. Until an item is selected, validateContents reports a problem, which keeps the wizard
 * from moving on. allowNext then stores the selection under CONFIGURATION, the key
 * ProjectBranchController reads to build the next branch.
 */
package com.lorvatix.schb.swing.wizard;

import com.lorvatix.schb.Main;
import com.lorvatix.schb.plugin.Configuration;
import com.lorvatix.schb.plugin.Strategy;

import java.awt.Component;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.swingbinding.JComboBoxBinding;
import org.jdesktop.swingbinding.SwingBindings;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;
import org.xel.plugin.Plugin;

public class SelectPlugin extends WizardPage {
	/**
	 * Settings key for the chosen Configuration; also used as the combo box's component name.
	 */
	public static final String CONFIGURATION = "configuration";
	private JComboBox cmbPlugins;
	/**
	 * Bound to the combo box; the loader only ever adds to it on the event thread.
	 */
	private List<Configuration> configurations;
	private JLabel jLabel1;
	private ConfigurationRenderer renderer;
	private BindingGroup bindingGroup;

	/** Creates new form SelectPlugin */
	public SelectPlugin() {
		initComponents();
		// Loading starts after initComponents has bound the list, so configurations added later
		// show up in the combo box.
		lazyLoad();
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {

		bindingGroup = new BindingGroup();

		// An observable list lets the binding see additions made after bind().
		configurations = ObservableCollections.observableList(new ArrayList<Configuration>());
		renderer = new ConfigurationRenderer();
		jLabel1 = new JLabel();
		cmbPlugins = new JComboBox<Configuration>();

		ResourceMap resourceMap = Application.getInstance(Main.class).getContext().getResourceMap(SelectPlugin.class);
		renderer.setText(resourceMap.getString("renderer.text")); // NOI18N
		renderer.setName("renderer"); // NOI18N
		setName("Form"); // NOI18N

		jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
		jLabel1.setName("jLabel1"); // NOI18N

		// Named with the settings key, so WizardPage can record the selection under the same name.
		cmbPlugins.setName(CONFIGURATION); // NOI18N
		cmbPlugins.setRenderer(renderer);

		// The list supplies the combo box items, and later additions to the list appear as new
		// items.
		JComboBoxBinding jComboBoxBinding = SwingBindings.createJComboBoxBinding(AutoBinding.UpdateStrategy.READ_WRITE, configurations, cmbPlugins);
		bindingGroup.addBinding(jComboBoxBinding);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jLabel1)
			.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
			.addComponent(cmbPlugins, GroupLayout.PREFERRED_SIZE, 309, GroupLayout.PREFERRED_SIZE)
			.addContainerGap(185, Short.MAX_VALUE))
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGap(120, 120, 120)
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
			.addComponent(jLabel1)
			.addComponent(cmbPlugins, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
			.addContainerGap(156, Short.MAX_VALUE))
		);

		// Bound only after the list, renderer and combo box are all set up.
		bindingGroup.bind();

	}

	public static String getDescription() {
		return Application.getInstance(Main.class).getContext().getResourceMap(SelectPlugin.class).getString("Description");
	}

	private void lazyLoad() {
		// doInBackground runs off the event thread, so loading plugin classes does not freeze the
		// page.
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				Plugin pl;
				// Load all strategies
				for (Iterator<Plugin> itr = Main.getApplication().getStrategies(); itr.hasNext(); ) {
					pl = itr.next();
					// Each plugin class is created with its no-argument constructor and must be a
					// Strategy. A plugin that fails is logged and skipped, so later plugins are still
					// listed.
					try {
						Strategy s = (Strategy)pl.load().newInstance();
						// getConfigurations gives an array; the final list wraps it so the
						// Runnable below can read it.
						final List<Configuration> found = Arrays.asList(s.getConfigurations());
						// The list is bound to the combo box, so it is changed on the event thread;
						// invokeAndWait keeps this thread waiting until that is done.
						EventQueue.invokeAndWait(new Runnable() {
							public void run() {
								configurations.addAll(found);
							}
						});
					} catch (Exception e) {
						Logger.getLogger(SelectPlugin.class.getName()).log(Level.WARNING, "Cannot load plugin " + pl.getName(), e);
					}
				}

				// Checked first so the list is not walked when FINE is off; this runs after every
				// addition has completed, since each invokeAndWait has returned.
				if (Logger.getLogger(SelectPlugin.class.getName()).isLoggable(Level.FINE))
					for (Configuration c : configurations)
						Logger.getLogger(SelectPlugin.class.getName()).log(Level.FINE, "Loaded: {0}", c.getDescription());
				return null;
			}
		};

		// SwingWorker is a Runnable, so the executor calling run starts doInBackground;
		// worker.execute() is not used.
		Main.SharedExecutor.execute(worker);
	}

	@Override
	protected String validateContents(Component component, Object event) {
		// Null while plugins are still loading and also when no plugin supplied any configuration.
		if (cmbPlugins.getSelectedItem() == null)
			return "No types available!";

		return null;
	}

	@Override
	public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
		// Store the selected configuration in the wizard settings
		settings.put(CONFIGURATION, cmbPlugins.getSelectedItem());
		return super.allowNext(stepName, settings, wizard);
	}
}
