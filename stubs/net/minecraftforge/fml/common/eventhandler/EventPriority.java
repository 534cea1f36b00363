/* Stand-in for Forge's event priorities, first to last. */
package net.minecraftforge.fml.common.eventhandler;

public enum EventPriority
{
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
