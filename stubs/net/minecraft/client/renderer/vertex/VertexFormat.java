/* Stand-in for the game's vertex format (renderer): a type only. */
package net.minecraft.client.renderer.vertex;

public class VertexFormat
{}
