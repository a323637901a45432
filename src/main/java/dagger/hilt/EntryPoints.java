/*
 * Casts a component object to a requested entry point interface, unwrapping holders until it
 * reaches an object that can be cast. An x8.b_2 is cast directly, an x8.c_2 is unwrapped through
 * f0() and the lookup repeats on the result, and anything else raises IllegalStateException.
 */
package dagger.hilt;

import ba.g_2;

import java.lang.annotation.Annotation;

/**
 * Helpers for looking up entry points on component holders.
 */
public final class EntryPoints {
  /** Returns an instance of {@code entryPoint} associated with the given component. */
  @g_2
  public static <T> T get(Object component, Class<T> entryPoint) {
    if (component instanceof x8.b_2) {
      if (component instanceof x8.g_2) {
        boolean isEarlyEntryPoint = false;
        for (Annotation annotation : entryPoint.getAnnotations()) {
          // Compares by canonical name, so no class reference to EarlyEntryPoint is needed here; a
          // match makes the first argument passed to x8.f_2.a false.
          if (annotation.annotationType().getCanonicalName()
              .contentEquals("dagger.hilt.android.EarlyEntryPoint")) {
            isEarlyEntryPoint = true;
            break;
          }
        }
        x8.f_2.a(
            !isEarlyEntryPoint,
            "Interface, %s, annotated with @EarlyEntryPoint should be called with"
                + " EarlyEntryPoints.get() rather than EntryPoints.get()",
            entryPoint.getCanonicalName());
      }
      // Class.cast throws ClassCastException if the component does not implement the requested
      // interface.
      return entryPoint.cast(component);
    } else if (component instanceof x8.c_2) {
      Object otherCompoment = ((x8.c_2) component).f0();
      return get(otherCompoment, entryPoint);
    } else {
      throw new IllegalStateException(
          String.format(
              "Given component holder %s does not implement %s or %s",
              component.getClass(), x8.b_2.class, x8.c_2.class));
    }
  }
}
