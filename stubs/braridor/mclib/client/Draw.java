/* Stand-in (a working replacement) for mclib's drawing helpers: the axis preview, three colored lines from the
 * origin through the game's buffer (the coremod replaces this body). */
package braridor.mclib.client;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

public class Draw
{
    public static void axis(float length)
    {
        Tessellator tessellator = Tessellator.func_178181_a();
        BufferBuilder buffer = tessellator.func_178180_c();

        buffer.func_181668_a(1, DefaultVertexFormats.field_181706_f);
        buffer.func_181662_b(0, 0, 0).func_181666_a(1, 0, 0, 1).func_181675_d();
        buffer.func_181662_b(length, 0, 0).func_181666_a(1, 0, 0, 1).func_181675_d();
        buffer.func_181662_b(0, 0, 0).func_181666_a(0, 1, 0, 1).func_181675_d();
        buffer.func_181662_b(0, length, 0).func_181666_a(0, 1, 0, 1).func_181675_d();
        buffer.func_181662_b(0, 0, 0).func_181666_a(0, 0, 1, 1).func_181675_d();
        buffer.func_181662_b(0, 0, length).func_181666_a(0, 0, 1, 1).func_181675_d();
        tessellator.func_78381_a();
    }
}
