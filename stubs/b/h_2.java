// Stand-in for a library internal that the app names under a short generated name; only branches
// that nothing in this project reaches use it, so it holds just the members those lines touch.
package b;

public class h_2 {
    public static final Object g = new Object();
    public static final h_2 f = new h_2();

    public boolean b(Object future, Object expected, Object value) {
        return false;
    }

    public static void c(Object future) {
    }
}
