package components;

import dagger.hilt.internal.GeneratedComponentManager;

/**
 * A Hilt component manager that also exposes the manager it hands on to.
 *
 */
public interface ParentProvider extends GeneratedComponentManager<Object> { GeneratedComponentManager<?> getParent(); }
