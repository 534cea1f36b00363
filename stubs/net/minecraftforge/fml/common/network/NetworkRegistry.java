/* Stand-in for Forge's network registry: a channel table for each side, made over
 * Side.values(). */
package net.minecraftforge.fml.common.network;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.fml.relauncher.Side;

public class NetworkRegistry
{
    public final Map<Side, Map<String, Object>> channels = new EnumMap<Side, Map<String, Object>>(Side.class);

    public NetworkRegistry()
    {
        for (Side side : Side.values())
        {
            this.channels.put(side, new HashMap<String, Object>());
        }
    }
}
