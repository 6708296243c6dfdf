/*
 * Drives a two-stage wizard. The first page picks a configuration, and the next stage is a
 * sub-wizard built from that configuration's page classes followed by a save-location page.
 * getWizardForStep reads the chosen configuration from the settings map that the first page fills,
 * then builds the sub-wizard once per configuration and reuses it from a cache. As observer of the
 * wizard it creates, the controller passes the same settings map to the configuration's setup
 * whenever the steps change. The sub-wizard's finish returns the configuration's importer as the
 * deferred result.
 */
package com.lorvatix.schb.swing.wizard;

import com.lorvatix.schb.Main;
import com.lorvatix.schb.plugin.Configuration;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import org.netbeans.spi.wizard.DeferredWizardResult;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardBranchController;
import org.netbeans.spi.wizard.WizardController;
import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardObserver;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelProvider;

/** Branches the wizard according to the selected configuration. Caches one wizard
 * per configuration so that it is only created once.
 */
public class ProjectBranchController extends WizardBranchController implements WizardObserver {
	/**
	 * Keyed through Configuration's equals and hashCode, and entries are never removed, so
	 * choosing the same configuration again returns the same sub-wizard with its pages.
	 */
	private HashMap<Configuration, Wizard> cache = new HashMap<Configuration, Wizard>();
	/**
	 * Settings map of the running wizard, kept from the first call to getWizardForStep and shared
	 * with stepsChanged and subclasses.
	 */
	protected Map settings;
	
	public ProjectBranchController() {
		this("NewProjectWizard.title");
	}
	
	protected ProjectBranchController(String title) {
		super(new InitialPanelProvider(title));
		// This is the inherited no-argument createWizard, not the Configuration overload below;
		// registering as observer is what makes stepsChanged run.
		Wizard w = createWizard();
		w.addWizardObserver(this);
	}
	
	protected Wizard getWizardForStep(String step, Map map) {
		// Only the first map is kept; later calls keep using it even if another map is passed.
		if (settings == null)
			settings = map;
		
		Configuration conf = (Configuration)settings.get(SelectPlugin.CONFIGURATION);
		
		// No choice stored yet, so no branch follows the first page.
		if (conf == null)
			return null;
		
		Wizard w = cache.get(conf);
		if (w == null) {
			w = createWizard(conf);
			cache.put(conf, w);
		}
		
		return w;
	}

	protected Wizard createWizard(Configuration conf) {
		Class[] pages = conf.getPages();
	
		// Copy pages to new array and append the save location page
		Class[] content = new Class[pages.length + 1];
		System.arraycopy(pages, 0, content, 0, pages.length);
		// Example: a configuration with 2 pages gives a 3-element array with SaveLocation at index
		// 2.
		content[content.length - 1] = SaveLocation.class;
		
		return WizardPage.createWizard(content, new ResultProducer(conf.getImporter()));
	}

	public void stepsChanged(Wizard wizard) {
		Configuration conf = (Configuration)this.settings.get(SelectPlugin.CONFIGURATION);
		// The chosen configuration prepares itself from the shared settings on every steps change.
		conf.setup(settings);
	}

	public void navigabilityChanged(Wizard wizard) {	
	}

	public void selectionChanged(Wizard wizard) {
	}
	
	protected class ResultProducer implements WizardPage.WizardResultProducer {
		private DeferredWizardResult res;
		
		
		public ResultProducer(DeferredWizardResult res) {
			this.res = res;
		}

		public Object finish(Map wizardData) throws WizardException {
			// The wizard data is not read; the deferred result given at construction is returned
			// as is.
			return res;
		}

		public boolean cancel(Map settings) {
			// Cancelling is always allowed.
			return true;
		}
	}
	
	private static class InitialPanelProvider extends WizardPanelProvider {
		private SelectPlugin page = new SelectPlugin();
		
		public InitialPanelProvider(String title) {
			super(
					Main.getApplication().getContext().getResourceMap().getString(title),
					SelectPlugin.class.getName(), SelectPlugin.getDescription());
		}

		protected JComponent createPanel(WizardController controller, String id, Map settings) {
			// Only the SelectPlugin id is known; the same page instance is returned on every call
			// and any other id throws.
			if (id.equals(SelectPlugin.class.getName()))
				return page;
			else
				throw new RuntimeException("Wrong id " + id + ", expected " + SelectPlugin.class.getName());
		}
	}
}
