/*
 * Checks at run time whether an object has a given function arity, and throws ClassCastException
 * when it does not. a returns its argument unchanged if it is null or passes c. Otherwise f builds
 * the message and g throws it, routing the exception through d first. b reads the arity from p's
 * getArity, or from which of 23 kotlin.jvm.b types the object is an instance of, mapping them to 0
 * through 22.
 */
package kotlin.jvm.internal;

public class v {
    /**
     * The exception is handed to q.k together with this class's name, and whatever q.k returns is
     * what gets thrown.
     */
    private static <T extends Throwable> T d(T exception) {
        return q.k(exception, v.class.getName());
    }

    /**
     * Never returns normally, but the ClassCastException return type lets callers write throw
     * e(...).
     */
    public static ClassCastException e(ClassCastException exception) {
        throw d(exception);
    }

    /**
     * Example: a(obj, 2) on a non-null obj that fails c throws with the message "<class name>
     * cannot be cast to kotlin.jvm.functions.Function2".
     */
    public static Object a(Object obj, int arity) {
        if (obj != null && !c(obj, arity)) {
            f(obj, "kotlin.jvm.functions.Function" + arity);
        }
        return obj;
    }

    /**
     * Both conditions must hold, so an object of a matching type that is not a kotlin.a_2 still
     * fails.
     */
    public static boolean c(Object obj, int arity) {
        return obj instanceof kotlin.a_2 && b(obj) == arity;
    }

    /**
     * Types are tested in this order and the first match wins, so p's own getArity takes
     * precedence over any later match.
     */
    public static int b(Object obj) {
        if (obj instanceof p) {
            return ((p) obj).getArity();
        }
        if (obj instanceof kotlin.jvm.b.a_2) {
            return 0;
        }
        if (obj instanceof kotlin.jvm.b.l) {
            return 1;
        }
        if (obj instanceof kotlin.jvm.b.p) {
            return 2;
        }
        if (obj instanceof kotlin.jvm.b.q) {
            return 3;
        }
        if (obj instanceof kotlin.jvm.b.r) {
            return 4;
        }
        if (obj instanceof kotlin.jvm.b.s) {
            return 5;
        }
        if (obj instanceof kotlin.jvm.b.t) {
            return 6;
        }
        if (obj instanceof kotlin.jvm.b.u) {
            return 7;
        }
        if (obj instanceof kotlin.jvm.b.v) {
            return 8;
        }
        if (obj instanceof kotlin.jvm.b.w) {
            return 9;
        }
        if (obj instanceof kotlin.jvm.b.b_2) {
            return 10;
        }
        if (obj instanceof kotlin.jvm.b.c) {
            return 11;
        }
        if (obj instanceof kotlin.jvm.b.d) {
            return 12;
        }
        if (obj instanceof kotlin.jvm.b.e) {
            return 13;
        }
        if (obj instanceof kotlin.jvm.b.f) {
            return 14;
        }
        if (obj instanceof kotlin.jvm.b.g) {
            return 15;
        }
        if (obj instanceof kotlin.jvm.b.h) {
            return 16;
        }
        if (obj instanceof kotlin.jvm.b.i) {
            return 17;
        }
        if (obj instanceof kotlin.jvm.b.j) {
            return 18;
        }
        if (obj instanceof kotlin.jvm.b.k) {
            return 19;
        }
        if (obj instanceof kotlin.jvm.b.m) {
            return 20;
        }
        if (obj instanceof kotlin.jvm.b.n) {
            return 21;
        }
        if (obj instanceof kotlin.jvm.b.o) {
            return 22;
        }
        // Unmatched objects get -1, so c rejects them unless the requested arity is itself -1.
        return -1;
    }

    public static void f(Object obj, String typeName) {
        // A null obj yields the message "null cannot be cast to" followed by the type name.
        g((obj == null ? "null" : obj.getClass().getName()) + " cannot be cast to " + typeName);
    }

    public static void g(String message) {
        throw e(new ClassCastException(message));
    }
}
