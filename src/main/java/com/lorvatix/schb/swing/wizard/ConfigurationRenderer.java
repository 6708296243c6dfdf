package com.lorvatix.schb.swing.wizard;

import com.lorvatix.schb.plugin.Configuration;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a strategy configuration by its description. Any other value goes to the default renderer
 * unchanged.
 */
public class ConfigurationRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        if (value instanceof Configuration)
            value = ((Configuration) value).getDescription();
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
