package app.support;

import app.albatross.vpn.MainActivity;

/**
 * Asks the page again to show a view, as the next attempt after one that did not answer "true".
 */
public final class ScriptRetry implements Runnable {
    public final int attempt;
    public final MainActivity activity;
    public final String view;
    public final boolean start;

    public ScriptRetry(int attempt, MainActivity activity, String view, boolean start) {
        this.attempt = attempt;
        this.activity = activity;
        this.view = view;
        this.start = start;
    }

    @Override
    public void run() {
        activity.showPage(view, start, attempt + 1);
    }
}
