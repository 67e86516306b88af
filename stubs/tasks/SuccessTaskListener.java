// Push stand-in (Firebase Cloud Messaging is a push service that is not rebuilt here):
// runs a continuation on a task's result and completes the next task with what it returns.
package tasks;

import fcmtasks.MessagingContinuation;

import java.util.concurrent.Executor;

public final class SuccessTaskListener {
    public final Executor executor;
    public final MessagingContinuation continuation;
    public final TaskImpl next;

    public SuccessTaskListener(Executor executor, MessagingContinuation continuation, TaskImpl next) {
        this.executor = executor;
        this.continuation = continuation;
        this.next = next;
    }

    /** A failed task passes its failure on without running the continuation. */
    public void onComplete(TaskImpl task) {
        executor.execute(() -> {
            if (task.exception != null) {
                next.setException(task.exception);
                return;
            }
            try {
                next.setResult(continuation.then(task.result));
            } catch (Exception e) {
                next.setException(e);
            }
        });
    }
}
