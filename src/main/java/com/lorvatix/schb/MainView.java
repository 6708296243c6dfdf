/*
 * Builds and runs the main window of a schedule editor: a list of timetable files in the open
 * project, one CompoundView editor tab per opened timetable, and a tree table of subjects and
 * schedules whose schedules can be added to the timetable in the selected tab. Opening a project,
 * saving all and printing run as framework Tasks whose input blocker raises a busy glass pane,
 * while a TaskMonitor drives the status bar. Actions enable and disable through bound properties
 * named in their enabledProperty (projectOpen, currentDirty, printable, projectCanUpdate,
 * hasDirty, fileOpened). sync() recomputes these whenever the selected tab or its modified flag
 * changes. A project must be open before timetable, save, rename or delete actions run, and
 * close() must succeed before another project is opened.
 */
package com.lorvatix.schb;

import com.lorvatix.schb.jp.Schedule;
import com.lorvatix.schb.jp.Subject;
import com.lorvatix.schb.mvc.Project;
import com.lorvatix.schb.mvc.Timetable;
import com.lorvatix.schb.plugin.TableInitializer;
import com.lorvatix.schb.swing.AdvanceTimeSpanRenderer;
import com.lorvatix.schb.swing.ButtonTabComponent;
import com.lorvatix.schb.swing.CompoundView;
import com.lorvatix.schb.swing.SaveDialog;
import com.lorvatix.schb.swing.SchedulePrintable;
import com.lorvatix.schb.swing.ScheduleTreeTableModel;
import com.lorvatix.schb.swing.wizard.ProjectBranchController;
import com.lorvatix.schb.swing.wizard.UpdateBranchController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;
import javax.persistence.EntityManager;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoManager;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationAction;
import org.jdesktop.application.ApplicationActionMap;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskMonitor;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.netbeans.api.wizard.WizardDisplayer;
import org.netbeans.spi.wizard.Wizard;

/**
 * The application's main frame.
 */
public class MainView extends FrameView {

    public static final String PROP_PROJECTOPEN = "projectOpen";
    public static final String PROP_CURRENTDIRTY = "currentDirty";
    public static final String PROP_PRINTABLE = "printable";
    public static final String PROP_PROJECTCANUPDATE = "projectCanUpdate";
    /**
     * Null whenever no project is open; it is assigned only in OpenTask.succeeded() and cleared in
     * close().
     */
    private Project project;
    /**
     * Editor in the selected tab, or null when there are no tabs; isFileOpened() and every branch
     * of sync() depend on it.
     */
    private CompoundView currentView;
    private BusyIndicator busyIndicator = null;
    private UndoAction undo;
    private RedoAction redo;
    protected boolean projectOpen = false;
    private boolean projectCanUpdate = false;
    private boolean currentDirty = false;
    private boolean printable = false;
    /**
     * Taken from the current timetable in sync() and set to null when no tab is open; the undo and
     * redo actions call it directly, so they must stay disabled while it is null.
     */
    private UndoManager undoManager;
    /**
     * Count of modified timetables, kept up to date by +1/-1 steps as MODIFIED events arrive from
     * the current view, reset to 0 by sync() and recounted by SaveTask; hasDirty is simply this
     * value being nonzero.
     */
    private int dirty = 0;
    private TableInitializer ti;

