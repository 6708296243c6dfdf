/*
 * Builds a wizard page where the user picks a CSV file and sets how it will be read: field and
 * record delimiters, comment and text-qualifier characters, escape mode, charset and four flags.
 * initComponents creates the widgets and ties each setting to a property of one CSVConfig object
 * through a single BindingGroup, so edits in the form are written straight into that object, and
 * some enabled states follow their checkboxes. Browsing stores the chosen file in the config,
 * enables Preview and asks the page to revalidate. Validation fails until a file is set and
 * otherwise refreshes the preview table. Moving forward publishes the config and the preview model
 * in the wizard data map.
 */
package com.lorvatix.csv;

import static org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.Converter;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.swingbinding.JComboBoxBinding;
import org.jdesktop.swingbinding.SwingBindings;
import org.jdesktop.swingx.JXTable;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

public class ReadConfig extends WizardPage {

    private static final long serialVersionUID = 2005093381L;
    /**
     * Wizard data map key under which allowNext stores the CSVConfig for later pages.
     */
    public static final String CONFIGURATION = "csv_config";
    /**
     * System property name holding the last browsed directory. The constructor reads it and the
     * browse handler writes it, so later instances of the page start in the same folder.
     */
    public static final String KEY_LAST_VISITED = "CSV.Import.Last.Visited";
    /**
     * Wizard data map key under which allowNext stores the preview table's model.
     */
    public static final String PREVIEW = "preview";
    /**
     * Static, so it is shared by every instance in the JVM. It stays null until a directory is
     * known; JFileChooser given null opens at the user's default directory.
     */
    public static File lastVisited;
    /**
     * Resource key for the page description returned by getDescription.
     */
    protected static final String DESCRIPTION = "Description";
    /**
     * Resource key for the message validateContents returns while no file is chosen.
     */
    protected static final String PROBLEM = "Problem";
    /**
     * Assigned in the constructor only after initComponents returns, so initComponents uses its
     * own local map instead of this field.
     */
    private ResourceMap resourceMap;
    private JButton btnBrowse;
    private JButton btnPreview;
    /**
     * One converter shared by the four single-character text fields: delimiter, record delimiter,
     * comment and text qualifier.
     */
    private CharConverter charConverter;
    /**
     * Observable list of every charset the JVM reports. It supplies the charset combo's items
     * through a JComboBoxBinding.
     */
    private List<Charset> charsets;
    private JCheckBox chkComment;
    private JCheckBox chkTextQualifier;
    private JComboBox cmbCharset;
    private JComboBox cmbEscapeMode;
    /**
     * The settings object that all the bindings edit. getConfiguration and allowNext hand out this
     * same instance, so later readers see the user's latest edits.
     */
    private CSVConfig config;
    private JCheckBox jCheckBox1;
    private JCheckBox jCheckBox2;
    private JCheckBox jCheckBox3;
    private JCheckBox jCheckBox4;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel9;
    private JScrollPane jScrollPane1;
    private JXTable table;
    private JFormattedTextField txtComment;
    private JFormattedTextField txtDelimiter;
    private JTextField txtFile;
    private JFormattedTextField txtRecordDelimiter;
    private JFormattedTextField txtTextQualifier;
    private BindingGroup bindingGroup;

    /**
     * Builds the form first, then loads resources. lastVisited is overwritten only when the system
     * property is set; otherwise the static value left by an earlier instance is kept.
     */
    public ReadConfig() {
        super(false);
        initComponents();
        this.resourceMap = Application.getInstance().getContext().getResourceMap(ReadConfig.class);
        String path = System.getProperty(KEY_LAST_VISITED);
        if (path != null) {
            lastVisited = new File(path);
        }
    }

