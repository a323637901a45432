package com.seldezo.ui.shareddevicesplugin;

import androidx.arch.core.util.Function;

import account.DefaultShiftRepository;

public final class KnownNameOrEmptyFunction implements Function {
  public static final KnownNameOrEmptyFunction INSTANCE = new KnownNameOrEmptyFunction();

  private KnownNameOrEmptyFunction() {
  }

  /**
   * Returns the name only when the repository knows it, otherwise an empty string. String.valueOf
   * turns null into "null" before the lookup.
   */
  public final Object apply(Object value) {
    String name = (String) value;
    boolean known = DefaultShiftRepository.INSTANCE.isNameKnown(String.valueOf(name));
    return !known ? "" : name;
  }
}
