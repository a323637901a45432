package components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marker annotation for types.
 */
@Target(ElementType.TYPE)
@dagger.hilt.GeneratesRootInput
public @interface RootMarker {}
