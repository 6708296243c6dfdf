/*
 * Supplies the text that SwingX autocompletion matches against: null becomes an empty string,
 * Namable items give their name, strings are looked up as keys in the MainView resource bundle,
 * and anything else uses toString.
 */
package com.lorvatix.schb.swing;

import com.lorvatix.schb.Namable;

import java.util.ResourceBundle;

import org.jdesktop.swingx.autocomplete.ObjectToStringConverter;

public class NamableConverter extends ObjectToStringConverter {
    @Override
    public String getPreferredStringForItem(Object o) {
        if (o == null)
            return "";
        if (o instanceof Namable)
            return ((Namable)o).getName();
        // A string with no matching key in the bundle makes getString throw
        // MissingResourceException instead of falling back to the raw string.
        if (o instanceof String)
            o = ResourceBundle.getBundle("com.lorvatix.schb.resources.MainView").getString(o.toString());
        return o.toString();
    }
    
}
