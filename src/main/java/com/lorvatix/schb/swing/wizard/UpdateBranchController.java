/*
 * Update variant of the project branch controller. It uses the update title, builds each
 * sub-wizard from the configuration's pages alone with its updater as result, and flags the
 * settings as an update.
 */
package com.lorvatix.schb.swing.wizard;

import com.lorvatix.schb.plugin.Configuration;

import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;

/** Branches for updating a project */
public class UpdateBranchController extends ProjectBranchController {
	public UpdateBranchController() {
		super("UpdateProjectWizard.title");
	}
	
	@Override
	protected Wizard createWizard(Configuration conf) {
		// No SaveLocation page is appended for updates.
		return WizardPage.createWizard(conf.getPages(), new ResultProducer(conf.getUpdater()));
	}
	
	@Override
	public void stepsChanged(Wizard wizard) {
		super.stepsChanged(wizard);
		// Put after setup runs, so setup sees the flag only from the second steps change on.
		this.settings.put("Updating", true);
	}
}
