// Stand-in for an obfuscated precondition helper from the app maker's libraries: h(x) checks that
// x is not null and returns it.
package c.a.b.a;

public final class c_2 {
    private c_2() {
    }

    public static <T> T h(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
