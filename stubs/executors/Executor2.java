// Push stand-in (Firebase Cloud Messaging is a push service that is not rebuilt here):
// the executor continuations run on; it runs them on the calling thread.
package executors;

import java.util.concurrent.Executor;

public final class Executor2 implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
