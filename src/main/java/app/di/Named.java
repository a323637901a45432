/*
 * Method annotation carrying a required string name, recorded in class files but not available at
 * runtime.
 */
package app.di;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface Named {

  String value();
}
