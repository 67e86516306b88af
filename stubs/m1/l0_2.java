// Stand-in for a library internal that the app names under a short generated name; only branches
// that nothing in this project reaches use it, so it holds just the members those lines touch.
package m1;

import android.content.Intent;

public class l0_2 {
    public Intent a;
    public l0_2 b;

    public void c(Object result) {
    }
}
