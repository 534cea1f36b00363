/* Stand-in for the game client (host program): holds the running instance, the open screen,
 * the display size and the font, and nothing else of the game. */
package net.minecraft.client;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;

public class Minecraft
{
    private static final Minecraft INSTANCE = new Minecraft();

    /** Current screen */
    public GuiScreen field_71462_r;

    /** Display width and height in pixels */
    public int field_71443_c = 854;
    public int field_71440_d = 480;

    /** Font */
    public FontRenderer field_71466_p = new FontRenderer();

    /** The running instance */
    public static Minecraft func_71410_x()
    {
        return INSTANCE;
    }
}
