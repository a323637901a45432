package components;

/**
 * The application-wide component that modules and entry points install in; its bindings live as
 * long as the application.
 */
public interface AppComponent {}
