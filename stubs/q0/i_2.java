// Stand-in for a library internal that the app names under a short generated name; only branches
// that nothing in this project reaches use it, so it holds just the members those lines touch.
package q0;

public class i_2 {
    public i_2 a;

    public void a(Object result) {
    }

    public void j(Exception e) {
    }
}
