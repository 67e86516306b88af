// Push stand-in (Firebase Cloud Messaging is a push service that is not rebuilt here):
// the executor continuations default to.
package tasks;

import executors.Executor2;

public final class DefaultExecutors {
    public static final Executor2 executor = new Executor2();
}
