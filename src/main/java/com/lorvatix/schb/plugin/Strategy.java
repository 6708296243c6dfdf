package com.lorvatix.schb.plugin;

import org.netbeans.spi.wizard.DeferredWizardResult;

/**
 * A strategy groups configurations with one table initializer; hasUpdater reports whether
 * getUpdater has an updater to offer.
 */
public interface Strategy {
    /**
     * @return an array of configurations to give users specific and useful
     * parameters to load objects from.
     */
    Configuration[] getConfigurations();
    
    /**
     * @return a tree table initializer to style the strategy's table.
     */
    TableInitializer getTableInitializer();
    
    /**
     * @return true if there is an updater available for this strategy.
     */
    boolean hasUpdater();
    
    /**
     * @return an updater to refresh objects from the strategy's current configuration.
     */
    DeferredWizardResult getUpdater();
}
