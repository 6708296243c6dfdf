/*
 * Presents a wizard page where each field of a column template gets a labelled combo box for
 * picking a column of a CSV preview table shown below. The widgets are built lazily on first
 * display from a resource bundle and a template. These come from wizard data or, failing that,
 * once from UIManager keys. Each time the page is shown it reloads the preview model and refills
 * the observable column lists the boxes are bound to. It then preselects a column in each box by
 * the template's index rules, which relies on the boxes being kept in template order.
 */
package com.lorvatix.csv;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jdesktop.application.Application;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.swingbinding.JComboBoxBinding;
import org.jdesktop.swingbinding.SwingBindings;
import org.jdesktop.swingx.JXTable;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

public class ColumnMapping extends WizardPage {

    private static final long serialVersionUID = 2005093383;
    public static final String COLUMN_BUNDLE = "column ids resource bundle";
    public static final String COLUMNS_TEMPLATE = "columns_template";
    public static final String COLUMNS_VALIDATOR = "columns_val";
    public static final String MAX_ROWS = "col mapping max rows";
    /**
     * Marker entry that ends the current label/box column pair in the layout; it has no name and
     * gets no combo box.
     */
    public static final Column BREAK = new Column();
    /**
     * Index codes for Column: SEQUENTIAL takes the position after the last one assigned, and LAST
     * takes the final table column.
     */
    public static final int SEQUENTIAL = -1;
    public static final int LAST = -2;
    /**
     * One box per non-break template entry, in template order.
     */
    private ArrayList<JComboBox> comboBoxes;
    private Column[] template;
    /**
     * Maximum number of label/box rows per column pair; a Byte stored under MAX_ROWS overrides it.
     */
    private byte maxRows = 6;
    private boolean initiated = false;
    /**
     * Observable lists behind the combo boxes, so refilling them in renderingPage updates the box
     * items. optional holds "N/A" followed by the same columns as cols.
     */
    private List<TableColumn> cols;
    private List<? super Object> optional;
    private ColumnRenderer renderer;
    private JXTable table;
    private BindingGroup bindingGroup;

