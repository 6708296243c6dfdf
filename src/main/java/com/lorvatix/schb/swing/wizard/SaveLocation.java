/*
 * Wizard page that asks for a project name and a parent folder and checks that the resulting
 * folder can be created. On start, the parent folder comes from a stored property. After that it
 * comes from the browse dialog or from typing in the location field. The current choice is written
 * back to the same property when the dialog is approved or the user moves on. validateContents
 * joins parent and name into the target path and returns the first problem as a localized message,
 * or null when the page is complete.
 */
package com.lorvatix.schb.swing.wizard;

import com.lorvatix.schb.Main;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

public class SaveLocation extends WizardPage {
	public static final String SAVE_PATH = "savePath";
	/**
	 * Folder the project folder goes into; null until one is stored, browsed or typed.
	 */
	private File parent;
	/**
	 * Parent plus name, as computed by the last validateContents call.
	 */
	private File path;
	private ResourceMap bundle;
	private JButton btnBrowse;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JTextField txtName;
	private JTextField txtPath;

	/** Creates new form SaveLocation */
	public SaveLocation() {
		initComponents();
		
		// Pre-fills the location with the folder stored on an earlier run, when there is one.
		String p = Main.storage.getProperty(SAVE_PATH);
		if (p != null) {
			parent = new File(p);
			txtPath.setText(p);
		}
		
		// Messages for validation errors; the labels above use their own ResourceMap lookup inside
		// initComponents.
		bundle = Main.getApplication().getContext().getResourceMap(getClass());
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {

		jLabel1 = new JLabel();
		txtPath = new JTextField();
		btnBrowse = new JButton();
		jLabel2 = new JLabel();
		txtName = new JTextField();

		ResourceMap resourceMap = Application.getInstance(Main.class).getContext().getResourceMap(SaveLocation.class);
		jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N

		// WizardPage records the values of named components in the wizard settings under these
		// names.
		txtPath.setName("location"); // NOI18N

		btnBrowse.setText(resourceMap.getString("btnBrowse.text")); // NOI18N
		btnBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnBrowseActionPerformed(evt);
			}
		});

		jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N

		txtName.setText(resourceMap.getString("name.text")); // NOI18N
		txtName.setName("name"); // NOI18N

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(jLabel1)
				.addComponent(jLabel2))
			.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addComponent(txtPath, GroupLayout.DEFAULT_SIZE, 213, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(btnBrowse))
			.addComponent(txtName, GroupLayout.DEFAULT_SIZE, 308, Short.MAX_VALUE))
			.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(jLabel2)
				.addComponent(txtName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
			.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
			.addComponent(jLabel1)
			.addComponent(txtPath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			.addComponent(btnBrowse))
			.addContainerGap(238, Short.MAX_VALUE))
		);
	}

	private void btnBrowseActionPerformed(ActionEvent evt) {
		// The dialog opens in the folder above the current parent, or in the chooser's default
		// folder when parent is null.
		JFileChooser diag = new JFileChooser(parent != null ? parent.getParent() : null);
		diag.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int res = diag.showOpenDialog(this);

		// Cancel or error leaves parent, the field and the stored property unchanged.
		if (res != JFileChooser.APPROVE_OPTION)
			return;

		parent = diag.getSelectedFile();
		// Stored right away, so the choice is kept even if Next is never pressed.
		Main.storage.setProperty(SAVE_PATH, parent.getPath());
		txtPath.setText(parent.getPath());
	}

	public static String getDescription() {
		return Application.getInstance(Main.class).getContext().getResourceMap(SaveLocation.class).getString("Description");
	}
	
	@Override
	protected String validateContents(Component component, Object event) {
		// Track the parent folder typed into the location field
		if (component == txtPath) {
			// Only events from the location field replace parent; edits to the name field keep it
			// as it is.
			parent = new File(txtPath.getText());
		}

		if (txtName.getText().length() == 0) {
			return bundle.getString("Error.InvalidName");
		}

		// With parent null, File treats the name as a path of its own, relative to the working
		// folder. Example: parent /work/projects and name demo give /work/projects/demo.
		path = new File(parent, txtName.getText());
		// An existing empty folder is accepted; a folder with at least one entry is rejected.
		if (path.isDirectory() && path.list().length != 0) {
			return bundle.getString("Error.FolderNotEmpty");
		}

		// The nearest existing ancestor must be writable
		try {
			// Walks up from the target's parent to the nearest folder that exists, and that folder
			// alone decides. Example: for /work/new/demo with only /work present, /work/new is
			// skipped and /work must be writable. If no ancestor exists, the loop ends without an
			// error.
			for (File f = path.getParentFile(); f != null; f = f.getParentFile()) {
				if (f.exists()) {
					if (f.canWrite())
						break;
					else
						return bundle.getString("Error.CreateFolder");
				}
			}
		} catch (SecurityException e) {
			// A SecurityException from exists or canWrite ends the check, with its message passed
			// into the localized text.
			return bundle.getString("Error.AccessDenied", e.getLocalizedMessage());
		}

		// Null tells WizardPage that the page is complete.
		return null;
	}
	
	@Override
	public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
		// Covers folders that were typed, which otherwise are never stored; parent may name a
		// folder that does not exist yet.
		if (parent != null)
			Main.storage.setProperty(SAVE_PATH, parent.getPath());
		return super.allowNext(stepName, settings, wizard);
	}
}
