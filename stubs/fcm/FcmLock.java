// Push stand-in (Firebase Cloud Messaging is a push service that is not rebuilt here):
// the lock type the messaging client keeps.
package fcm;

public final class FcmLock {
}
