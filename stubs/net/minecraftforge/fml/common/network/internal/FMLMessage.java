/* Stand-in for Forge's internal network message: reads a side back from its written ordinal
 * through Side.values(). */
package net.minecraftforge.fml.common.network.internal;

import net.minecraftforge.fml.relauncher.Side;

public class FMLMessage
{
    public static Side readSide(int ordinal)
    {
        return Side.values()[ordinal];
    }
}
