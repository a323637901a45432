/*
 * Type annotation naming one class; with the default retention, it stays in class files.
 */
package app.di;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface Binds {

  Class<?> value();
}
