/*
 * Renders list cells by swapping each value for its display text before the default renderer draws
 * it: Namable values show their name, and strings are translated as keys through the MainView
 * resource bundle.
 */
package com.lorvatix.schb.swing;

import com.lorvatix.schb.Namable;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class NamableRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        if (value instanceof Namable)
            value = ((Namable)value).getName();
        else if (value instanceof String)
            value = ResourceBundle.getBundle("com.lorvatix.schb.resources.MainView").getString(value.toString());

        // Other values, including null, reach the default renderer unchanged and get its own text
        // handling.
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