    private void initComponents() {

        // Wizard data wins; the UIManager value is cleared after reading, so that fallback is used
        // only once.
        ResourceBundle bundle = (ResourceBundle) getWizardData(COLUMN_BUNDLE);
        if (bundle == null) {
            bundle = (ResourceBundle) UIManager.get(COLUMN_BUNDLE);
            UIManager.put(COLUMN_BUNDLE, null);
        }

        template = (Column[]) getWizardData(COLUMNS_TEMPLATE);

        if (template == null) {
            template = (Column[]) UIManager.get(COLUMNS_TEMPLATE);
            UIManager.put(COLUMNS_TEMPLATE, null);
        }

        // Both are required: the bundle gives each label its text under the column's name, and the
        // template gives the boxes.
        if (bundle == null && template == null) {
            throw new IllegalArgumentException("Unable to retrieve resource bundle and columns template.");
        } else if (bundle == null) {
            throw new IllegalArgumentException("Unable to retrieve resource bundle");
        } else if (template == null) {
            throw new IllegalArgumentException("Unable to retrieve columns template.");
        }

        comboBoxes = new ArrayList<JComboBox>(template.length);


        // Must be stored as a Byte; any other type makes this cast throw ClassCastException.
        Byte imax = (Byte) getWizardData(MAX_ROWS);
        if (imax != null) {
            maxRows = imax;
        }

        bindingGroup = new BindingGroup();
        cols = ObservableCollections.observableList(new ArrayList<TableColumn>());
        renderer = new ColumnRenderer();
        optional = ObservableCollections.observableList(new ArrayList<Object>());

        JScrollPane scrollPane = new JScrollPane();
        table = new JXTable();
        table.setColumnControlVisible(true);
        table.setHorizontalScrollEnabled(true);
        scrollPane.setViewportView(table);

        // components[r] collects the label and box widgets of layout row r across all column
        // pairs, from left to right.
        ArrayList<JComponent>[] components = new ArrayList[maxRows];

        for (int i = 0; i < maxRows; i++) {
            components[i] = new ArrayList<JComponent>();

        }
        // Filling runs down the rows of one pair, then wraps to row 0 for the next pair. Example
        // with maxRows 6 and eight entries: rows 0 to 5 get pair one, and rows 0 and 1 get pair
        // two. Row 0 then holds four widgets and row 2 holds two.
        int row = 0;
        JPanel placeholder = new JPanel();
        for (Column col : template) {
            if (col.isBreak()) {
                // fill the rest of the current column pair with placeholders
                while (row < maxRows) {
                    // The shared placeholder is never added to the layout; it only pads the row
                    // lists so later entries start in the next pair's columns.
                    components[row].add(placeholder);
                    components[row++].add(placeholder);
                }
                row = 0;
                continue;
            }
            // Throws MissingResourceException if the bundle has no entry for the column's name.
            JLabel label = new JLabel(bundle.getString(col.name));
            JComboBox box = new JComboBox();
            label.setLabelFor(box);
            box.setName(col.name);
            box.setRenderer(renderer);
            comboBoxes.add(box);

            // Optional fields are bound to the list that starts with "N/A", so they can be left
            // unmapped.
            JComboBoxBinding binding = SwingBindings.createJComboBoxBinding(AutoBinding.UpdateStrategy.READ_WRITE, (List) (col.isOptional() ? optional : cols), box);
            bindingGroup.addBinding(binding);
            components[row].add(label);
            components[row++].add(box);

            if (row == maxRows) {
                row = 0;
            }
        }

        // Every pair begins at row 0, so row 0 has the most entries and sets the number of layout
        // columns.
        final int layoutColumns = components[0].size();

        final GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutocreateGaps(true);
        GroupLayout.SequentialGroup hgroup = layout.createSequentialGroup();
        for (int c = 0; c < layoutColumns; c++) {
            // Even layout columns hold labels, right-aligned against their boxes; odd ones hold
            // boxes, left-aligned.
            final int alignment = (c % 2 == 0 ? GroupLayout.TRAILING : GroupLayout.LEADING);
            GroupLayout.ParallelGroup group = layout.createParallelGroup(alignment);
            // Stops at the first row too short for column c, or at a placeholder. Rows are filled
            // from the top, so the rows below either point hold nothing for this column.
            for (int i = 0; i < components.length && c < components[i].size(); i++) {
                JComponent comp = components[i].get(c);
                if (comp instanceof JLabel) {
                    group.add(comp);
                } else if (comp instanceof JComboBox) {
                    group.add(comp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
                } else {
                    break;
                }
            }
            hgroup.add(group);
            // Adds a wider gap after each box column to set neighbouring pairs apart.
            if (c > 0 && alignment == GroupLayout.LEADING) {
                hgroup.addPreferredGap(LayoutStyle.UNRELATED);
            }
        }
        // The scroll pane spans the full width beneath the pairs and grows with the page.
        layout.setHorizontalGroup(
                layout.createParallelGroup()
                .add(hgroup)
                .add(GroupLayout.TRAILING, scrollPane, GroupLayout.DEFAULT_SIZE, 428, Short.MAX_VALUE));

        // Each non-empty row aligns its labels and boxes on a common baseline; placeholders are
        // skipped here too.
        GroupLayout.SequentialGroup verticalGroup = layout.createSequentialGroup();
        for (int i = 0; i < components.length; i++) {
            final ArrayList<JComponent> list = components[i];
            // Rows left empty because maxRows exceeds the entries are skipped.
            if (!list.isEmpty()) {
                GroupLayout.ParallelGroup group = layout.createParallelGroup(GroupLayout.BASELINE);
                for (JComponent comp : list) {
                    if (comp instanceof JLabel) {
                        group.add(comp);
                    } else if (comp instanceof JComboBox) {
                        group.add(comp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
                    }
                }
                verticalGroup.add(group);
            }
        }
        layout.setVerticalGroup(
                verticalGroup.add(scrollPane, GroupLayout.DEFAULT_SIZE, 94, Short.MAX_VALUE));

        // Binding starts only after every box's binding has been added to the group.
        bindingGroup.bind();

        // Marks the page as built, so renderingPage runs initComponents only once.
        initiated = true;
    }

    public static String getDescription() {
        return Application.getInstance().getContext().getResourceMap(ColumnMapping.class).getString("Description");
    }

    @Override
    public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
        // Returns whatever result was stored under COLUMNS_VALIDATOR, whatever step, settings or
        // wizard are passed in.
        return (WizardPanelNavResult) getWizardData(COLUMNS_VALIDATOR);
    }

    @Override
    protected void renderingPage() {
        if (!initiated) {
            initComponents();
        }
        // Same one-shot fallback as the template. If neither source has a model, the table keeps
        // the one it already shows.
        TableModel model = (TableModel) getWizardData(ReadConfig.PREVIEW);
        if (model == null) {
            model = (TableModel) UIManager.get(ReadConfig.PREVIEW);
            UIManager.put(ReadConfig.PREVIEW, null);
        }
        if (model != null)
            table.setModel(model);
        table.packAll();
        // The renderer needs the current model to turn TableColumn items into header names.
        renderer.setTableModel(table.getModel());
        cols.clear();
        // getColumns(true) includes hidden columns, so a column hidden via the column control can
        // still be chosen.
        cols.addAll(table.getColumns(true));
        optional.clear();
        // Index 0 of optional is "N/A", so optional index j is cols index j - 1.
        optional.add("N/A");
        optional.addAll(cols);
        setInitial();
    }

    private void setInitial() {
        // i walks the template, k the combo boxes, and ix the next column for a SEQUENTIAL entry.
        final int len = template.length;
        int ix = 0;
        for (int i = 0, k = 0; i < len; i++, k++) {
            int j = ix;
            final Column col = template[i];
            if (col.isBreak()) {
                // breaks have no combo box, so the box index stays put
                k--;
                continue;
            }

            // Example with five table columns and entries A (SEQUENTIAL), B (3), C (SEQUENTIAL)
            // and D (LAST, required): A gets 0, B 3, C 4 and D 4. An optional LAST entry gets
            // cols.size(), the last item of its list, and an optional entry given 0 selects "N/A".
            switch (col.index) {
                case LAST:
                    j = cols.size() - (col.isOptional() ? 0 : 1);
                    break;
                case SEQUENTIAL:
                    ix++;
                    break;
                default:
                    j = col.index;
                    ix = j + 1;
                    break;
            }
            setInitial(comboBoxes.get(k), j);
        }
    }

    /**
     * An index at or beyond the item count leaves the box's selection alone. -1, from a required
     * LAST entry with no columns, clears the selection.
     */
    private void setInitial(JComboBox c, int i) {
        if (i < c.getItemCount()) {
            c.setSelectedIndex(i);
        }
    }

    /**
     * One template entry: the bundle key used as the label text and box name, whether the box
     * offers "N/A", and its initial index rule.
     */
    public static final class Column {

        private String name;
        private boolean optional;
        private boolean breakMarker;
        private int index;

        /**
         * Used only for BREAK; name stays null and index 0.
         */
        Column() {
            breakMarker = true;
        }

        /**
         * A required field that takes the next sequential column.
         */
        public Column(String name) {
            this(name, SEQUENTIAL, false);
        }

        /**
         * index is a zero-based table column, SEQUENTIAL or LAST.
         */
        public Column(String name, int index, boolean optional) {
            if (name == null) {
                throw new NullPointerException();
            }
            this.name = name;
            this.index = index;
            this.optional = optional;
        }

        public String getName() {
            return name;
        }

        public boolean isOptional() {
            return optional;
        }

        public int getIndex() {
            return index;
        }

        boolean isBreak() {
            return breakMarker;
        }
    }
}
