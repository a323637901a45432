package components;

/**
 * A {@code Provider} that also exposes another {@code Provider}.
 *
 */
public interface ParentProvider extends Provider<Object> { Provider<?> getParent(); }
