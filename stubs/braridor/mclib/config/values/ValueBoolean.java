/* Stand-in (a working replacement) for mclib's boolean config value. */
package braridor.mclib.config.values;

public class ValueBoolean
{
    public final String id;

    private boolean value;

    public ValueBoolean(String id, boolean defaultValue)
    {
        this.id = id;
        this.value = defaultValue;
    }

    public boolean get()
    {
        return this.value;
    }

    public void set(boolean value)
    {
        this.value = value;
    }
}
