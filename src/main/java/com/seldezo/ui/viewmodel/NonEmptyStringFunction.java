/*
 * Function that returns true for a non-null, non-empty String and false for null or empty input.
 * The result is an autoboxed Boolean and is never null.
 */
package com.seldezo.ui.viewmodel;

import androidx.arch.core.util.Function;

public final class NonEmptyStringFunction implements Function {
  public final AdvancedViewModelActivity activity;

  public final Object apply(Object value) {
    String text = (String) value;
    return !(text == null || text.length() == 0);
  }

  public NonEmptyStringFunction(AdvancedViewModelActivity activity) {
    this.activity = activity;
  }
}
