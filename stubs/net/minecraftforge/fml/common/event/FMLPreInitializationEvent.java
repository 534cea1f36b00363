/* Stand-in for Forge's first mod start event. */
package net.minecraftforge.fml.common.event;

public class FMLPreInitializationEvent
{}
