/*
 * Declares a three-element int array and three int constants, 0 to 2.
 */
package me.grantland.widget;

public final class b_2 {
    public static final int b = 0;
    public static final int c = 1;
    public static final int d = 2;
    public static final int[] a = {2130969125, 2130969188, 2130969303};
}
