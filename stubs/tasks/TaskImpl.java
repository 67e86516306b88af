// Push stand-in (Firebase Cloud Messaging is a push service that is not rebuilt here):
// a task that completes once; listeners added to it run when it is complete and flushed.
package tasks;

import java.util.ArrayList;
import java.util.List;

public final class TaskImpl {
    public final List<SuccessTaskListener> listeners = new ArrayList<>();
    public boolean complete;
    public Object result;
    public Exception exception;

    public synchronized void setResult(Object value) {
        complete = true;
        result = value;
        flushIfComplete();
    }

    public synchronized void setException(Exception e) {
        complete = true;
        exception = e;
        flushIfComplete();
    }

    /** Runs and drops the waiting listeners once the task is complete. */
    public synchronized void flushIfComplete() {
        if (!complete) return;
        List<SuccessTaskListener> waiting = new ArrayList<>(listeners);
        listeners.clear();
        for (SuccessTaskListener listener : waiting) listener.onComplete(this);
    }
}
