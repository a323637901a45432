package app.di;

/**
 * The component that the plug-ins install in: their bindings live as long as the plug-in host.
 */
public interface PluginComponent {}
