package app.support;

/**
 * Plain mutable fields with no locking or validation.
 */
public final class StatusRecord
{
    public String name;
    public boolean flag;
    public int level;
    public long startTime;
    public int count;
    public boolean active;
    public long updatedAt;
}
