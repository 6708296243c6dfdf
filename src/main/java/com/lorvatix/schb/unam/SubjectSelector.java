/*
 * Collects a web address, an optional query parameter name and a list of subject ids, then
 * downloads the resulting pages and parses their HTML tables. renderingPage loads saved or default
 * URL settings once and, in update mode, fills the subject list from the database;
 * validateContents rebuilds the preview URL and checks the ids after every edit. allowNext
 * switches to the progress card and returns a ConnectionNavResult, whose start method either
 * fetches one page per subject or the bare URL once, then merges the parsed tables into one model
 * stored in the wizard settings. The fields url and useCleanURLs are shared between the page and
 * that result, and settings are written back only after a successful run.
 */
package com.lorvatix.schb.unam;

import com.lorvatix.csv.ReadConfig;
import com.lorvatix.schb.Main;
import com.lorvatix.schb.Util;
import com.lorvatix.schb.jp.Subject;
import com.lorvatix.schb.swing.HtmlTableParser;
import com.lorvatix.schb.swing.wizard.SelectPlugin;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.persistence.EntityManager;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.observablecollections.ObservableList;
import org.jdesktop.observablecollections.ObservableListListener;
import org.jdesktop.swingx.JXCollapsiblePane;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.JXTextField;
import org.jdesktop.swingx.renderer.ComponentProvider;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.LabelProvider;
import org.jdesktop.swingx.renderer.StringValue;
import org.netbeans.spi.wizard.ResultProgressHandle;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

public class SubjectSelector extends WizardPage {

  /**
   * Filled from the wizard's WebConfiguration in renderingPage; being static, they are shared by
   * every instance and read by btnDefaultsActionPerformed and save.
   */
  private static String defaultQuery;
  private static String defaultUrl;
  private static boolean defaultUseCleanUrls;
  private static final String PREFIX = "http://";
  /**
   * Last URL built: validateContents sets it for the preview, then oneByOne and fully overwrite it
   * before each request, and openConnection reads it.
   */
  private URL url;
  /**
   * Property-name prefix, "UNAM." plus the configuration key; renderingPage and save append
   * ".url", ".query" and ".useCleanURLs" to it.
   */
  private String key;
  /**
   * Cleared after the first renderingPage, so coming back to this page keeps the user's edits
   * instead of reloading the stored values.
   */
  private boolean first = true;
  /**
   * Copied from the checkbox in validateContents; allowNext, start, oneByOne and save read this
   * copy, not the checkbox itself.
   */
  private boolean useCleanURLs = false;
  private ResourceBundle bundle;
  /**
   * Charset used only when the server's content type names none.
   */
  private String encoding;

  public SubjectSelector() {
    initComponents();
    txtURL.setBackground(txtQuery.getBackground());
    bundle = ResourceBundle.getBundle("com/lorvatix/schb/unam/resources/SubjectSelector");
    // Every edit of the URL text goes to userInputReceived, so the preview label and the page's
    // error message refresh as the user types.
    txtURL.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        userInputReceived(txtURL, e);
      }

      public void removeUpdate(DocumentEvent e) {
        userInputReceived(txtURL, e);
      }

