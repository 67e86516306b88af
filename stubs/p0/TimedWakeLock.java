// Stand-in for a library internal that the app names under a short generated name; only branches
// that nothing in this project reaches use it, so it holds just the members those lines touch.
package p0;

public class TimedWakeLock {
    public final Object lock = new Object();
    public String tag;
    public int count;

    public boolean isHeld() {
        return count > 0;
    }

    public void releaseTracked() {
    }

    public void releaseOnce() {
        count--;
    }
}
