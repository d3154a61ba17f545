/*
 * Forwards four static int methods to the methods of the same name on its superclass f and returns
 * their results unchanged.
 */
package kotlin.u;

public final class d extends f {
    public static int a(int value, int other) {
        return f.a(value, other);
    }

    public static int b(int value, int other) {
        return f.b(value, other);
    }

    public static a_2 c(int start, int end) {
        return f.c(start, end);
    }

    public static c d(int start, int end) {
        return f.d(start, end);
    }
}
