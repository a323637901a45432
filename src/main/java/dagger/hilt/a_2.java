package dagger.hilt;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Class retention keeps it in class files for build-time tools, but reflection cannot see it.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
@d_2
public @interface a_2 {
  /**
   * The parent base type, or {@link b9.b_2} if there is none.
   */
  Class<?> parent() default b9.b_2.class;

  @Retention(RetentionPolicy.CLASS)
  @Target(ElementType.TYPE)
  @d_2
  @interface a_3 {}
}
