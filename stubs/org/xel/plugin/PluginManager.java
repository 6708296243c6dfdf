/*
 * Stands in for the org.xel.plugin library (served by no registry); written from the project's
 * callers: Main, ProjectImpl and swing/wizard/SelectPlugin.
 */
package org.xel.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the plug-ins read by loadDirectory. Each "*.properties" file of the folder describes one
 * plug-in with the keys "name", "type" and "class" (the fully qualified class name); files
 * missing one of them are skipped with a warning.
 */
public class PluginManager implements Iterable<Plugin> {
    private final List<Plugin> plugins = new CopyOnWriteArrayList<Plugin>();

    /**
     * Reads the descriptions in the folder, in file name order. A missing folder adds nothing.
     *
     * @throws IOException if a description cannot be read
     */
    public void loadDirectory(File dir) throws IOException {
        File[] files = dir.listFiles((d, n) -> n.endsWith(".properties"));
        if (files == null) {
            Logger.getLogger(PluginManager.class.getName()).log(Level.WARNING, "No plug-in folder {0}", dir.getAbsolutePath());
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
            String name = p.getProperty("name"), type = p.getProperty("type"), cls = p.getProperty("class");
            if (name == null || type == null || cls == null) {
                Logger.getLogger(PluginManager.class.getName()).log(Level.WARNING, "Incomplete plug-in description {0}", f);
                continue;
            }
            plugins.add(new Plugin(name.trim(), type.trim(), cls.trim()));
        }
    }

    public Iterator<Plugin> iterator() {
        return plugins.iterator();
    }
}
