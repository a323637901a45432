package components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker annotation for types, kept in class files.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
@dagger.hilt.GeneratesRootInput
public @interface ComponentMarker {}
