/* Stand-in (a working replacement) for mclib's color: four float channels. */
package braridor.mclib.utils;

public class Color
{
    public float r;
    public float g;
    public float b;
    public float a;

    public Color(float r, float g, float b, float a)
    {
        this.set(r, g, b, a);
    }

    public void set(float r, float g, float b, float a)
    {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }
}
