/*
 * Each static method passes its arguments unchanged to the method of the same name on t, k or s
 * and returns that method's result.
 */
package kotlin.text;

import java.io.IOException;

public final class j extends v {
    public static String A(String text, char ch, String value, int flags, Object extra) {
        return t.A(text, ch, value, flags, extra);
    }

    /**
     * Any IOException thrown by k.a passes straight through to the caller.
     */
    public static <T> void a(Appendable appendable, T element, kotlin.jvm.b.l<? super T, ? extends CharSequence> transform)
            throws IOException {
        k.a(appendable, element, transform);
    }

    public static String d(CharSequence sequence, int count) {
        return s.d(sequence, count);
    }

    public static boolean g(CharSequence sequence, CharSequence other, boolean ignoreCase, int flags, Object extra) {
        return t.g(sequence, other, ignoreCase, flags, extra);
    }

    public static int o(CharSequence sequence, char ch, int startIndex, boolean ignoreCase, int flags, Object extra) {
        return t.o(sequence, ch, startIndex, ignoreCase, flags, extra);
    }
}
