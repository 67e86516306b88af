// Push stand-in (Firebase Cloud Messaging is a push service that is not rebuilt here):
// its argument checks.
package a0;

public final class r_2 {
    /** Returns the value, or throws with the message when it is null or empty. */
    public static String c(String value, Object message) {
        if (value == null || value.isEmpty()) throw new IllegalArgumentException(String.valueOf(message));
        return value;
    }
}
