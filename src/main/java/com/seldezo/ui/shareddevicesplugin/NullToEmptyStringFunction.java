package com.seldezo.ui.shareddevicesplugin;

import androidx.arch.core.util.Function;

import account.DefaultShiftRepository;

public final class NullToEmptyStringFunction implements Function {
  public static final NullToEmptyStringFunction INSTANCE = new NullToEmptyStringFunction();

  private NullToEmptyStringFunction() {
  }

  /**
   * Returns the name only when the repository knows it, otherwise an empty string. String.valueOf
   * turns null into "null" before the lookup.
   */
  public final Object apply(Object value) {
    String it = (String) value;
    boolean known = DefaultShiftRepository.INSTANCE.isNameKnown(String.valueOf(it));
    return !known ? "" : it;
  }
}