    /**
     * Runs initComponents() first because every component used below is created there, then adds
     * the status bar machinery, the undo/redo actions and the Enter key binding on the table.
     */
    public MainView(SingleFrameApplication app) {
        super(app);

        initComponents();

        table.setHighlighters(HighlighterFactory.createAlternateStriping());
        // add change listeners for color change visibility of menu items
        mniToolsChangeColor.addPropertyChangeListener("enabled", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                mniToolsChangeColor.setVisible(mniToolsChangeColor.isEnabled());
            }
        });
        mniChangeColor.addPropertyChangeListener("enabled", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                mniChangeColor.setVisible(mniChangeColor.isEnabled());
            }
        });
        //Add busy indicator to glass pane BusyIndicator.java(class)
        busyIndicator = new BusyIndicator();
        // The glass pane holds the busy indicator that BusyIndicatorInputBlocker shows and hides
        // around tasks.
        getFrame().setGlassPane(busyIndicator);
        // status bar initialization - message timeout, idle icon and busy animation, etc
        ResourceMap resourceMap = getResourceMap();
        // One-shot timer that blanks the status text after the configured number of milliseconds;
        // every new "message" event restarts it, so the countdown runs from the latest message.
        int messageTimeout = resourceMap.getInteger("StatusBar.messageTimeout");
        messageTimer = new Timer(messageTimeout, new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                statusMessageLabel.setText("");
            }
        });
        messageTimer.setRepeats(false);
        int busyAnimationRate = resourceMap.getInteger("StatusBar.busyAnimationRate");
        // Loads one frame per array slot, from key "StatusBar.busyIcons[0]" up to
        // "StatusBar.busyIcons[14]" for the 15-element array.
        for (int i = 0; i < busyIcons.length; i++) {
            busyIcons[i] = resourceMap.getIcon("StatusBar.busyIcons[" + i + "]");
        }
        busyIconTimer = new Timer(busyAnimationRate, new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Steps through the frames cyclically: with 15 frames, index 14 wraps back to 0.
                busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
                statusAnimationLabel.setIcon(busyIcons[busyIconIndex]);
            }
        });
        idleIcon = resourceMap.getIcon("StatusBar.idleIcon");
        statusAnimationLabel.setIcon(idleIcon);
        progressBar.setVisible(false);

        // connecting action tasks to status bar via TaskMonitor
        TaskMonitor taskMonitor = new TaskMonitor(getApplication().getContext());
        // The monitor reports the foreground task: "started" starts the animation and shows an
        // indeterminate bar, "done" restores the idle icon and hides the bar, "message" shows text
        // until the timer fires, and "progress" switches the bar to a determinate value.
        taskMonitor.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                if ("started".equals(propertyName)) {
                    // A task starting while the animation already runs leaves the current frame
                    // alone instead of restarting from frame 0.
                    if (!busyIconTimer.isRunning()) {
                        statusAnimationLabel.setIcon(busyIcons[0]);
                        busyIconIndex = 0;
                        busyIconTimer.start();
                    }
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(true);
                } else if ("done".equals(propertyName)) {
                    busyIconTimer.stop();
                    statusAnimationLabel.setIcon(idleIcon);
                    progressBar.setVisible(false);
                    progressBar.setValue(0);
                } else if ("message".equals(propertyName)) {
                    String text = (String) (evt.getNewValue());
                    statusMessageLabel.setText((text == null) ? "" : text);
                    messageTimer.restart();
                } else if ("progress".equals(propertyName)) {
                    // Unboxes the task's progress, which the framework keeps in the range 0 to
                    // 100, matching the bar's default range.
                    int value = (Integer) (evt.getNewValue());
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(value);
                }
            }
        });

        // intialize undo/redo actions
        undo = new UndoAction();
        redo = new RedoAction();
        btnUndo.setAction(undo);
        btnRedo.setAction(redo);
        // The action commands equal the CompoundView view names, so changeView() can pass the
        // toggle's command straight to the current view.
        btnDesign.setActionCommand(CompoundView.DESIGN);
        btnTable.setActionCommand(CompoundView.TABLE);
        // Tools stays disabled until sync() finds an open tab and hands its color actions to the
        // menu items.
        toolsMenu.setEnabled(false);

        // Enter pressed anywhere inside the table runs the "add" action, giving the keyboard the
        // same effect as a double click on a schedule row.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "add");
        table.getActionMap().put("add", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                addSelected();
            }
        });
    }

    @Action
    public void showAboutBox() {
        // Created once and kept in aboutBox, so later calls reuse the same dialog.
        if (aboutBox == null) {
            JFrame mainFrame = Main.getApplication().getMainFrame();
            aboutBox = new MainAboutBox(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        Main.getApplication().show(aboutBox);
    }

    @Action
    public void showTutorial() {
        // A new help window is built on each call and loads the address held by the "tutorial.url"
        // resource.
        HTMLView helpFrame = new HTMLView();
        helpFrame.load(getResourceMap().getString("tutorial.url"));
        helpFrame.setLocationRelativeTo(Main.getApplication().getMainFrame());
        Main.getApplication().show(helpFrame);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Collects the auto-bindings from the fileOpened property onto the enabled state of the
        // export menu and the two view toggles; they take effect only when bind() runs at the end
        // of this method.
        bindingGroup = new BindingGroup();

        menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu();
        mniNew = new JMenuItem();
        mniNewTimetable = new JMenuItem();
        mniOpen = new JMenuItem();
        jSeparator3 = new JPopupMenu.Separator();
        mniSave = new JMenuItem();
        mniSaveAll = new JMenuItem();
        mniClose = new JMenuItem();
        jSeparator4 = new JPopupMenu.Separator();
        mniUpdate = new JMenuItem();
        mnuExport = new JMenu();
        mniExpImage = new JMenuItem();
        jSeparator2 = new JPopupMenu.Separator();
        mniPrint = new JMenuItem();
        jSeparator1 = new JSeparator();
        JMenuItem exitMenuItem = new JMenuItem();
        toolsMenu = new JMenu();
        mniToolsChangeColor = new JMenuItem();
        mniToolsChangeDefColor = new JMenuItem();
        JMenu helpMenu = new JMenu();
        mnuShowTutorial = new JMenuItem();
        JMenuItem aboutMenuItem = new JMenuItem();
        statusPanel = new JPanel();
        JSeparator statusPanelSeparator = new JSeparator();
        statusMessageLabel = new JLabel();
        statusAnimationLabel = new JLabel();
        progressBar = new JProgressBar();
        renderer = new AdvanceTimeSpanRenderer();
        mainPanel = new JPanel();
        toolBar = new JToolBar();
        btnNewFile = new JButton();
        btnNewProject = new JButton();
        btnOpen = new JButton();
        btnSaveAll = new JButton();
        toolBarSeparator = new JToolBar.Separator();
        btnUndo = new JButton();
        btnRedo = new JButton();
        toolBarSeparator1 = new JToolBar.Separator();
        btnPrint = new JButton();
        toolBarSeparator2 = new JToolBar.Separator();
        jPanel2 = new JPanel();
        btnDesign = new JToggleButton();
        btnTable = new JToggleButton();
        jSplitPane1 = new JSplitPane();
        jSplitPane2 = new JSplitPane();
        jScrollPane3 = new JScrollPane();
        lstSchedules = new JList<>();
        tabs = new JTabbedPane();
        jPanel1 = new JPanel();
        jScrollPane2 = new JScrollPane();
        table = new JXTreeTable();
        // Observable list of subjects, filled when a project opens or its data is updated and
        // emptied by close().
        subjects = ObservableCollections.observableList(new ArrayList<Subject>());
        buttonGroup1 = new ButtonGroup();
        mnuFileList = new JPopupMenu();
        mnuRename = new JMenuItem();
        mnuDel = new JMenuItem();
        mnuPopup = new JPopupMenu();
        mniChangeColor = new JMenuItem();
        mniChangeDefaultColor = new JMenuItem();

        menuBar.setName("menuBar"); // NOI18N

        ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(com.lorvatix.schb.Main.class).getContext().getResourceMap(MainView.class);
        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        // Maps @Action method names of this class to actions, so each
        // setAction(actionMap.get(name)) below makes the item call that method and follow its
        // enabledProperty.
        ActionMap actionMap = org.jdesktop.application.Application.getInstance(com.lorvatix.schb.Main.class).getContext().getActionMap(MainView.class, this);
        mniNew.setAction(actionMap.get("newProject")); // NOI18N
        mniNew.setName("mniNew"); // NOI18N
        fileMenu.add(mniNew);

        mniNewTimetable.setAction(actionMap.get("newTimetable")); // NOI18N
        mniNewTimetable.setName("mniNewTimetable"); // NOI18N
        fileMenu.add(mniNewTimetable);

        mniOpen.setAction(actionMap.get("openProject")); // NOI18N
        mniOpen.setName("mniOpen"); // NOI18N
        fileMenu.add(mniOpen);

        jSeparator3.setName("jSeparator3"); // NOI18N
        fileMenu.add(jSeparator3);

        mniSave.setAction(actionMap.get("save")); // NOI18N
        mniSave.setName("mniSave"); // NOI18N
        fileMenu.add(mniSave);

        mniSaveAll.setAction(actionMap.get("saveAll")); // NOI18N
        mniSaveAll.setName("mniSaveAll"); // NOI18N
        fileMenu.add(mniSaveAll);

        mniClose.setAction(actionMap.get("close")); // NOI18N
        mniClose.setName("mniClose"); // NOI18N
        fileMenu.add(mniClose);

        jSeparator4.setName("jSeparator4"); // NOI18N
        fileMenu.add(jSeparator4);

        mniUpdate.setAction(actionMap.get("updateData")); // NOI18N
        mniUpdate.setName("mniUpdate"); // NOI18N
        fileMenu.add(mniUpdate);

        mnuExport.setText(resourceMap.getString("mnuExport.text")); // NOI18N
        mnuExport.setName("mnuExport"); // NOI18N

        // Keeps the export menu enabled exactly while fileOpened is true; sync() is the only place
        // that fires fileOpened.
        org.jdesktop.beansbinding.Binding binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this, org.jdesktop.beansbinding.ELProperty.create("${fileOpened}"), mnuExport, org.jdesktop.beansbinding.BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);

        mniExpImage.setAction(actionMap.get("exportAsImage")); // NOI18N
        mniExpImage.setName("mniExpImage"); // NOI18N
        mnuExport.add(mniExpImage);

        fileMenu.add(mnuExport);

        jSeparator2.setName("jSeparator2"); // NOI18N
        fileMenu.add(jSeparator2);

        mniPrint.setAction(actionMap.get("print")); // NOI18N
        mniPrint.setName("mniPrint"); // NOI18N
        fileMenu.add(mniPrint);

        jSeparator1.setName("jSeparator1"); // NOI18N
        fileMenu.add(jSeparator1);

        exitMenuItem.setAction(actionMap.get("quit")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        toolsMenu.setText(resourceMap.getString("toolsMenu.text")); // NOI18N
        toolsMenu.setName("toolsMenu"); // NOI18N

        // No action is set here; sync() installs the current view's setColor action, or removes it
        // when no tab is open.
        mniToolsChangeColor.setName("mniToolsChangeColor"); // NOI18N
        toolsMenu.add(mniToolsChangeColor);

        mniToolsChangeDefColor.setName("mniToolsChangeDefColor"); // NOI18N
        toolsMenu.add(mniToolsChangeDefColor);

        menuBar.add(toolsMenu);

        helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        mnuShowTutorial.setAction(actionMap.get("showTutorial")); // NOI18N
        mnuShowTutorial.setName("mnuShowTutorial"); // NOI18N
        helpMenu.add(mnuShowTutorial);

        aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        statusPanel.setName("statusPanel"); // NOI18N

        statusPanelSeparator.setName("statusPanelSeparator"); // NOI18N

        statusMessageLabel.setName("statusMessageLabel"); // NOI18N

        statusAnimationLabel.setHorizontalAlignment(SwingConstants.LEFT);
        statusAnimationLabel.setName("statusAnimationLabel"); // NOI18N

        progressBar.setName("progressBar"); // NOI18N

        GroupLayout statusPanelLayout = new GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        // Horizontally the separator spans the full width, and below it the message sits at the
        // left while a stretchable gap pushes the progress bar and animation icon to the right.
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(statusPanelSeparator, GroupLayout.DEFAULT_SIZE, 456, Short.MAX_VALUE)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(statusMessageLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 272, Short.MAX_VALUE)
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(statusAnimationLabel)
                .addContainerGap())
        );
        statusPanelLayout.setVerticalGroup(
            statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addComponent(statusPanelSeparator, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(statusPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(statusMessageLabel)
                    .addComponent(statusAnimationLabel)
                    .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(3, 3, 3))
        );

        renderer.setName("renderer"); // NOI18N
        // A single renderer instance is shared by every CompoundView created in open().
        renderer.setOpacity(1.0F);

        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setLayout(new BorderLayout());

        toolBar.setRollover(true);
        toolBar.setName("toolBar"); // NOI18N

        btnNewFile.setAction(actionMap.get("newTimetable")); // NOI18N
        btnNewFile.setFocusable(false);
        btnNewFile.setHideActionText(true);
        btnNewFile.setHorizontalTextPosition(SwingConstants.CENTER);
        btnNewFile.setName("btnNewFile"); // NOI18N
        btnNewFile.setVerticalTextPosition(SwingConstants.BOTTOM);
        toolBar.add(btnNewFile);

        btnNewProject.setAction(actionMap.get("newProject")); // NOI18N
        btnNewProject.setFocusable(false);
        btnNewProject.setHideActionText(true);
        btnNewProject.setHorizontalTextPosition(SwingConstants.CENTER);
        btnNewProject.setName("btnNewProject"); // NOI18N
        btnNewProject.setVerticalTextPosition(SwingConstants.BOTTOM);
        toolBar.add(btnNewProject);

        btnOpen.setAction(actionMap.get("openProject")); // NOI18N
        btnOpen.setFocusable(false);
        btnOpen.setHideActionText(true);
        btnOpen.setHorizontalTextPosition(SwingConstants.CENTER);
        btnOpen.setName("btnOpen"); // NOI18N
        btnOpen.setVerticalTextPosition(SwingConstants.BOTTOM);
        toolBar.add(btnOpen);

        btnSaveAll.setAction(actionMap.get("saveAll")); // NOI18N
        btnSaveAll.setFocusable(false);
        btnSaveAll.setHideActionText(true);
        btnSaveAll.setHorizontalTextPosition(SwingConstants.CENTER);
        btnSaveAll.setName("btnSaveAll"); // NOI18N
        btnSaveAll.setVerticalTextPosition(SwingConstants.BOTTOM);
        toolBar.add(btnSaveAll);

        toolBarSeparator.setName("toolBarSeparator"); // NOI18N
        toolBarSeparator.setSeparatorSize(new Dimension(5, 20));
        toolBar.add(toolBarSeparator);

        btnUndo.setFocusable(false);
        btnUndo.setHideActionText(true);
        btnUndo.setHorizontalTextPosition(SwingConstants.CENTER);
        btnUndo.setName("btnUndo"); // NOI18N
        btnUndo.setVerticalTextPosition(SwingConstants.BOTTOM);
        toolBar.add(btnUndo);

        btnRedo.setFocusable(false);
        btnRedo.setHideActionText(true);
        btnRedo.setHorizontalTextPosition(SwingConstants.CENTER);
        btnRedo.setName("btnRedo"); // NOI18N
        btnRedo.setVerticalTextPosition(SwingConstants.BOTTOM);
        toolBar.add(btnRedo);

        toolBarSeparator1.setName("toolBarSeparator1"); // NOI18N
        toolBarSeparator1.setSeparatorSize(new Dimension(5, 20));
        toolBar.add(toolBarSeparator1);

        btnPrint.setAction(actionMap.get("print")); // NOI18N
        btnPrint.setFocusable(false);
        btnPrint.setHideActionText(true);
        btnPrint.setHorizontalTextPosition(SwingConstants.CENTER);
        btnPrint.setName("btnPrint"); // NOI18N
        btnPrint.setVerticalTextPosition(SwingConstants.BOTTOM);
        toolBar.add(btnPrint);

        toolBarSeparator2.setName("toolBarSeparator2"); // NOI18N
        toolBarSeparator2.setSeparatorSize(new Dimension(5, 20));
        toolBar.add(toolBarSeparator2);

        jPanel2.setName("jPanel2"); // NOI18N
        jPanel2.setOpaque(false);
        // Zero gaps make the two view toggles sit flush together as a pair inside the toolbar.
        jPanel2.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        // The group keeps at most one of the two view toggles selected; sync() clears the
        // selection when no tab is open.
        buttonGroup1.add(btnDesign);
        btnDesign.setText(resourceMap.getString("btnDesign.text")); // NOI18N
        btnDesign.setFocusable(false);
        btnDesign.setHorizontalTextPosition(SwingConstants.CENTER);
        btnDesign.setName("btnDesign"); // NOI18N
        btnDesign.setVerticalTextPosition(SwingConstants.BOTTOM);
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this, org.jdesktop.beansbinding.ELProperty.create("${fileOpened}"), btnDesign, org.jdesktop.beansbinding.BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);
        btnDesign.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                changeView(evt);
            }
        });
        jPanel2.add(btnDesign);

        buttonGroup1.add(btnTable);
        btnTable.setText(resourceMap.getString("btnTable.text")); // NOI18N
        btnTable.setFocusable(false);
        btnTable.setHorizontalTextPosition(SwingConstants.CENTER);
        btnTable.setName("btnTable"); // NOI18N
        btnTable.setVerticalTextPosition(SwingConstants.BOTTOM);
        binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this, org.jdesktop.beansbinding.ELProperty.create("${fileOpened}"), btnTable, org.jdesktop.beansbinding.BeanProperty.create("enabled"));
        bindingGroup.addBinding(binding);
        btnTable.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                changeView(evt);
            }
        });
        jPanel2.add(btnTable);

        toolBar.add(jPanel2);

        mainPanel.add(toolBar, BorderLayout.PAGE_START);

        jSplitPane1.setBorder(null);
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jSplitPane1.setResizeWeight(0.5);
        jSplitPane1.setName("jSplitPane1"); // NOI18N

        jSplitPane2.setName("jSplitPane2"); // NOI18N

        jScrollPane3.setName("jScrollPane3"); // NOI18N

        // Single selection, because opening, renaming and deleting all act on one selected index.
        lstSchedules.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lstSchedules.setComponentPopupMenu(mnuFileList);
        lstSchedules.setName("lstSchedules"); // NOI18N
        lstSchedules.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                lstSchedulesMouseClicked(evt);
            }
        });
        jScrollPane3.setViewportView(lstSchedules);

        jSplitPane2.setLeftComponent(jScrollPane3);

        tabs.setName("tabs"); // NOI18N
        // Keeps currentView and all derived flags in step with the selected tab.
        tabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                tabsStateChanged(evt);
            }
        });
        jSplitPane2.setRightComponent(tabs);

        jSplitPane1.setTopComponent(jSplitPane2);

        jPanel1.setName("jPanel1"); // NOI18N

        jScrollPane2.setName("jScrollPane2"); // NOI18N

        // Columns are not built from the model here; they are set up when a project is opened,
        // through the table initializer.
        table.setAutoCreateColumnsFromModel(false);
        table.setColumnControlVisible(true);
        table.setName("table"); // NOI18N
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                tableMouseClicked(evt);
            }
        });
        jScrollPane2.setViewportView(table);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane2, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 456, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane2, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 117, Short.MAX_VALUE)
        );

        jSplitPane1.setBottomComponent(jPanel1);

        mainPanel.add(jSplitPane1, BorderLayout.CENTER);

        mnuFileList.setName("mnuFileList"); // NOI18N

        mnuRename.setAction(actionMap.get("rename")); // NOI18N
        mnuRename.setName("mnuRename"); // NOI18N
        mnuFileList.add(mnuRename);

        mnuDel.setAction(actionMap.get("delete")); // NOI18N
        mnuDel.setName("mnuDel"); // NOI18N
        mnuFileList.add(mnuDel);

        mnuPopup.setName("mnuPopup"); // NOI18N

        mniChangeColor.setName("mniChangeColor"); // NOI18N
        mnuPopup.add(mniChangeColor);

        mniChangeDefaultColor.setName("mniChangeDefaultColor"); // NOI18N
        mnuPopup.add(mniChangeDefaultColor);

        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);

        // Activates the fileOpened bindings created above, once all bound components exist.
        bindingGroup.bind();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Only an unconsumed primary-button click with a click count of 2 or more adds the selected
     * schedule, so a triple click adds as well.
     */
    private void tableMouseClicked(MouseEvent evt) {//GEN-FIRST:event_tableMouseClicked
        if (evt.isConsumed()) {
            return;
        }
        if (evt.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        if (evt.getClickCount() >= 2) {
            addSelected();
        }
    }//GEN-LAST:event_tableMouseClicked

    private void tabsStateChanged(ChangeEvent evt) {//GEN-FIRST:event_tabsStateChanged
        // An index of -1 means the last tab was removed; sync() then resets all per-tab state.
        if (tabs.getSelectedIndex() == -1) {
            currentView = null;
        } else {
            currentView = (CompoundView) tabs.getSelectedComponent();
        }
        sync();
    }//GEN-LAST:event_tabsStateChanged

    /**
     * A double click with the primary button asks the project for the timetable at the selected
     * index and shows the project's error when it returns null. The tab search compares by
     * identity, so an existing tab is selected only when project.open hands back the same instance
     * that tab holds; otherwise a new tab is opened.
     */
    private void lstSchedulesMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lstSchedulesMouseClicked
        if (evt.isConsumed()) {
            return;
        }
        if (evt.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        if (evt.getClickCount() != 2 || lstSchedules.getSelectedIndex() == -1) {
            return;
        }

        Timetable t = project.open(lstSchedules.getSelectedIndex());
        if (t == null) {
            Main.showErrorMessage(project.getError());
            return;
        }
        if (currentView != null && currentView.getTimetable() == t) {
            return;
        }
        for (int i = 0; i < tabs.getTabCount(); i++) {
            Timetable tmp = ((CompoundView) tabs.getComponentAt(i)).getTimetable();
            if (tmp == t) {
                tabs.setSelectedIndex(i);
                return;
            }
        }
        open(t);
    }//GEN-LAST:event_lstSchedulesMouseClicked

    /**
     * Depends on currentView being set; both toggles are bound to fileOpened, so they are enabled
     * only while a tab is open.
     */
    private void changeView(ActionEvent evt) {
        currentView.show(evt.getActionCommand());
    }

    /**
     * Converts the selected row into its tree path and adds only Schedule nodes to the current
     * timetable; subject rows and the no-tab case do nothing.
     */
    private void addSelected() {
        if (table.getSelectedRow() == -1) {
            return;
        }
        TreePath path = table.getPathForRow(table.getSelectedRow());
        if (path.getLastPathComponent() instanceof Schedule && currentView != null) {
            Schedule s = (Schedule) path.getLastPathComponent();
            currentView.getTimetable().add(s);
        }
    }

    /**
     * Shows the project wizard in an 800x600 box centred on the frame, for example a frame at
     * x=100 with width 1200 gives x = 100 + (400 >> 1) = 300. Cancelling calls dispose on the
     * application when no project is open. Otherwise the current project must close first, and a
     * declined close leaves everything as it was; the returned OpenTask runs with application-wide
     * blocking.
     */
    @Action(block = org.jdesktop.application.Task.BlockingScope.APPLICATION)
    public Task newProject() {
        Wizard w = new ProjectBranchController().createWizard();
        // center the wizard over the main frame
        Rectangle r = getFrame().getBounds();
        Rectangle bounds = new Rectangle(800, 600);
        bounds.x = r.x + ((r.width - bounds.width) >> 1);
        bounds.y = r.y + ((r.height - bounds.height) >> 1);
        File res = (File) WizardDisplayer.showWizard(w, bounds);
        if (res == null) {
            if (!this.isProjectOpen()) {
                Main.getApplication().dispose();
            }
            return null;
        }
        if (!close()) {
            return null;
        }
        return new OpenTask(res);
    }

    /**
     * Keeps asking for a name until project.check reports it free, and returns at once when the
     * dialog is cancelled (null). The new timetable is added to the project, opened in a tab and
     * counted as one more unsaved timetable.
     */
    @Action(enabledProperty = PROP_PROJECTOPEN)
    public void newTimetable() {
        boolean taken = true;
        String name = null;
        while (taken) {
            name = JOptionPane.showInputDialog(Main.getApplication().getMainFrame(), getResourceMap().getString("new.schedule"));
            if (name == null) {
                return;
            }
            taken = project.check(name);
            if (taken) {
                Main.showErrorMessage(getResourceMap().getString("schedule.exists"));
            }
        }
        Timetable t = new TimetableImpl(name, true);
        project.add(t);
        open(t);
        incrementDirty();
    }

    /**
     * Lets the user pick a project directory, starting from the last stored location; the parent
     * of the choice is stored, so the next dialog opens beside it. The current project is closed
     * before the new one opens, and a declined close cancels the open.
     */
    @Action(block = org.jdesktop.application.Task.BlockingScope.APPLICATION)
    public Task openProject() {
        JFileChooser diag = new JFileChooser(Main.storage.getProperty(Main.OPEN_PATH));
        diag.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (diag.showOpenDialog(getFrame()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File f = diag.getSelectedFile();
        Main.storage.setProperty(Main.OPEN_PATH, f.getParent());
        if (!close()) {
            return null;
        }

        return new OpenTask(f);
    }

    // sets up thread to open project.
    private class OpenTask extends org.jdesktop.application.Task<Project, Void> {

        /**
         * Project directory or file returned by the wizard or chooser.
         */
        private File f;

        public OpenTask(File f) {
            super(MainView.this.getApplication());
            this.f = f;
            // Not cancellable, and input is blocked through the busy glass pane until the project
            // is fully loaded.
            setUserCanCancel(false);

            // prevent other program interaction while openning a project
            setInputBlocker(new BusyIndicatorInputBlocker(this));
        }

        @Override
        protected Project doInBackground() throws Exception {
            setMessage(MainView.this.getResourceMap().getString("project.opening", f.getName()));
            final Project prj = Util.getProjectFactory().getProject();
            if (!prj.open(f)) {
                throw prj.getError();
            }
            // collect subjects and schedules
            EntityManager em = prj.getEntityManager();
            final Set<Subject> set = new HashSet<Subject>(em.createNamedQuery("SubjectsAndSchedules").getResultList());
            EventQueue.invokeAndWait(new Runnable() {

                public void run() {
                    MainView.this.ti = prj.getTableInitializer();
                    MainView.this.subjects.addAll(set);
                    MainView.this.ti.init(MainView.this.table);
                    // The cast requires that the initializer has installed a
                    // ScheduleTreeTableModel on the table.
                    ScheduleTreeTableModel model = (ScheduleTreeTableModel) MainView.this.table.getTreeTableModel();
                    model.addAll(set);
                    MainView.this.table.packAll();
                    // The project object also serves as the list model, so the list shows its
                    // timetable entries.
                    MainView.this.lstSchedules.setModel((ProjectImpl) prj);
                    // open all tabs from project
                    for (Timetable t : prj) {
                        MainView.this.open(t);
                    }

                }
            });
            em.close();
            return prj;
        }

        @Override
        protected void succeeded(Project result) {
            MainView.this.project = result;
            setMessage(MainView.this.getResourceMap().getString("project.opened", f.getName()));
            MainView.this.setProjectOpen(true);
            MainView.this.setProjectCanUpdate(MainView.this.project.hasUpdater());
            if (MainView.this.project.getSize() == 0) { // it is a new project, so create a default timetable
                Timetable t = new TimetableImpl("default", true);
                MainView.this.project.add(t);
                MainView.this.open(t);
                MainView.this.incrementDirty();
            }
        }

        @Override
        protected void failed(Throwable cause) {
            // The error dialog shows the exception thrown in doInBackground, such as the project's
            // own error.
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, cause);
            // The failed project is dropped, so the next open starts with a new one.
            Main.getApplication().dispose();
            Main.showErrorMessage(cause);
        }
    }

    /**
     * Wraps the timetable in a new editor tab with a closable tab component and the shared
     * renderer, then selects it; the selection fires tabsStateChanged, so currentView and the
     * flags move to the new tab. Listeners keep the tab title current, track the dirty count and
     * refresh undo/redo.
     */
    public void open(final Timetable t) {
        final CompoundView view = new CompoundView(t);
        final ButtonTabComponent tab = new ButtonTabComponent(tabs);
        view.setSpanRenderer(renderer);
        tabs.addTab(t.getShortDescription(), view);
        // The tab just added is the last one, so its index is getTabCount() - 1.
        tabs.setTabComponentAt(tabs.getTabCount() - 1, tab);
        tab.doLayout();
        t.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                int ix = MainView.this.tabs.indexOfComponent(view);
                // The listener stays on the timetable after its tab is closed, so a missing tab
                // (index -1) is skipped.
                if (ix != -1) { // it exists
                    MainView.this.tabs.setTitleAt(ix, t.getShortDescription());
                    tab.doLayout();
                }
                // Only MODIFIED events from the timetable in the selected tab change the count, +1
                // when it becomes modified and -1 when it turns clean; changes in background tabs
                // are picked up by sync() when their tab is selected.
                if (evt.getPropertyName() == Timetable.MODIFIED && view == MainView.this.currentView) {
                    sync();
                    if (t.isModified()) {
                        incrementDirty();
                    } else {
                        decrementDirty();
                    }
                }
            }
        });
        tab.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
                closeTab(t, view);
            }
        });
        tabs.setSelectedComponent(view);
        // Edits on a background tab are ignored here; sync() refreshes undo/redo when that tab
        // becomes current.
        view.getTimetable().addUndoableEditListener(new UndoableEditListener() {

            public void undoableEditHappened(UndoableEditEvent e) {
                if (view != MainView.this.currentView) {
                    return;
                }
                syncUndoRedo();
            }
        });
        view.setComponentPopupMenu(mnuPopup);
    }

    /**
     * Enabled by currentDirty. The project is saved first, and a failure there stops before the
     * current timetable is saved; sync() then recomputes currentDirty and printable.
     */
    @Action(enabledProperty = PROP_CURRENTDIRTY)
    public void save() {
        if (!project.save()) {
            Main.showErrorMessage(project.getError());
            return;
        }
        save(currentView.getTimetable());
        sync();
    }

    /**
     * Enabled through the getHasDirty getter; the task receives a fresh list of the timetables
     * modified at this moment.
     */
    @Action(enabledProperty = "hasDirty")
    public Task saveAll() {
        return new SaveTask(this.getDirtyOnes());
    }

    /**
     * Reports the timetable's own error and returns false when saving fails; on success the
     * project is told to update.
     */
    public boolean save(Timetable t) {
        if (!t.save()) {
            Main.showErrorMessage(t.getError());
            return false;
        }
        project.update();
        return true;
    }

    /**
     * Returns true when no project is open, and false when the project cannot be saved or the save
     * dialog ends with anything other than RET_OK. Only then is the project state torn down, so
     * callers can use the result to decide whether to go on opening another project.
     */
    @Action(enabledProperty = PROP_PROJECTOPEN)
    public boolean close() {
        if (project == null) {
            return true;
        }
        if (!project.save()) {
            Main.showErrorMessage(project.getError());
            return false;
        }
        List<Timetable> dirties = getDirtyOnes();
        if (!dirties.isEmpty()) {
            SaveDialog diag = new SaveDialog(getFrame(), true);
            diag.addDirties(dirties);
            diag.setVisible(true);
            if (diag.getReturnStatus() != SaveDialog.RET_OK) {
                return false;
            }
        }
        ti.restore(table);
        project.close();
        ti = null;
        project = null;
        Main.getApplication().dispose();
        this.setProjectOpen(false);
        this.setProjectCanUpdate(false);
        subjects.clear();
        // An empty model replaces the project as the list model, so the list no longer shows the
        // closed project's entries.
        lstSchedules.setModel(new DefaultListModel<String>());
        // Removing the tabs fires tabsStateChanged, and the explicit reset with a final sync()
        // leaves currentView null and every flag cleared, including a dirty count of 0.
        tabs.removeAll();
        currentView = null;
        sync();
        return true;
    }

    /**
     * An unmodified timetable closes at once. For a modified one, Yes saves before closing, No
     * lowers the dirty count by hand because no clean MODIFIED event will follow, and Cancel keeps
     * the tab; any other result falls to default and the tab is still closed.
     */
    public void closeTab(Timetable t, Component c) {
        if (!t.isModified()) {
            fastCloseTab(c, t);
            return;
        }
        ResourceMap map = getResourceMap();
        // The switch expects the JOptionPane YES, NO and CANCEL constants back from this helper.
        int res = Main.showYesNoCancelDialog(map.getString("confirm.close", t.getName()), map.getString("question"));
        switch (res) {
            case JOptionPane.YES_OPTION:
                save(t);
                break;
            case JOptionPane.NO_OPTION:
                this.decrementDirty();
                break;
            case JOptionPane.CANCEL_OPTION:
                return;
            default:
                break;
        }
        fastCloseTab(c, t);
    }

    /**
     * Closes without any prompt: removing the tab updates currentView through the tab listener,
     * and the project then closes the timetable.
     */
    private void fastCloseTab(Component c, Timetable t) {
        tabs.remove(c);
        project.close(t);
    }

    /**
     * Recomputes all per-tab state from currentView. With no tab open every flag, the undo
     * manager, the toggle selection and the color actions are cleared. Otherwise a timetable is
     * printable only when it is saved and non-empty, so a saved timetable of size 3 can print
     * while a modified one cannot.
     */
    private void sync() {
        boolean fileOpened = isFileOpened();
        if (!fileOpened) {
            setCurrentDirty(false);
            setPrintable(false);
            setDirty(0);
            undoManager = null;
            undo.setEnabled(false);
            redo.setEnabled(false);
            buttonGroup1.clearSelection();
            mniToolsChangeColor.setAction(null);
            mniToolsChangeDefColor.setAction(null);
            mniChangeColor.setAction(null);
            mniChangeDefaultColor.setAction(null);
            toolsMenu.setEnabled(false);
        } else {
            Timetable t = currentView.getTimetable();
            setCurrentDirty(t.isModified());
            setPrintable(!t.isModified() && t.size() != 0);
            undoManager = t.getUndoManager();
            // Any state other than DESIGN selects the table toggle.
            if (currentView.getState() == CompoundView.DESIGN) {
                btnDesign.setSelected(true);
            } else {
                btnTable.setSelected(true);
            }
            syncUndoRedo();
            // The Tools menu and the editor's popup menu share the same two actions taken from the
            // current view.
            ApplicationActionMap map = currentView.getActions();
            ApplicationAction a = (ApplicationAction) map.get("setColor");
            mniToolsChangeColor.setAction(a);
            mniChangeColor.setAction(a);
            a = (ApplicationAction) map.get("setDefaultColor");
            mniToolsChangeDefColor.setAction(a);
            mniChangeDefaultColor.setAction(a);
            toolsMenu.setEnabled(true);
        }
        // Passing !fileOpened as the old value makes old and new always differ, so the fileOpened
        // bindings and actions are notified on every call instead of the event being dropped as
        // unchanged.
        firePropertyChange("fileOpened", !fileOpened, fileOpened);
    }

    /**
     * Needs a non-null undoManager and is called only while a tab is open. The manager's
     * presentation names become both the label and the tooltip, so the buttons describe the next
     * undo or redo step.
     */
    private void syncUndoRedo() {
        undo.setEnabled(undoManager.canUndo());
        redo.setEnabled(undoManager.canRedo());
        String u = undoManager.getUndoPresentationName();
        String r = undoManager.getRedoPresentationName();
        undo.putValue(javax.swing.Action.SHORT_DESCRIPTION, u);
        redo.putValue(javax.swing.Action.SHORT_DESCRIPTION, r);
        undo.putValue(javax.swing.Action.NAME, u);
        redo.putValue(javax.swing.Action.NAME, r);
    }

    /**
     * Enabled only when printable. Uses a fresh default Paper with a 1 cm margin, where 72 / 2.54
     * is about 28.35 points, so on the default 612x792-point sheet the imageable area is about
     * 555.3x735.3, printed in landscape. The job is named after the timetable file, and a
     * cancelled print dialog returns null so no task runs.
     */
    @Action(block = org.jdesktop.application.Task.BlockingScope.APPLICATION, enabledProperty = PROP_PRINTABLE)
    public Task print() {
        // prepare the page format and the printable
        PrinterJob job = PrinterJob.getPrinterJob();
        PageFormat pf = job.defaultPage();
        Paper paper = new Paper();
        double margin = 72 / 2.54; // 1 cm in points
        paper.setImageableArea(margin, margin, paper.getWidth() - margin * 2, paper.getHeight() - margin * 2);
        pf.setPaper(paper);
        pf.setOrientation(PageFormat.LANDSCAPE);
        SchedulePrintable printable = new SchedulePrintable(currentView);
        job.setPrintable(printable, pf);
        job.setJobName(currentView.getTimetable().getName() + Timetable.EXTENSION);
        if (job.printDialog()) {
            return new PrintTask(this.getApplication(), job, printable);
        }
        return null;
    }

    // sets up task to print file
    private class PrintTask extends Task<Object, Void> {

        private PrinterJob job;
        private SchedulePrintable printable;

        /**
         * Not cancellable; input stays blocked through the busy glass pane while the job prints.
         */
        public PrintTask(Application application, PrinterJob job, SchedulePrintable printable) {
            super(application);
            this.job = job;
            this.printable = printable;
            this.setUserCanCancel(false);
            this.setInputBlocker(new BusyIndicatorInputBlocker(this));
        }

        @Override
        protected Object doInBackground() throws PrinterException {
            setMessage(MainView.this.getResourceMap().getString("printing", job.getJobName()));
            try {
                job.print();
            } catch (PrinterException ex) {
                Logger.getLogger(PrintTask.class.getName()).log(Level.SEVERE, null, ex);
                Main.showErrorMessage(ex);
                // A failed job ends in failed(), not succeeded(), so it is not reported as printed.
                throw ex;
            } finally {
                printable.dispose();
            }
            return null;
        }

        @Override
        protected void succeeded(Object result) {
            setMessage(MainView.this.getResourceMap().getString("printed", job.getJobName()));
        }
    }

    public boolean isProjectOpen() {
        return projectOpen;
    }

    /**
     * Fires projectOpen, which enables or disables newTimetable and close through their
     * enabledProperty.
     */
    protected void setProjectOpen(boolean projectOpen) {
        boolean oldProjectOpen = this.projectOpen;
        this.projectOpen = projectOpen;
        firePropertyChange(PROP_PROJECTOPEN, oldProjectOpen, projectOpen);
    }

    public boolean isProjectCanUpdate() {
        return projectCanUpdate;
    }

    /**
     * Fires projectCanUpdate, which controls updateData.
     */
    public void setProjectCanUpdate(boolean projectCanUpdate) {
        boolean old = this.projectCanUpdate;
        this.projectCanUpdate = projectCanUpdate;
        firePropertyChange(PROP_PROJECTCANUPDATE, old, projectCanUpdate);
    }

    public boolean isCurrentDirty() {
        return currentDirty;
    }

    /**
     * Fires currentDirty, which controls save.
     */
    public void setCurrentDirty(boolean currentDirty) {
        boolean oldCurrentDirty = this.currentDirty;
        this.currentDirty = currentDirty;
        firePropertyChange(PROP_CURRENTDIRTY, oldCurrentDirty, currentDirty);
    }

    /**
     * Returns an empty list when no project is open; otherwise a new list of the project's
     * modified timetables in iteration order, so later changes do not alter a list already handed
     * out.
     */
    public List<Timetable> getDirtyOnes() {
        if (project == null) {
            return Collections.emptyList();
        }
        List<Timetable> lst = new LinkedList<Timetable>();
        for (Timetable t : project) {
            if (t.isModified()) {
                lst.add(t);
            }
        }
        return lst;
    }

    /**
     * Returns the counter itself, not a fresh count of modified timetables.
     */
    public final int getDirtyCount() {
        return dirty;
    }

    /**
     * Getter behind the "hasDirty" property that enables saveAll.
     */
    public boolean getHasDirty() {
        return dirty != 0;
    }

    /**
     * Fires "hasDirty" with the old and new counts rather than booleans, so a step from 1 to 2
     * still produces an event even though getHasDirty stays true.
     */
    protected final void setDirty(int dirty) {
        int old = this.dirty;
        this.dirty = dirty;
        firePropertyChange("hasDirty", old, dirty);
    }

    protected final void incrementDirty() {
        setDirty(dirty + 1);
    }

    protected final void decrementDirty() {
        setDirty(dirty - 1);
    }

    public boolean isPrintable() {
        return printable;
    }

    /**
     * Fires printable, which controls the print action.
     */
    public void setPrintable(boolean printable) {
        boolean oldPrintable = this.printable;
        this.printable = printable;
        firePropertyChange(PROP_PRINTABLE, oldPrintable, printable);
    }

    /**
     * Derived from currentView; the matching "fileOpened" event is fired only by sync().
     */
    public boolean isFileOpened() {
        return currentView != null;
    }

    /**
     * Prompts for a new name, prefilled with the selected entry's name, and passes it to the
     * project with the timetable extension added. On success the first timetable whose name
     * matched the old one is renamed too, so it agrees with its file; a failure reports both file
     * names.
     */
    @Action
    public void rename() {
        int ix = lstSchedules.getSelectedIndex();
        if (ix == -1) {
            return;
        }
        String name = project.getNameAt(ix);
        String newName = (String) JOptionPane.showInputDialog(
                Main.getApplication().getMainFrame(),
                getResourceMap().getString("rename.message", name),
                getResourceMap().getString("rename.title"),
                JOptionPane.QUESTION_MESSAGE,
                null,
                null,
                name);
        if (newName == null) {
            return;
        }
        if (project.rename(ix, newName + Timetable.EXTENSION)) {
            for (Timetable t : project) {
                if (t.getName().equals(name)) {
                    t.setName(newName);
                    return;
                }
            }
        } else {
            Main.showErrorMessage(getResourceMap().getString("rename.error", name + Timetable.EXTENSION, newName + Timetable.EXTENSION));
        }
    }

    /**
     * After a Yes, removes the selected entry through the project. On success, a timetable with
     * that name that is open in a tab has its tab closed without any save prompt; a failure
     * reports the file name.
     */
    @Action
    public void delete() {
        int ix = lstSchedules.getSelectedIndex();
        if (ix == -1) {
            return;
        }
        // Read before deleting, because once the entry is removed the index no longer points at
        // it.
        String name = project.getNameAt(ix);
        int res = Main.showYesNoDialog(
                getResourceMap().getString("delete.message", project.getElementAt(ix)),
                getResourceMap().getString("delete"));
        if (res != JOptionPane.YES_OPTION) {
            return;
        }
        if (project.delete(ix)) {
            for (Timetable t : project) {
                if (t.getName().equals(name)) {
                    for (int i = 0; i < tabs.getTabCount(); i++) {
                        CompoundView v = (CompoundView) tabs.getComponentAt(i);
                        if (v.getTimetable() == t) {
                            fastCloseTab(v, t);
                            break;
                        }
                    }
                    return;
                }
            }
        } else {
            Main.showErrorMessage(getResourceMap().getString("delete.error", name + Timetable.EXTENSION));
        }
    }

    /**
     * Offers one filter per registered image writer, described with its first format name in upper
     * case (a writer whose first name is "png" appears as "PNG"), and maps each filter back to its
     * writer. The all-files filter is turned off, so index 0 is always a writer filter. The
     * suggested file name is the timetable's name.
     */
    @Action(enabledProperty = "fileOpened")
    public void exportAsImage() {
        JFileChooser diag = new JFileChooser();
        diag.setAcceptAllFileFilterUsed(false);
        diag.setSelectedFile(new File(currentView.getTimetable().getName()));
        Iterator<ImageWriterSpi> itr = IIORegistry.getDefaultInstance().getServiceProviders(ImageWriterSpi.class, true);
        Map<FileFilter, ImageWriterSpi> map = new HashMap<FileFilter, ImageWriterSpi>();
        while (itr.hasNext()) {
            ImageWriterSpi spi = itr.next();
            String name = spi.getFormatNames()[0].toUpperCase();
            FileNameExtensionFilter f = new FileNameExtensionFilter(
                    Main.getApplication().getContext().getResourceMap().getString("ImageFilterDescription", name),
                    spi.getFileSuffixes());
            map.put(f, spi);
            diag.addChoosableFileFilter(f);
        }
        diag.setFileFilter(diag.getChoosableFileFilters()[0]);
        if (diag.showSaveDialog(getFrame()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        ImageWriterSpi spi = map.get(diag.getFileFilter());
        // Adds the writer's first file suffix when the chosen name lacks a usable extension, and
        // asks before overwriting an existing file.
        File f = validateDest(diag.getSelectedFile(), spi.getFileSuffixes()[0]);
        if (f != null) {
            try {
                saveImage(f, spi);
            } catch (IOException ex) {
                Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                Main.showErrorMessage(ex);
            }
        }
    }

    /**
     * Appends "." plus ext when the name has no dot, starts with its only dot or ends with a dot:
     * "week" becomes "week.png", ".plan" becomes ".plan.png", "week." becomes "week..png", while
     * "week.jpg" stays unchanged. Only an explicit No to the overwrite question returns null.
     */
    private File validateDest(File f, String ext) {
        String fileName = f.getName();
        int ix = fileName.lastIndexOf('.');
        if (ix <= 0 || ix >= fileName.length() - 1) {
            fileName += ('.' + ext);
            f = new File(f.getParent(), fileName);
        }
        Logger.getLogger(MainView.class.getName()).log(Level.FINE, f.getPath());
        if (f.exists()) {
            ResourceMap m = Main.getApplication().getContext().getResourceMap();
            int res = JOptionPane.showConfirmDialog(
                    getFrame(),
                    m.getString("SaveDialogOvewrite.text", fileName),
                    m.getString("SaveDialogOvewrite.title"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (res == JOptionPane.NO_OPTION) {
                f = null;
            }
        }
        return f;
    }

    /**
     * Writes the schedule as an image through the chosen writer. Lossy formats get explicit
     * compression at quality 1, the highest setting. The image is 1024 pixels wide and as tall as
     * the printable prefers, truncated to an int; with a height of 700 the imageable area is 5, 5,
     * 1014, 690.
     */
    private void saveImage(File f, ImageWriterSpi spi) throws IOException {
        ImageWriter writer = spi.createWriterInstance();
        ImageWriteParam p = writer.getDefaultWriteParam();
        if (!spi.isFormatLossless()) {
            Logger.getLogger(MainView.class.getName()).log(Level.INFO, "{0} is a lossy format.", spi.getDescription(Locale.getDefault()));
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(1);
        }
        SchedulePrintable sp = new SchedulePrintable(currentView);
        double width = 1024;
        double height = sp.getPreferredHeight();
        BufferedImage img = new BufferedImage((int) width, (int) height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        PageFormat pageFormat = new PageFormat();
        Paper paper = new Paper();
        paper.setImageableArea(5, 5, width - 10, height - 10);
        pageFormat.setPaper(paper);
        try {
            // Draws the page twice, each pass starting from a white background; the image keeps
            // what the second pass drew.
            for (int i = 0; i < 2; i++) {
                g.setBackground(Color.white);
                g.clearRect(0, 0, img.getWidth(), img.getHeight());
                sp.print(g, pageFormat, 0);
            }
        } catch (PrinterException ex) {
            Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
        }
        g.dispose();
        sp.dispose();
        ImageOutputStream stream = ImageIO.createImageOutputStream(f);
        writer.setOutput(stream);
        // The writer and the stream are released even when writing throws.
        try {
            writer.write(null, new IIOImage(img, null, null), p);
        } finally {
            writer.dispose();
            stream.close();
        }
    }

    /**
     * Shows the update wizard centred like newProject. Only a Boolean.TRUE result reloads data:
     * subjects and schedules are queried again, the subject list and tree model are replaced, and
     * every timetable in the project is reloaded; null or false changes nothing.
     */
    @Action(enabledProperty = PROP_PROJECTCANUPDATE)
    public void updateData() {
        Wizard w = new UpdateBranchController().createWizard();
        // center the wizard over the main frame
        Rectangle r = getFrame().getBounds();
        Rectangle bounds = new Rectangle(800, 600);
        bounds.x = r.x + ((r.width - bounds.width) >> 1);
        bounds.y = r.y + ((r.height - bounds.height) >> 1);
        Boolean b = (Boolean) WizardDisplayer.showWizard(w, bounds);
        if (Boolean.TRUE.equals(b)) {
            EntityManager em = project.getEntityManager();
            Set<Subject> set = new HashSet<Subject>(em.createNamedQuery("SubjectsAndSchedules").getResultList());
            subjects.clear();
            subjects.addAll(set);
            ScheduleTreeTableModel model = (ScheduleTreeTableModel) table.getTreeTableModel();
            model.clear();
            model.addAll(set);
            em.close();
            for (Timetable t : project) {
                t.reload();
            }
        }
    }
    private final Timer messageTimer;
    private final Timer busyIconTimer;
    private final Icon idleIcon;
    /**
     * Fifteen animation frames, loaded in the constructor.
     */
    private final Icon[] busyIcons = new Icon[15];
    private int busyIconIndex = 0;
    /**
     * Created on first use by showAboutBox() and reused after that.
     */
    private JDialog aboutBox;

    /**
     * Saves the project and then each listed timetable off the event thread, showing errors
     * through invokeLater. A project failure stops before any timetable is saved, while a
     * timetable failure is reported and the loop moves on. doInBackground returns normally in
     * every case, so succeeded() always recounts the dirty timetables, leaving failed ones
     * counted.
     */
    private class SaveTask extends org.jdesktop.application.Task<Void, Void> {

        private List<Timetable> elements;

        public SaveTask(List<Timetable> elements) {
            super(Main.getApplication());
            this.elements = elements;
            this.setUserCanCancel(false);
            this.setInputBlocker(new BusyIndicatorInputBlocker(this));
        }

        @Override
        protected Void doInBackground() throws Exception {
            if (!project.save()) {
                EventQueue.invokeLater(new Runnable() {

                    public void run() {
                        Main.showErrorMessage(project.getError());
                    }
                });
                return null;
            }
            for (final Timetable t : elements) {
                if (!t.save()) {
                    EventQueue.invokeLater(new Runnable() {

                        public void run() {
                            Main.showErrorMessage(t.getError());
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void succeeded(Void result) {
            MainView.this.setDirty(MainView.this.getDirtyOnes().size());
            MainView.this.project.update();
        }
    }

    /**
     * Blocks at window scope with the busy indicator as target: block() shows the glass pane and
     * gives it focus so keystrokes go to the indicator, and unblock() hides it again.
     */
    private class BusyIndicatorInputBlocker extends Task.InputBlocker {

        BusyIndicatorInputBlocker(Task task) {
            super(task, Task.BlockingScope.WINDOW, MainView.this.busyIndicator);
        }

        @Override
        protected void block() {
            MainView.this.busyIndicator.setBusy(true);
            MainView.this.busyIndicator.setVisible(true);
            MainView.this.busyIndicator.requestFocusInWindow();
        }

        @Override
        protected void unblock() {
            MainView.this.busyIndicator.setBusy(false);
            MainView.this.busyIndicator.setVisible(false);
        }
    }

    /**
     * The "UNDO" name is replaced by syncUndoRedo(); the action is enabled only when the manager
     * reported canUndo() at the last refresh, and it repaints the current view after undoing.
     */
    private class UndoAction extends AbstractAction {

        public UndoAction() {
            super("UNDO");
            ResourceMap map = Main.getApplication().getContext().getResourceMap(MainView.class);
            putValue(SMALL_ICON, map.getIcon("undo.Action.smallIcon"));
            putValue(LARGE_ICON_KEY, map.getIcon("undo.Action.largeIcon"));
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            undoManager.undo();
            currentView.repaint();
            syncUndoRedo();
        }
    }

    /**
     * Mirrors UndoAction for redo, enabled only when the manager reported canRedo() at the last
     * refresh.
     */
    private class RedoAction extends AbstractAction {

        public RedoAction() {
            super("REDO");
            ResourceMap map = Main.getApplication().getContext().getResourceMap(MainView.class);
            putValue(SMALL_ICON, map.getIcon("redo.Action.smallIcon"));
            putValue(LARGE_ICON_KEY, map.getIcon("redo.Action.largeIcon"));
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            undoManager.redo();
            currentView.repaint();
            syncUndoRedo();
        }
    }
    // <editor-fold defaultstate="collapsed" desc="Variables declaration">
    private JToggleButton btnDesign;
    private JButton btnNewFile;
    private JButton btnNewProject;
    private JButton btnOpen;
    private JButton btnPrint;
    private JButton btnRedo;
    private JButton btnSaveAll;
    private JToggleButton btnTable;
    private JButton btnUndo;
    private ButtonGroup buttonGroup1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JSeparator jSeparator1;
    private JPopupMenu.Separator jSeparator2;
    private JPopupMenu.Separator jSeparator3;
    private JPopupMenu.Separator jSeparator4;
    private JSplitPane jSplitPane1;
    private JSplitPane jSplitPane2;
    /**
     * Raw list whose model is the open project, or an empty list model after close().
     */
    private JList lstSchedules;
    private JPanel mainPanel;
    private JMenuBar menuBar;
    private JMenuItem mniChangeColor;
    private JMenuItem mniChangeDefaultColor;
    private JMenuItem mniClose;
    private JMenuItem mniExpImage;
    private JMenuItem mniNew;
    private JMenuItem mniNewTimetable;
    private JMenuItem mniOpen;
    private JMenuItem mniPrint;
    private JMenuItem mniSave;
    private JMenuItem mniSaveAll;
    private JMenuItem mniToolsChangeColor;
    private JMenuItem mniToolsChangeDefColor;
    private JMenuItem mniUpdate;
    private JMenuItem mnuDel;
    private JMenu mnuExport;
    private JPopupMenu mnuFileList;
    private JPopupMenu mnuPopup;
    private JMenuItem mnuRename;
    private JMenuItem mnuShowTutorial;
    private JProgressBar progressBar;
    private AdvanceTimeSpanRenderer renderer;
    private JLabel statusAnimationLabel;
    private JLabel statusMessageLabel;
    private JPanel statusPanel;
    private List<Subject> subjects;
    /**
     * Tree table of subjects and their schedules; double click or Enter adds the selected schedule
     * to the current timetable.
     */
    private JXTreeTable table;
    private JTabbedPane tabs;
    private JToolBar toolBar;
    private JToolBar.Separator toolBarSeparator;
    private JToolBar.Separator toolBarSeparator1;
    private JToolBar.Separator toolBarSeparator2;
    private JMenu toolsMenu;
    private BindingGroup bindingGroup;
    // End of variables declaration//GEN-END:variables
    // </editor-fold>
}
