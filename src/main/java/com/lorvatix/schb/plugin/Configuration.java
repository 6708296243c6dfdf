package com.lorvatix.schb.plugin;

import java.util.Map;

import org.netbeans.spi.wizard.DeferredWizardResult;

/**
 * 
 * A data provider will allow users to configure how they want to load objects
 * using getPages.
 * 
 */
public interface Configuration {
    /**
     * @return an array of wizard classes to load in order to configure the
     * strategy's config ui component.
     */
    Class[] getPages();
    
    /**
     * @return an importer of the configuration's objects.
     */
    DeferredWizardResult getImporter();
    
    /**
     * @return an updater to refresh the configuration's objects.
     */
    DeferredWizardResult getUpdater();
    
    String getDescription();
    
    boolean isFileBased();
    
    /**
     * Only a Map of Object to Object fits these wildcards; implementations may put any entries,
     * but read them back as Object.
     */
    void setup(Map<? super Object, ? super Object> objects);
}
