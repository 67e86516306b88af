/*
 * Plain mutable holder of status fields with no logic; unset fields start as null, false or zero.
 */
package app.support;

public final class StatusRecord
{
    public String version;
    public boolean running;
    public int dismissals;
    public long lastPosted;
    public int count;
    public boolean stopped;
    public long notBefore;
}
