/*
 * Documented marker annotation that the compiler discards, so it affects only the source.
 */
package app.di;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface Internal {
}
