/* Stand-in for the game's screen base class. LWJGL's keyboard answers only with a display, so
 * the Ctrl and Shift state is kept here, set by the host's input. */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class GuiScreen extends Gui
{
    /** Modifier state, set by the host's input */
    public static boolean ctrlDown;
    public static boolean shiftDown;

    public Minecraft field_146297_k;
    public int field_146294_l;
    public int field_146295_m;

    /** Whether Ctrl is held */
    public static boolean func_146271_m()
    {
        return ctrlDown;
    }

    /** Whether Shift is held */
    public static boolean func_146272_n()
    {
        return shiftDown;
    }

    /** Opened by the game with its size: stores it and inits the screen */
    public void func_146280_a(Minecraft mc, int width, int height)
    {
        this.field_146297_k = mc;
        this.field_146294_l = width;
        this.field_146295_m = height;
        this.func_73866_w_();
    }

    /** Init */
    public void func_73866_w_()
    {}

    /** Draw */
    public void func_73863_a(int mouseX, int mouseY, float partialTicks)
    {}

    /** Mouse press */
    protected void func_73864_a(int mouseX, int mouseY, int button)
    {}

    /** Mouse release */
    protected void func_146286_b(int mouseX, int mouseY, int button)
    {}

    /** Key press */
    protected void func_73869_a(char typedChar, int keyCode)
    {}
}
