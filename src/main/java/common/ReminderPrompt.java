package common;

/**
 * A plan reminder to post: kind "m10" (the plan ends) or "m3" (data almost used up), its title,
 * text and the label of its dismiss action.
 */
public final class ReminderPrompt {
    public final String kind;
    public final String title;
    public final String body;
    public final String action;

    public ReminderPrompt(String kind, String title, String body, String action) {
        this.kind = kind;
        this.title = title;
        this.body = body;
        this.action = action;
    }
}
