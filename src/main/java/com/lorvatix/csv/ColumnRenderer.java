/*
 * Renders combo box entries that are table columns by their header text from the attached table
 * model. The name is looked up by model index, so reordering columns in the view does not change
 * it. Other values, such as the "N/A" string, and all values while no model is set, reach the
 * default list renderer unchanged.
 */
package com.lorvatix.csv;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class ColumnRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 2005093382;

    private TableModel model;

    public TableModel getTableModel() {
        return model;
    }

    public void setTableModel(TableModel tableModel) {
        this.model = tableModel;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        if (value instanceof TableColumn && (model != null)) {
            final TableColumn c = (TableColumn) value;
            value = model.getColumnName(c.getModelIndex());
            // A blank header is shown as a single space so the entry still has text.
            if ("".equals(value)) {
                value = " ";
            }
        }
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
