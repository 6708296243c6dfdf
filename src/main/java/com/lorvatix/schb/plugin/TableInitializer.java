package com.lorvatix.schb.plugin;

import org.jdesktop.swingx.JXTreeTable;

/**
 * Whatever init changes on the table, restore should undo for other strategies.
 */
public interface TableInitializer {
    /**
     * Called to initialize the table model and personalize it to the strategy.
     */
    void init(JXTreeTable table);
    
    /**
     * Called to restore the table model so that all strategies keep working
     * in harmony.
     */
    void restore(JXTreeTable table);
}
