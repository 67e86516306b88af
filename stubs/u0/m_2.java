// Stand-in for a library internal that the app names under a short generated name; only branches
// that nothing in this project reaches use it, so it holds just the members those lines touch.
package u0;

public class m_2 {
    public java.util.Set a = new java.util.HashSet();
    public java.util.Set b;
}
