/*
 * Argument checks that return the checked value, so a check can wrap an expression in an
 * assignment or a call.
 */
package ru.pelraro.mrgservice.internal.utils;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public final class Preconditions {
  /**
   * The message goes through String.valueOf, so a null errorMessage becomes the text "null" rather
   * than causing another failure.
   */
  public static <T extends CharSequence> T checkStringNotEmpty(T string, Object errorMessage) {
    if (MRGSStringUtils.isEmpty(string)) {
      throw new IllegalArgumentException(String.valueOf(errorMessage));
    }
    return string;
  }

  public static <T> T checkNotNull(T reference, Object errorMessage) {
    if (reference == null) {
      throw new NullPointerException(String.valueOf(errorMessage));
    }

    return reference;
  }

  private Preconditions() {}
}
