/*
 * Stateless singleton function. It maps a CharSequence to Boolean TRUE when it has at least one
 * character, FALSE when it is empty, and null when the input is null.
 */
package com.seldezo.ui.shareddevicesplugin;

import androidx.arch.core.util.Function;

public final class NotEmptyCharSequenceFunction implements Function {
  public static final NotEmptyCharSequenceFunction INSTANCE = new NotEmptyCharSequenceFunction();

  private NotEmptyCharSequenceFunction() {
  }

  public final Object apply(Object value) {
    CharSequence cs = (CharSequence) value;
    return cs != null ? Boolean.valueOf(cs.length() > 0) : null;
  }
}
