/* Stand-in for the game's tessellator (renderer): one shared buffer; drawing sends nothing to a
 * GPU and only empties the buffer. */
package net.minecraft.client.renderer;

public class Tessellator
{
    private static final Tessellator INSTANCE = new Tessellator();

    private final BufferBuilder buffer = new BufferBuilder();

    /** Instance */
    public static Tessellator func_178181_a()
    {
        return INSTANCE;
    }

    /** Buffer */
    public BufferBuilder func_178180_c()
    {
        return this.buffer;
    }

    /** Draw */
    public void func_78381_a()
    {
        this.buffer.vertices = 0;
    }
}
