/*
 * Stand-in for gomobile's go.Seq runtime, which ties Java proxies to Go objects by reference
 * number. The Go engine is not built here (its stand-in is ShadowMobile), so there are no Go-side
 * objects to count or release: only the members the bindings call, each with nothing to do.
 */
package go;

public abstract class Seq {
	private Seq() {}

	// Loading this class is all the bindings need from it.
	public static void touch() {}

	public static void trackGoRef(int refnum, Proxy proxy) {}

	public static void incGoRef(int refnum, Proxy proxy) {}

	// A Java object standing for a Go one.
	public interface Proxy {
		int incRefnum();
	}
}
