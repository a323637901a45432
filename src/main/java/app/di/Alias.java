/*
 * Type annotation carrying an optional string value, empty by default, that is kept in class files
 * but not visible to reflection at runtime.
 */
package app.di;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Alias {
  String value() default "";
}