    /**
     * config, charConverter and charsets must exist before the bindings that use them are created.
     * No binding takes effect until bind() runs at the end. The config is each binding's source,
     * so on bind() the form is filled from the config's current values.
     */
    private void initComponents() {
        this.bindingGroup = new BindingGroup();
        this.config = new CSVConfig();
        this.charConverter = new CharConverter();
        // The values come from a sorted map, so the combo lists charsets in order of canonical
        // name.
        this.charsets = ObservableCollections.observableList(
                new ArrayList<Charset>(Charset.availableCharsets().values()));
        this.jLabel2 = new JLabel();
        this.jLabel3 = new JLabel();
        this.jLabel4 = new JLabel();
        this.jLabel6 = new JLabel();
        this.jLabel9 = new JLabel();
        this.jCheckBox1 = new JCheckBox();
        this.jCheckBox2 = new JCheckBox();
        this.jCheckBox3 = new JCheckBox();
        this.jCheckBox4 = new JCheckBox();
        this.chkComment = new JCheckBox();
        this.chkTextQualifier = new JCheckBox();
        this.txtDelimiter = new JFormattedTextField();
        this.txtRecordDelimiter = new JFormattedTextField();
        this.txtComment = new JFormattedTextField();
        this.cmbEscapeMode = new JComboBox<>();
        this.txtTextQualifier = new JFormattedTextField();
        this.btnPreview = new JButton();
        this.jLabel5 = new JLabel();
        this.txtFile = new JTextField();
        this.btnBrowse = new JButton();
        this.cmbCharset = new JComboBox<>();
        this.jLabel7 = new JLabel();
        this.jScrollPane1 = new JScrollPane();
        this.table = new JXTable();

        this.jLabel2.setLabelFor(this.txtDelimiter);
        // This local variable shadows the field, which is still null at this point.
        ResourceMap resourceMap = Application.getInstance().getContext().
                getResourceMap(ReadConfig.class);
        this.jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N

        this.jLabel3.setLabelFor(this.cmbEscapeMode);
        this.jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N

        this.jLabel4.setLabelFor(this.txtRecordDelimiter);
        this.jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N

        this.jLabel6.setLabelFor(this.txtComment);
        this.jLabel6.setText(resourceMap.getString("jLabel6.text")); // NOI18N

        // The checkbox is the source here, so ticking or clearing "use comments" enables or
        // disables the comment label.
        Binding binding = Bindings.createAutoBinding(READ_WRITE,
                this.chkComment, ELProperty.create("${selected}"),
                this.jLabel6, BeanProperty.create("enabled"));
        this.bindingGroup.addBinding(binding);

        this.jLabel9.setLabelFor(this.txtTextQualifier);
        this.jLabel9.setText(resourceMap.getString("jLabel9.text")); // NOI18N

        binding = Bindings.createAutoBinding(READ_WRITE,
                this.chkTextQualifier, ELProperty.create("${selected}"),
                this.jLabel9, BeanProperty.create("enabled"));
        this.bindingGroup.addBinding(binding);

        this.jCheckBox1.setText(resourceMap.getString("jCheckBox1.text")); // NOI18N

        // The four flag checkboxes are bound to the config's captureRawRecord, safetySwitch,
        // skipEmptyRecords and trimWhitespace properties. A click writes the property back
        // immediately.
        binding = Bindings.createAutoBinding(READ_WRITE,
                this.config, ELProperty.create("${captureRawRecord}"),
                this.jCheckBox1, BeanProperty.create("selected"));
        this.bindingGroup.addBinding(binding);

        this.jCheckBox2.setText(resourceMap.getString("jCheckBox2.text")); // NOI18N

        binding = Bindings.createAutoBinding(READ_WRITE,
                this.config, ELProperty.create("${safetySwitch}"),
                this.jCheckBox2, BeanProperty.create("selected"));
        this.bindingGroup.addBinding(binding);

        this.jCheckBox3.setText(resourceMap.getString("jCheckBox3.text")); // NOI18N

        binding = Bindings.createAutoBinding(READ_WRITE,
                this.config, ELProperty.create("${skipEmptyRecords}"),
                this.jCheckBox3, BeanProperty.create("selected"));
        this.bindingGroup.addBinding(binding);

        this.jCheckBox4.setText(resourceMap.getString("jCheckBox4.text")); // NOI18N

        binding = Bindings.createAutoBinding(READ_WRITE,
                this.config, ELProperty.create("${trimWhitespace}"),
                this.jCheckBox4, BeanProperty.create("selected"));
        this.bindingGroup.addBinding(binding);

        this.chkComment.setText(resourceMap.getString("chkComment.text")); // NOI18N

        // chkComment is both the target of config.useComments and the source for the comment label
        // and field's enabled state, so the config value also controls whether the comment
        // character can be edited.
        binding = Bindings.createAutoBinding(READ_WRITE,
                this.config, ELProperty.create("${useComments}"),
                this.chkComment, BeanProperty.create("selected"));
        this.bindingGroup.addBinding(binding);

        this.chkTextQualifier.setText(resourceMap.getString("chkTextQualifier.text")); // NOI18N

        binding = Bindings.createAutoBinding(READ_WRITE,
                this.config, ELProperty.create("${useTextQualifier}"),
                this.chkTextQualifier, BeanProperty.create("selected"));
        this.bindingGroup.addBinding(binding);

        // The delimiter property is a character, but the field holds text; charConverter
        // translates between them in both directions.
        binding = Bindings.createAutoBinding(READ_WRITE,
                this.config, ELProperty.create("${delimiter}"),
                this.txtDelimiter, BeanProperty.create("text"));
        binding.setConverter(this.charConverter);
        this.bindingGroup.addBinding(binding);

        binding = Bindings.createAutoBinding(READ_WRITE,
                this.config, ELProperty.create("${recordDelimiter}"),
                this.txtRecordDelimiter, BeanProperty.create("text"));
        binding.setConverter(this.charConverter);
        this.bindingGroup.addBinding(binding);

        binding = Bindings.createAutoBinding(READ_WRITE,
                this.chkComment, ELProperty.create("${selected}"),
                this.txtComment, BeanProperty.create("enabled"));
        this.bindingGroup.addBinding(binding);

        binding = Bindings.createAutoBinding(READ_WRITE,
                this.config, ELProperty.create("${comment}"),
                this.txtComment, BeanProperty.create("text"));
        binding.setConverter(this.charConverter);
        this.bindingGroup.addBinding(binding);

        // The item's index is config's zero-based escapeMode: 0 doubled, 1 backslash.
        this.cmbEscapeMode.setModel(new DefaultComboBoxModel<String>(new String[]{
                resourceMap.getString("EscapeMode.doubled"),
                resourceMap.getString("EscapeMode.backslash")}));

        binding = Bindings.createAutoBinding(READ_WRITE,
                this.config, ELProperty.create("${escapeMode}"),
                this.cmbEscapeMode, BeanProperty.create("selectedItem"));
        // Maps the config's integer escapeMode to a combo item and back. For example, mode 1
        // becomes the second item (backslash), and choosing that item writes 1. An item not in the
        // model would map to -1.
        binding.setConverter(new Converter<Integer, Object>() {

            public Object convertForward(Integer mode) {
                return cmbEscapeMode.getItemAt(mode);
            }

            public Integer convertReverse(Object item) {
                return ((DefaultComboBoxModel) cmbEscapeMode.getModel()).getIndexOf(item);
            }
        });
        this.bindingGroup.addBinding(binding);

        binding = Bindings.createAutoBinding(READ_WRITE,
                this.chkTextQualifier, ELProperty.create("${selected}"),
                this.txtTextQualifier, BeanProperty.create("enabled"));
        this.bindingGroup.addBinding(binding);

        binding = Bindings.createAutoBinding(READ_WRITE,
                this.config, ELProperty.create("${textQualifier}"),
                this.txtTextQualifier, BeanProperty.create("text"));
        binding.setConverter(this.charConverter);
        this.bindingGroup.addBinding(binding);

        this.btnPreview.setText(resourceMap.getString("btnPreview.text")); // NOI18N
        // Preview stays disabled until a file has been chosen; the browse handler is the only code
        // here that enables it.
        this.btnPreview.setEnabled(false);
        this.btnPreview.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnPreviewActionPerformed(evt);
            }
        });

        this.jLabel5.setLabelFor(this.txtFile);
        this.jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N

        // Read-only, so the path shown can change only through the browse handler, which keeps it
        // in step with config.getFile().
        this.txtFile.setEditable(false);

        this.btnBrowse.setText(resourceMap.getString("btnBrowse.text")); // NOI18N
        this.btnBrowse.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnBrowseActionPerformed(evt);
            }
        });

        // The combo's items come from the charsets list, and the next binding keeps the selected
        // item equal to config.charset.
        JComboBoxBinding jComboBoxBinding = SwingBindings.createJComboBoxBinding(
                READ_WRITE, this.charsets, this.cmbCharset);
        this.bindingGroup.addBinding(jComboBoxBinding);

        binding = Bindings.createAutoBinding(READ_WRITE,
                this.config, ELProperty.create("${charset}"),
                this.cmbCharset, BeanProperty.create("selectedItem"));
        this.bindingGroup.addBinding(binding);

        this.jLabel7.setLabelFor(this.cmbCharset);
        this.jLabel7.setText(resourceMap.getString("jLabel7.text")); // NOI18N

        // Lets the user show or hide columns and scroll sideways, because a preview can have more
        // columns than fit in the page.
        this.table.setColumnControlVisible(true);
        this.table.setHorizontalScrollEnabled(true);
        this.jScrollPane1.setViewportView(this.table);

        // Rows from top to bottom: file chooser, delimiter, record delimiter, escape mode,
        // charset, two rows of flags, comment and text-qualifier groups side by side, the Preview
        // button, then the table. The table's scroll pane takes any extra width and height.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING).add(layout.
                createSequentialGroup().addContainerGap().add(layout.createParallelGroup(
                GroupLayout.LEADING).add(this.jScrollPane1, GroupLayout.DEFAULT_SIZE, 517, Short.MAX_VALUE).add(
                layout.createSequentialGroup().add(this.jLabel5).addPreferredGap(
                LayoutStyle.RELATED).add(this.txtFile, GroupLayout.DEFAULT_SIZE, 385, Short.MAX_VALUE).addPreferredGap(
                LayoutStyle.RELATED).add(this.btnBrowse)).add(layout.createSequentialGroup().add(
                layout.createParallelGroup(GroupLayout.LEADING).add(this.jLabel2).add(this.jLabel4).add(this.jLabel3).add(
                this.jLabel7)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(
                GroupLayout.LEADING).add(this.txtDelimiter, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE).add(this.txtRecordDelimiter, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE).add(
                this.cmbCharset, GroupLayout.PREFERRED_SIZE, 215, GroupLayout.PREFERRED_SIZE).add(this.cmbEscapeMode, GroupLayout.PREFERRED_SIZE, 177, GroupLayout.PREFERRED_SIZE))).add(GroupLayout.TRAILING,
                this.btnPreview).add(layout.createSequentialGroup().add(layout.createParallelGroup(
                GroupLayout.LEADING).add(this.jCheckBox3).add(this.jCheckBox4)).addPreferredGap(
                LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.LEADING).add(
                this.jCheckBox2).add(this.jCheckBox1))).add(layout.createSequentialGroup().add(layout.createParallelGroup(
                GroupLayout.LEADING).add(this.chkComment).add(layout.createSequentialGroup().add(21,
                21, 21).add(this.jLabel6).addPreferredGap(LayoutStyle.RELATED).add(
                this.txtComment, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE))).add(18,
                18, 18).add(layout.createParallelGroup(GroupLayout.LEADING).add(this.chkTextQualifier).add(
                layout.createSequentialGroup().add(21, 21, 21).add(this.jLabel9).addPreferredGap(
                LayoutStyle.RELATED).add(this.txtTextQualifier, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE))))).addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().
                addContainerGap().add(layout.createParallelGroup(GroupLayout.BASELINE).add(this.jLabel5).add(
                this.btnBrowse).add(this.txtFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(
                layout.createParallelGroup(GroupLayout.BASELINE).add(this.jLabel2).add(this.txtDelimiter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).add(10, 10, 10).add(
                layout.createParallelGroup(GroupLayout.BASELINE).add(this.txtRecordDelimiter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(
                this.jLabel4)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(
                GroupLayout.BASELINE).add(this.cmbEscapeMode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(this.jLabel3)).addPreferredGap(
                LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(this.cmbCharset, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(
                this.jLabel7)).add(1, 1, 1).add(layout.createParallelGroup(GroupLayout.BASELINE).add(this.jCheckBox3).add(
                this.jCheckBox1)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(
                GroupLayout.BASELINE).add(this.jCheckBox4).add(this.jCheckBox2)).addPreferredGap(
                LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().add(
                this.chkComment).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(
                GroupLayout.BASELINE).add(this.jLabel6).add(this.txtComment, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))).add(
                layout.createSequentialGroup().add(this.chkTextQualifier).addPreferredGap(
                LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(this.jLabel9).add(this.txtTextQualifier, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))).addPreferredGap(LayoutStyle.RELATED).add(this.btnPreview).addPreferredGap(
                LayoutStyle.RELATED).add(this.jScrollPane1, GroupLayout.DEFAULT_SIZE, 123, Short.MAX_VALUE).addContainerGap()));

        // Activates every binding added above at once, copying the config's values into the
        // widgets.
        this.bindingGroup.bind();
    }

    /**
     * Cancelling the dialog changes nothing. On approval, the chooser's current directory is saved
     * both in the static field and in the system property, the file goes into the config and its
     * absolute path is shown. userInputReceived then makes the page revalidate, which with a file
     * set also runs the preview.
     */
    private void btnBrowseActionPerformed(ActionEvent evt) {
        JFileChooser diag = new JFileChooser(lastVisited);
        if (diag.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        lastVisited = diag.getCurrentDirectory();
        System.setProperty(KEY_LAST_VISITED, lastVisited.toString());
        config.setFile(diag.getSelectedFile());
        this.txtFile.setText(config.getFile().getAbsolutePath());
        this.btnPreview.setEnabled(true);
        userInputReceived(null, null);
    }

    /**
     * The config fills the table's model using its current settings, and packAll then sizes each
     * column to its content. The cast expects the table to keep a DefaultTableModel.
     */
    private void btnPreviewActionPerformed(ActionEvent evt) {
        config.doPreview((DefaultTableModel) table.getModel());
        table.packAll();
    }

    public CSVConfig getConfiguration() {
        return this.config;
    }

    /**
     * Returning null marks the page valid. Because a valid page rebuilds the preview here, each
     * validation rereads the file with the current settings. Without a file, the Problem message
     * is returned.
     */
    @Override
    protected String validateContents(Component component, Object event) {
        if (config.getFile() != null) {
            btnPreviewActionPerformed(null);
            return null;
        }
        return resourceMap.getString(PROBLEM);
    }

    /**
     * Always lets the wizard proceed. It first places the config and the preview model in the
     * wizard data map under CONFIGURATION and PREVIEW for the following steps.
     */
    @Override
    public WizardPanelNavResult allowNext(String stepName, Map settings,
            Wizard wizard) {
        getWizardDataMap().put(CONFIGURATION, this.config);
        getWizardDataMap().put(PREVIEW, this.table.getModel());
        return WizardPanelNavResult.PROCEED;
    }

    /**
     * Static, so the wizard can get the page's description from the resource bundle without
     * creating the page.
     */
    public static String getDescription() {
        return Application.getInstance().getContext().
                getResourceMap(ReadConfig.class).
                getString(DESCRIPTION);
    }

    /**
     * Runs a wizard containing only this page. Creating and showing it inside invokeLater keeps
     * all Swing work on the event dispatch thread.
     */
    public static void main(String[] args) {
        final Class[] pages = {ReadConfig.class};

        EventQueue.invokeLater(new Runnable() {

            public void run() {
                createWizard("Test Wizard", pages).show();
            }
        });
    }
}
