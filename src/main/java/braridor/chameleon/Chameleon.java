package braridor.chameleon;

import braridor.chameleon.metamorph.editor.gizmo.GizmoInputHandler;
import braridor.mclib.config.values.ValueBoolean;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;

/**
 * The mod: on start it creates its config and hooks the gizmo's input onto the event bus.
 */
@Mod(modid = Chameleon.MOD_ID, name = "Chameleon", version = "1.0.0", clientSideOnly = true)
public class Chameleon
{
    public static final String MOD_ID = "chameleon";

    /** Whether the transform gizmo replaces the axis preview in the model editors */
    public static ValueBoolean enableGizmos;

    @Mod.EventHandler
    public void preLoad(FMLPreInitializationEvent event)
    {
        enableGizmos = new ValueBoolean("enable_gizmos", true);

        MinecraftForge.EVENT_BUS.register(GizmoInputHandler.class);
    }
}
