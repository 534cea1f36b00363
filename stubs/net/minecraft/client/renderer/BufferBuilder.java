/* Stand-in for the game's vertex buffer (renderer): counts the vertices it is given. */
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.vertex.VertexFormat;

public class BufferBuilder
{
    public int vertices;

    /** Begin */
    public void func_181668_a(int mode, VertexFormat format)
    {
        this.vertices = 0;
    }

    /** Position */
    public BufferBuilder func_181662_b(double x, double y, double z)
    {
        return this;
    }

    /** Color, floats */
    public BufferBuilder func_181666_a(float r, float g, float b, float a)
    {
        return this;
    }

    /** Color, bytes */
    public BufferBuilder func_181669_b(int r, int g, int b, int a)
    {
        return this;
    }

    /** End vertex */
    public void func_181675_d()
    {
        this.vertices++;
    }
}
