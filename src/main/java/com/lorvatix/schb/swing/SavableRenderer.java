package com.lorvatix.schb.swing;

import com.lorvatix.schb.mvc.Model;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a model of the save dialog's list by its name. Any other value goes to the default
 * renderer unchanged.
 */
public class SavableRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        if (value instanceof Model)
            value = ((Model) value).getName();
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
