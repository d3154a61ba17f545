/*
 * Widens signed ints to longs holding their unsigned 32-bit value.
 */
package com.galsaza.utils.bits;

public class BitUtil {
  /**
   * The mask keeps only the low 32 bits, so -1 becomes 4294967295.
   */
  public static long widen(int x) {
    return x & 0xFFFFFFFFL;
  }
}
