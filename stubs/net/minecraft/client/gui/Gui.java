/* Stand-in for the game's GUI drawing helpers; filling a rectangle is the renderer's work and
 * draws nothing here. */
package net.minecraft.client.gui;

public class Gui
{
    /** Fill a rectangle */
    public static void func_73734_a(int left, int top, int right, int bottom, int color)
    {}
}
