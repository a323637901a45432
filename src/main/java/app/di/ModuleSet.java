/*
 * Type annotation holding a list of strings, empty by default, that is kept in class files but not
 * at runtime.
 */
package app.di;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface ModuleSet {
  String[] value() default {};
}
