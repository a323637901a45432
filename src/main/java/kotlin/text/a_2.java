/*
 * Two character helpers: radix validation and a whitespace test.
 */
package kotlin.text;

import annotations.ApiMarker;

import ranges.IntInterval;

public final class a_2 extends b_2 {
   @ApiMarker
   public static int b(int radix) {
      // Returns the radix when it lies in the IntInterval from 2 to 36, e.g. 16; 1 or 37 throws
      // IllegalArgumentException naming the radix and the range.
      if (!(new IntInterval(2, 36)).contains(radix)) {
         throw new IllegalArgumentException(new StringBuilder("radix ").append(radix).append(" was not in valid range ").append(new IntInterval(2, 36)).toString());
      } else {
         return radix;
      }
   }

   public static boolean c(char ch) {
      boolean result;
      // True for Java whitespace or Unicode space characters, so the non-breaking space U+00A0
      // counts even though Character.isWhitespace rejects it.
      if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }
}