      public void changedUpdate(DocumentEvent e) {
        userInputReceived(txtURL, e);
      }
    });
    // Background the field shows while it is empty and displaying its prompt.
    txtURL.setPromptBackround(new Color(255, 204, 204));
    
    ComponentProvider provider;
    // Number cells are drawn as right-aligned text from the value's toString.
    provider = new LabelProvider(new StringValue() {

      public String getString(Object value) {
        return value.toString();
      }
    }, SwingConstants.RIGHT);
    table.setDefaultRenderer(Number.class, new DefaultTableRenderer(provider));
    
    ((ObservableList)subjects).addObservableListListener(new ObservableListListener() {

      public void listElementsAdded(ObservableList list, int index, int length) {
        userInputReceived(table, null);
      }

      public void listElementsRemoved(ObservableList list, int index, List oldElements) {
        userInputReceived(table, null);
      }

      public void listElementReplaced(ObservableList list, int index, Object oldElement) {
        userInputReceived(table, null);
      }

      public void listElementPropertyChanged(ObservableList list, int index) {
        userInputReceived(table, null);
      }
    });
    // Committing a cell edit revalidates; a cancelled edit leaves the value unchanged, so it needs
    // no handling.
    table.getDefaultEditor(Number.class).addCellEditorListener(new CellEditorListener() {

      public void editingStopped(ChangeEvent e) {
        userInputReceived(table, e);
      }

      public void editingCanceled(ChangeEvent e) {
      }
    });
  }

  /**
   * Shows this page alone in a test wizard, created on the event dispatch thread.
   */
  public static void main(String args[]) {
    Class[] c = {SubjectSelector.class};
    EventQueue.invokeLater(new Runnable() {

      public void run() {
        WizardPage.createWizard("Test Wizard", c).show();
      }
    });
  }

  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    bindingGroup = new org.jdesktop.beansbinding.BindingGroup();

    // Observable so both the table binding and the list listener registered in the constructor see
    // every change.
    subjects = ObservableCollections.observableList(new ArrayList<Subject>());

    jPanel1 = new JPanel();
    jXCollapsiblePane1 = new JXCollapsiblePane();
    jLabel1 = new JLabel();
    jLabel2 = new JLabel();
    txtURL = new JXTextField();
    txtQuery = new JTextField();
    lblPreview = new JLabel();
    btnDefaults = new JButton();
    chkUseClean = new JCheckBox();
    btnAdvanced = new JToggleButton();
    btnAdd = new JButton();
    btnDel = new JButton();
    jScrollPane1 = new JScrollPane();
    table = new JXTable();
    jPanel2 = new JPanel();
    pbarOverall = new JProgressBar();
    pbarPartial = new JProgressBar();
    jLabel4 = new JLabel();
    lblSubject = new JLabel();

    // Two cards follow, "config" added first and "progress" last; renderingPage and allowNext
    // switch with first and last, so this add order matters.
    setLayout(new CardLayout());

    ResourceBundle bundle = ResourceBundle.getBundle("com/lorvatix/schb/unam/resources/SubjectSelector"); // NOI18N
    jXCollapsiblePane1.setBorder(BorderFactory.createTitledBorder(bundle.getString("Advanced.title"))); // NOI18N

    // The collapsible pane is collapsed exactly when the advanced toggle is not selected;
    // READ_WRITE keeps the two in step from either side.
    org.jdesktop.beansbinding.Binding binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, btnAdvanced, org.jdesktop.beansbinding.ELProperty.create("${!selected}"), jXCollapsiblePane1, org.jdesktop.beansbinding.BeanProperty.create("collapsed"));
    bindingGroup.addBinding(binding);

    jLabel1.setLabelFor(txtURL);
    jLabel1.setText(bundle.getString("SubjectSelector.jLabel1.text")); // NOI18N

    jLabel2.setLabelFor(txtQuery);
    jLabel2.setText(bundle.getString("SubjectSelector.jLabel2.text")); // NOI18N

    txtURL.setName("URL"); // NOI18N

    txtQuery.setName("query"); // NOI18N

    // validateContents replaces this text with the URL it builds.
    lblPreview.setText("http://sample.com");

    btnDefaults.setText(bundle.getString("SubjectSelector.btnDefaults.text")); // NOI18N
    btnDefaults.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnDefaultsActionPerformed(evt);
      }
    });

    chkUseClean.setText(bundle.getString("SubjectSelector.UseCleanURLs.text")); // NOI18N
    chkUseClean.setName("UseCleanURLs"); // NOI18N

    GroupLayout jXCollapsiblePane1Layout = new GroupLayout(jXCollapsiblePane1.getContentPane());
    jXCollapsiblePane1.getContentPane().setLayout(jXCollapsiblePane1Layout);
    jXCollapsiblePane1Layout.setHorizontalGroup(
      jXCollapsiblePane1Layout.createParallelGroup(Alignment.LEADING)
        .addGroup(jXCollapsiblePane1Layout.createSequentialGroup()
          .addContainerGap()
          .addGroup(jXCollapsiblePane1Layout.createParallelGroup(Alignment.LEADING)
            .addComponent(lblPreview, GroupLayout.DEFAULT_SIZE, 451, Short.MAX_VALUE)
            .addGroup(jXCollapsiblePane1Layout.createSequentialGroup()
              .addGroup(jXCollapsiblePane1Layout.createParallelGroup(Alignment.TRAILING)
                .addComponent(jLabel2)
                .addComponent(jLabel1))
              .addPreferredGap(ComponentPlacement.RELATED)
              .addGroup(jXCollapsiblePane1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jXCollapsiblePane1Layout.createSequentialGroup()
                  .addComponent(txtQuery, GroupLayout.PREFERRED_SIZE, 104, GroupLayout.PREFERRED_SIZE)
                  .addPreferredGap(ComponentPlacement.RELATED)
                  .addComponent(chkUseClean)
                  .addPreferredGap(ComponentPlacement.RELATED, 34, Short.MAX_VALUE)
                  .addComponent(btnDefaults))
                .addComponent(txtURL, GroupLayout.DEFAULT_SIZE, 364, Short.MAX_VALUE))
              .addContainerGap())))
    );
    jXCollapsiblePane1Layout.setVerticalGroup(
      jXCollapsiblePane1Layout.createParallelGroup(Alignment.LEADING)
        .addGroup(jXCollapsiblePane1Layout.createSequentialGroup()
          .addContainerGap()
          .addGroup(jXCollapsiblePane1Layout.createParallelGroup(Alignment.BASELINE)
            .addComponent(jLabel1)
            .addComponent(txtURL, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
          .addPreferredGap(ComponentPlacement.RELATED)
          .addGroup(jXCollapsiblePane1Layout.createParallelGroup(Alignment.BASELINE)
            .addComponent(txtQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(jLabel2)
            .addComponent(btnDefaults)
            .addComponent(chkUseClean))
          .addPreferredGap(ComponentPlacement.UNRELATED)
          .addComponent(lblPreview)
          .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );

    btnAdvanced.setText(bundle.getString("SubjectSelector.btnAdvanced.text")); // NOI18N

    btnAdd.setFont(btnAdd.getFont().deriveFont(btnAdd.getFont().getStyle() | Font.BOLD, 14));
    btnAdd.setText(bundle.getString("SubjectSelector.btnAdd.text")); // NOI18N
    btnAdd.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnAddActionPerformed(evt);
      }
    });

    btnDel.setFont(btnDel.getFont().deriveFont(btnDel.getFont().getStyle() | Font.BOLD, 14));
    btnDel.setText(bundle.getString("SubjectSelector.btnDel.text")); // NOI18N
    btnDel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnDelActionPerformed(evt);
      }
    });

    table.setColumnSelectionAllowed(true);
    // Each row edits the id and semester of one Subject; READ_WRITE writes cell edits back into
    // the list elements.
    org.jdesktop.swingbinding.JTableBinding jTableBinding = org.jdesktop.swingbinding.SwingBindings.createJTableBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, subjects, table);
    org.jdesktop.swingbinding.JTableBinding.ColumnBinding columnBinding = jTableBinding.addColumnBinding(org.jdesktop.beansbinding.ELProperty.create("${id}"));
    columnBinding.setColumnName("Id");
    columnBinding.setColumnClass(Integer.class);
    columnBinding = jTableBinding.addColumnBinding(org.jdesktop.beansbinding.ELProperty.create("${semester}"));
    columnBinding.setColumnName("Semester");
    columnBinding.setColumnClass(Integer.class);
    bindingGroup.addBinding(jTableBinding);
    jTableBinding.bind();
    jScrollPane1.setViewportView(table);

    table.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // Headers are taken from the bundle after binding, replacing the "Id" and "Semester" names set
    // above.
    table.getColumnModel().getColumn(0).setHeaderValue(bundle.getString("Column.ID")); // NOI18N
    table.getColumnModel().getColumn(1).setHeaderValue(bundle.getString("Column.Semester")); // NOI18N

    GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    jPanel1Layout.setHorizontalGroup(
      jPanel1Layout.createParallelGroup(Alignment.LEADING)
        .addGroup(jPanel1Layout.createSequentialGroup()
          .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addComponent(btnAdvanced)
            .addGroup(jPanel1Layout.createSequentialGroup()
              .addContainerGap()
              .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 292, GroupLayout.PREFERRED_SIZE)
              .addPreferredGap(ComponentPlacement.RELATED)
              .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING, false)
                .addComponent(btnDel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnAdd, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
          .addContainerGap(117, Short.MAX_VALUE))
        .addComponent(jXCollapsiblePane1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
    );
    jPanel1Layout.setVerticalGroup(
      jPanel1Layout.createParallelGroup(Alignment.LEADING)
        .addGroup(jPanel1Layout.createSequentialGroup()
          .addComponent(jXCollapsiblePane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addGap(12, 12, 12)
          .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
              .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 133, Short.MAX_VALUE)
              .addPreferredGap(ComponentPlacement.UNRELATED)
              .addComponent(btnAdvanced))
            .addGroup(jPanel1Layout.createSequentialGroup()
              .addComponent(btnAdd)
              .addPreferredGap(ComponentPlacement.RELATED)
              .addComponent(btnDel)
              .addContainerGap()))
          )
    );

    add(jPanel1, "config");

    jPanel2.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 15));
    jPanel2.setLayout(new GridBagLayout());

    pbarOverall.setStringPainted(true);
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    jPanel2.add(pbarOverall, gridBagConstraints);

    // Stays indeterminate until a download learns a positive content length.
    pbarPartial.setIndeterminate(true);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    jPanel2.add(pbarPartial, gridBagConstraints);

    jLabel4.setLabelFor(pbarOverall);
    jLabel4.setText(bundle.getString("SubjectSelector.jLabel4.text")); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.LINE_START;
    gridBagConstraints.insets = new Insets(0, 0, 5, 0);
    jPanel2.add(jLabel4, gridBagConstraints);

    lblSubject.setLabelFor(pbarPartial);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = GridBagConstraints.LINE_START;
    gridBagConstraints.insets = new Insets(5, 0, 5, 0);
    jPanel2.add(lblSubject, gridBagConstraints);

    add(jPanel2, "progress");

    // Activates the advanced-toggle binding held in the group; the table binding was already bound
    // above.
    bindingGroup.bind();
  }// </editor-fold>//GEN-END:initComponents

