/* Stand-in for the game's vertex formats (renderer). */
package net.minecraft.client.renderer.vertex;

public class DefaultVertexFormats
{
    /** Position and color */
    public static final VertexFormat field_181706_f = new VertexFormat();
}
