// Push stand-in (Firebase Cloud Messaging is a push service that is not rebuilt here):
// the options the default app is set up with.
package r0;

public final class h_2 {
}