private void btnAddActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddActionPerformed
  // New rows start with id 0, which validateContents rejects in per-subject mode until the user
  // types a real id.
  subjects.add(new Subject(0));
}//GEN-LAST:event_btnAddActionPerformed

private void btnDelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDelActionPerformed
  // Nothing to do when no row is selected.
  if(table.getSelectedRowCount() == 0) return;
  int[] rows = table.getSelectedRows();
  List<Subject> toRemove = new LinkedList<Subject>();
  // View rows are mapped to model indices because the table may be sorted; Subject objects are
  // gathered first and removed together so removal cannot shift indices still to be read.
  for(int i = 0; i < rows.length; i++) toRemove.add(subjects.get(table.convertRowIndexToModel(rows[i])));
  subjects.removeAll(toRemove);
}//GEN-LAST:event_btnDelActionPerformed

private void btnDefaultsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDefaultsActionPerformed
  // Restores the configuration defaults; the URL change revalidates through the document listener.
  txtURL.setText(defaultUrl);
  txtQuery.setText(defaultQuery);
  chkUseClean.setSelected(defaultUseCleanUrls);
}//GEN-LAST:event_btnDefaultsActionPerformed

  public static String getDescription() {
    return ResourceBundle.getBundle("com/lorvatix/schb/unam/resources/SubjectSelector").getString("Description");
  }

  @Override
  protected void renderingPage() {
    // support browsing backwards on next step
    ((CardLayout)getLayout()).first(this);
    if(!first) return; // support browsing backwards from next page
    // retrieve defaults path
    WebConfiguration conf = (WebConfiguration)getWizardData(SelectPlugin.CONFIGURATION);
    defaultUrl = conf.getDefaultURL();
    defaultQuery = conf.getDefaultQuery();
    defaultUseCleanUrls = conf.getDefaultUseCleanURLs();
    encoding = conf.getDefaultEncoding();
    key = "UNAM." + conf.getKey();
    // see if user has already customized it
    txtURL.setText(Util.getPluginProperties().getProperty(key + ".url", defaultUrl));
    txtQuery.setText(Util.getPluginProperties().getProperty(key + ".query", defaultQuery));
    useCleanURLs = Boolean.parseBoolean(Util.getPluginProperties().getProperty(key + ".useCleanURLs", String.valueOf(defaultUseCleanUrls)));
    chkUseClean.setSelected(useCleanURLs);
    first = false;
    // expand advancced option if current settings aren't defaults
    if(!txtURL.getText().equals(defaultUrl) || !txtQuery.getText().equals(defaultQuery)) btnAdvanced.setSelected(true);
    // check for updates
    if(!Boolean.TRUE.equals(getWizardData("Updating"))) return;
    // fill list for updating
    try {  // -- Entity Manager start point -- \\
      // Reached only when the wizard data "Updating" is TRUE; existing subjects come from the
      // named query Subject.findAll and the entity manager is closed afterwards.
      EntityManager em = Util.getProjectFactory().getProject().getEntityManager();
      subjects.addAll(em.createNamedQuery("Subject.findAll").getResultList());
      em.close();
    } catch (Exception ex) {
      // The list stays empty, so the user is told why.
      Logger.getLogger(SubjectSelector.class.getName()).log(Level.SEVERE, null, ex);
      Main.showErrorMessage(ex);
    }
  }

  @Override
  protected String validateContents(Component component, Object event) {
    // Stays empty when clean URLs are off and the query field is empty, which selects whole-page
    // mode needing no subject ids.
    String query = "";
    try {
      useCleanURLs = chkUseClean.isSelected();
      if(useCleanURLs) query = "1765";
      else if(txtQuery.getText().length() > 0) query = "?" + txtQuery.getText() + "=1765";
      String text = txtURL.getText();
      String prefix;
      // add http:// only if there are no other scheme
      // don't use http:// prefix if starts with "http" to support 
      // other protocols or user info in URL
      if(text.startsWith("http")) prefix = "";
      else prefix = PREFIX;
      // Malformed input throws here and is reported by the catch below with the exception's
      // message.
      url = new URL(prefix + text + query);
      lblPreview.setText(url.toString());
      // Checked after the URL is built, so an empty field still refreshes the preview before
      // reporting the missing URL, unless construction throws first.
      if(txtURL.getText().length() == 0) return bundle.getString("SubjectSelector.noURL");
    } catch (MalformedURLException ex) {
      return String.format(bundle.getString("SubjectSelector.UrlError"), ex.getLocalizedMessage());
    }
    // passing this point means query isn't required to download a web page
    if(query.isEmpty()) return null;
    // Per-subject mode needs at least one subject.
    if(subjects.isEmpty()) return bundle.getString("SubjectSelector.missingIDs");
    // A null or zero id, such as a row just added with btnAdd, fails the page.
    for(Subject s: this.subjects)
      // every subject needs a non-zero id
      if(s.getId() == null || s.getId() == 0) return bundle.getString("SubjectSelector.IDerror");
    // Null tells the wizard the page is valid.
    return null;
  }

  @Override
  public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
    // Per-subject mode shows the overall bar with one step per subject; whole-page mode hides the
    // bar and its label.
    if(subjects.size() > 0 && (!txtQuery.getText().isEmpty() || useCleanURLs)) {
      pbarOverall.setMaximum(subjects.size());
      pbarOverall.setVisible(true);
      jLabel4.setVisible(true);
    } else {
      pbarOverall.setVisible(false);
      jLabel4.setVisible(false);
    }
    // alternate progress hadler
    ((CardLayout)getLayout()).last(this);
    // use this page class to identify return page
    settings.put(this.getClass().getName(), Boolean.TRUE);
    // The wizard calls start on the returned result, which performs the downloads and decides
    // whether navigation succeeds.
    return new ConnectionNavResult(subjects.size());
  }

  @Override
  public WizardPanelNavResult allowBack(String stepName, Map settings, Wizard wizard) {
    // reset return page form previous advancing step
    settings.remove(this.getClass().getName());
    // Going back is always allowed once the return-page marker is cleared.
    return WizardPanelNavResult.PROCEED;
  }

  private void save() {
    // Only values that differ from the defaults are stored; a value equal to its default removes
    // the property so later default changes apply.
    String s = key + ".url";
    if(!txtURL.getText().equals(defaultUrl)) Util.getPluginProperties().setProperty(s, txtURL.getText());
    else Util.getPluginProperties().remove(s);

    s = key + ".query";
    if(!txtQuery.getText().equals(defaultQuery)) Util.getPluginProperties().setProperty(s, txtQuery.getText());
    else Util.getPluginProperties().remove(s);

    s = key + ".useCleanURLs";
    // Uses the copy taken in validateContents, not the checkbox state.
    if(useCleanURLs != defaultUseCleanUrls) Util.getPluginProperties().setProperty(s, String.valueOf(useCleanURLs));
    else Util.getPluginProperties().remove(s);
  }

  /**
   * Runs the download step after allowNext, reporting through the ResultProgressHandle and the two
   * progress bars while filling the wizard settings.
   */
  private class ConnectionNavResult extends WizardPanelNavResult {

    /**
     * Extra attempts after the first, so download tries up to six times.
     */
    private static final int MAX_RETRIES = 5;
    private HttpURLConnection conn;
    private int count;
    /**
     * Completed subjects, shown by pbarOverall; written by the download code and read by updater
     * on the event thread.
     */
    private int overall = 0;
    /**
     * Percent of the current page read so far, shown by pbarPartial.
     */
    private int partial = 0;
    private Runnable updater;
    private ResultProgressHandle handle;
    private HtmlTableParser parser;
    /**
     * True when the server sent a positive content length, so pbarPartial can show a percentage
     * instead of spinning.
     */
    private boolean canProgress = false;
    /**
     * Reused for every attempt and subject; cleared at the start of each download try.
     */
    private final StringBuilder buffer = new StringBuilder(4 * 1024);
    private String id;
    /**
     * Last failure seen by download; oneByOne and fully rethrow it after their loop.
     */
    private Exception ex;

    public ConnectionNavResult(int count) {
      super();
      this.count = count;
      parser = new HtmlTableParser();
      // Copies the shared counters into the bars; always queued on the event thread by
      // updateProgress.
      updater = new Runnable() {

        public void run() {
          pbarOverall.setValue(overall);
          pbarPartial.setValue(partial);
          pbarPartial.setIndeterminate(!canProgress);
          pbarPartial.setStringPainted(canProgress);
        }
      };
    }

    @Override
    public void start(Map settings, ResultProgressHandle progress) {
      handle = progress;
      progress.setProgress(-1, -1);
      List<DefaultTableModel> list = null;
      try {
        // Same mode test as validateContents: subjects present and either a query name or clean
        // URLs.
        if(count > 0 && (!txtQuery.getText().isEmpty() || useCleanURLs)) {
          list = new ArrayList<DefaultTableModel>();
          oneByOne(list);
        } else {
          fully();
          list = parser.getTables();
        }
      } catch (Exception ex) {
        // Marks the step failed, which stops the handle so the check below returns before building
        // a model.
        progress.failed(ex.getMessage(), true);
      }
      if(!progress.isRunning()) return;
      // build list
      DefaultTableModel model = new DefaultTableModel() {

        @Override
        public Class<?> getColumnClass(int columnIndex) {
          return String.class;
        }
      };
      try {
        // we assume that all tables are usable to be set in this step
        String[] colNames = new String[list.get(0).getColumnCount()];
        for(int i = 0; i < colNames.length; i++) colNames[i] = list.get(0).getColumnName(i);
        model.setColumnIdentifiers(colNames);
        progress.setProgress(0, list.size());
        // Progress advances after each table, e.g. three tables report 1/3, 2/3 and 3/3.
        for(int i = 0; i < list.size(); progress.setProgress(++i, list.size())) {
          DefaultTableModel tmp = list.get(i);
          model.getDataVector().addAll(tmp.getDataVector());
        }
        settings.put(ReadConfig.PREVIEW, model);
        settings.put("data", list);
        // Row count of the merged model, e.g. tables of 3 and 4 rows give 7.
        settings.put("size", Integer.valueOf(model.getRowCount()));
        // update exclusive data
        final String subjectsKey = "subjects";
        if(!subjects.isEmpty()) {
          // Subjects keyed by the string form of their id, e.g. id 42 under "42".
          Map<String, Subject> map = new HashMap<String, Subject>(subjects.size());
          for(Subject s: subjects) {
            map.put(s.getId().toString(), s);
          }
          settings.put(subjectsKey, map);
        } else settings.remove(subjectsKey);
        progress.finished(null);
        // everything finished without a hitch, save preferences
        save();
      } catch (Exception e) {
        progress.failed(e.getMessage(), true);
      }
    }
    // Helper methods

    private void updateProgress() {
      // progress bars are updated on the EDT
      EventQueue.invokeLater(updater);
    }

    /**
     * Each call replaces conn with a new GET connection to the current url.
     */
    private void openConnection() throws IOException {
      conn = (HttpURLConnection)url.openConnection();
      conn.setRequestMethod("GET");
      conn.setRequestProperty("USER-AGENT", Util.getUserAgentString());
    }

    private void oneByOne(List<DefaultTableModel> list) throws IOException, Exception {
      String text = txtURL.getText();
      // Same prefix rule as validateContents.
      if(!text.startsWith("http")) text = PREFIX + text;
      for(Subject s: subjects) {
        // Shows which subject id is being fetched.
        lblSubject.setText(s.getId().toString());
        String query;
        if(useCleanURLs) query = s.getId().toString();
        else query = "?" + txtQuery.getText() + '=' + s.getId().toString();
        // Clean URLs append the id directly; otherwise it becomes the query parameter's value,
        // e.g. "?id=42".
        url = new URL(text + query);
        id = s.getId().toString();
        // This connection only supplies the content length for the bar; download then opens a
        // fresh connection of its own.
        openConnection();
        conn.connect();
        int length = conn.getContentLength();
        if(length > 0) canProgress = true;
        else canProgress = false;
        updateProgress();
        boolean res = download();
        String doc = buffer.toString();
        // The parser's first table is kept for this subject; when it has none, the body text is
        // logged with tags stripped and the step is failed.
        if(parser.size() > 0) list.add(parser.getTable(0));
        else {
          int idxBody = doc.indexOf("<body");
          // Text after the opening body tag's ">", or the whole document when "<body" is absent or
          // at position 0.
          String detail = idxBody > 0 ? doc.substring(doc.indexOf(">", idxBody) + 1) : doc;
          Logger.getLogger(SubjectSelector.class.getName()).log(Level.WARNING, "Error reading subject {0}: {1}", new Object[]{id, detail.replaceAll("\\<.*?\\>", "").trim()});
          handle.failed("Error reading " + id + '\n' + detail, true);
        }
        // Stops at the first failed subject. overall is not incremented for it.
        if(!handle.isRunning() || !res) break;
        // Counted only when the subject succeeded and the handle is still running.
        overall++;
        updateProgress();
      }
      // Rethrows the last download failure so start reports it.
      if(ex != null) throw ex;
    }

    private void fully() throws Exception {
      String text = txtURL.getText();
      String prefix;
      if(text.startsWith("http")) prefix = "";
      else prefix = PREFIX;
      // Whole-page mode fetches the bare URL once with no query.
      url = new URL(prefix + text);
      download();
      // Closes the connection that download opened last.
      conn.disconnect();
      if(ex != null) throw ex;
    }

    /**
     * Do the actual downloading and parsing 
     * @return True indicates success, false failure 
     * @throws IOException In case messing with connections goes wrong
     */
    private boolean download() throws IOException {
      // Retries 0 to 5 give six attempts; only an IOException leads to another try, while a parse
      // error returns false at once.
      for(int retry = 0; retry <= MAX_RETRIES; retry++) {
        if(retry > 0) Logger.getLogger(SubjectSelector.class.getName()).log(Level.INFO, "Retry {0} of {1}", new Object[]{retry, MAX_RETRIES});
        // Each attempt starts with no failure and an empty buffer, so text from a failed try is
        // not mixed in.
        ex = null;
        buffer.delete(0, buffer.length());
        InputStreamReader in = null;
        try {
          openConnection();
          conn.connect();
          int length = conn.getContentLength();
          // Partial progress resets only when a length is known; otherwise the bar spins.
          if(length > 0) {
            canProgress = true;
            partial = 0;
          } else canProgress = false;
          updateProgress();
          // The charset comes from the content type ("text/html; charset=ISO-8859-1"), not from the
          // content encoding, which names a compression such as gzip.
          String charset = conn.getContentType();
          // Finds "charset=" in the content type, case-insensitively.
          int at = charset == null ? -1 : charset.toLowerCase().indexOf("charset=");
          // Takes the text up to the next ";" without quotes, e.g. "text/html; charset=\"UTF-8\""
          // gives UTF-8.
          charset = at < 0 ? null : charset.substring(at + 8).split(";")[0].replace("\"", "").trim();
          // Use provided enconding only if connection fails to provide one
          if(charset == null) charset = encoding;
          InputStream stream = conn.getInputStream();
          // A compressed body is inflated before it is decoded.
          if("gzip".equalsIgnoreCase(conn.getContentEncoding())) stream = new GZIPInputStream(stream);
          in = new InputStreamReader(stream, charset);
          char[] tmp = new char[1024];
          int read;
          int progress = 0;
          while((read = in.read(tmp)) != -1) {
            buffer.append(tmp, 0, read);
            progress += read;
            // Percent of the content length, e.g. 512 of 2048 gives 25.
            partial = Math.round((progress * 100f) / length);
            updateProgress();
          }
          try {
            // Parsing happens once the whole page is in the buffer; success ends the retry loop.
            parser.parse(buffer.toString());
            return true;
          } catch (Exception e) {
            Logger.getLogger(SubjectSelector.class.getName()).log(Level.SEVERE, null, e);
            ex = e;
            return false;
          }
        } catch (IOException e) {
          Logger.getLogger(SubjectSelector.class.getName()).log(Level.SEVERE, null, e);
          // The failure is remembered and the loop tries again until the attempts run out.
          ex = e;
        } finally {
          // Closing the reader on every path, including a return from inside the try.
          if(in != null) in.close();
        }
      }
      // Every attempt failed with an IOException; ex holds the last one.
      return false;
    }
  }
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JButton btnAdd;
  private JToggleButton btnAdvanced;
  private JButton btnDefaults;
  private JButton btnDel;
  private JCheckBox chkUseClean;
  private JLabel jLabel1;
  private JLabel jLabel2;
  private JLabel jLabel4;
  private JPanel jPanel1;
  private JPanel jPanel2;
  private JScrollPane jScrollPane1;
  private JXCollapsiblePane jXCollapsiblePane1;
  private JLabel lblPreview;
  private JLabel lblSubject;
  private JProgressBar pbarOverall;
  private JProgressBar pbarPartial;
  /**
   * Holds the observable list created in initComponents, which the constructor's cast to
   * ObservableList depends on.
   */
  private List<Subject> subjects;
  private JXTable table;
  private JTextField txtQuery;
  private JXTextField txtURL;
  private org.jdesktop.beansbinding.BindingGroup bindingGroup;
  // End of variables declaration//GEN-END:variables
}
