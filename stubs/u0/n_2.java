// Stand-in for a library internal that the app names under a short generated name; only branches
// that nothing in this project reaches use it, so it holds just the members those lines touch.
package u0;

public class n_2 {
    public static final f1.a_2 d = null;
    public g1.g_2 a;
    public f1.a_2 b;
}
