/*
 * Declares one public int constant in a final class that has no methods.
 */
package io.github.inflationx.viewpump;

public final class e {
    public static final int a = 2131297114;
}
