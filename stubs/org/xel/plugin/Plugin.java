/*
 * Stands in for the org.xel.plugin library (served by no registry); written from the project's
 * callers: Main, ProjectImpl and swing/wizard/SelectPlugin.
 */
package org.xel.plugin;

/**
 * A plug-in read from a description file: a name, a type and the name of its class. The class is
 * looked up on demand through the context class loader (the application's own when there is
 * none).
 */
public class Plugin {
    private final String name;
    private final String type;
    private final String className;
    /** The loaded class; null until load() and again after unload(). */
    private Class<?> loaded;

    Plugin(String name, String type, String className) {
        this.name = name;
        this.type = type;
        this.className = className;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * @return the plug-in's class, ready for newInstance(); the caller names the type it expects.
     * @throws ClassNotFoundException if the described class cannot be found
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> Class<T> load() throws ClassNotFoundException {
        if (loaded == null) {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null)
                cl = Plugin.class.getClassLoader();
            loaded = Class.forName(className, true, cl);
        }
        return (Class<T>) loaded;
    }

    /** Forgets the loaded class; a later load() looks it up again. */
    public synchronized void unload() {
        loaded = null;
    }

    @Override
    public String toString() {
        return name + " (" + type + ": " + className + ")";
    }
}
