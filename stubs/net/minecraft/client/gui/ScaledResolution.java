/* Stand-in for the game's GUI scale: the automatic scale, the largest factor that keeps the
 * scaled display at least 320 by 240. */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class ScaledResolution
{
    private final int scaleFactor;
    private final int scaledWidth;

    public ScaledResolution(Minecraft mc)
    {
        int factor = 1;

        while (mc.field_71443_c / (factor + 1) >= 320 && mc.field_71440_d / (factor + 1) >= 240)
        {
            factor++;
        }

        this.scaleFactor = factor;
        this.scaledWidth = (int) Math.ceil(mc.field_71443_c / (double) factor);
    }

    /** Scale factor */
    public int func_78325_e()
    {
        return this.scaleFactor;
    }

    /** Scaled width */
    public int func_78326_a()
    {
        return this.scaledWidth;
    }
}
