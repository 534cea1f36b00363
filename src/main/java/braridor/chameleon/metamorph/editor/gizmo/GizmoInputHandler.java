package braridor.chameleon.metamorph.editor.gizmo;

import braridor.mclib.client.gui.framework.GuiBase;
import braridor.mclib.client.gui.framework.elements.IFocusedGuiElement;
import braridor.mclib.client.gui.framework.elements.input.GuiKeybinds;
import braridor.mclib.client.gui.framework.elements.input.GuiTextElement;
import braridor.mclib.client.gui.framework.elements.input.GuiTrackpadElement;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Forge event bus handler that forwards raw mouse / keyboard input to
 * {@link ModelGizmo} when it is enabled.
 *
 * <p>Input is only intercepted while a GuiBase screen is open and the gizmo is enabled.
 * Otherwise every event falls through untouched.
 */
@SideOnly(Side.CLIENT)
public class GizmoInputHandler
{
    /**
     * Handles only fresh key presses while a GuiBase screen is open and the gizmo is enabled.
     * Cancelling the Pre event keeps the key away from the screen.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onKeyboard(GuiScreenEvent.KeyboardInputEvent.Pre event)
    {
        Minecraft mc = Minecraft.func_71410_x();

        if (!(mc.field_71462_r instanceof GuiBase))
        {
            return;
        }

        if (!ModelGizmo.INSTANCE.isEnabled())
        {
            return;
        }

        // Releases and auto-repeat events are ignored, so holding G or Ctrl+Z fires once instead
        // of repeating every repeat tick.
        if (!Keyboard.getEventKeyState() || Keyboard.isRepeatEvent())
        {
            return;
        }

        int key = Keyboard.getEventKey();
        GuiBase base = (GuiBase) mc.field_71462_r;

        /* Standard text shortcuts (Ctrl+Z, Ctrl+Shift+Z / Ctrl+Y) must reach focused GUI text
         * widgets. Only consume them when no text field is active. */
        if (base.context != null)
        {
            IFocusedGuiElement active = base.context.activeElement;

            // When a text field, trackpad or keybind widget has focus, the handler returns before
            // any gizmo handling. Undo/redo and the G/R/S/X/Y/Z keys then all reach the widget.
            boolean textInput = active instanceof GuiTextElement
                || active instanceof GuiTrackpadElement
                || active instanceof GuiKeybinds;

            if (textInput)
            {
                return;
            }
        }

        /* Undo / redo: intercept before the gizmo's modal keys. */
        if (GuiScreen.func_146271_m())
        {
            if (key == Keyboard.KEY_Z)
            {
                // Ctrl+Shift+Z is checked before plain Ctrl+Z so it redoes instead of undoing.
                if (GuiScreen.func_146272_n())
                {
                    if (ModelGizmo.INSTANCE.redo())
                    {
                        event.setCanceled(true);
                        return;
                    }
                }
                else if (ModelGizmo.INSTANCE.undo())
                {
                    event.setCanceled(true);
                    return;
                }
            }
            else if (key == Keyboard.KEY_Y)
            {
                if (ModelGizmo.INSTANCE.redo())
                {
                    event.setCanceled(true);
                    return;
                }
            }
        }

        /* G / R / S are always offered to the gizmo. While a modal drag is in progress the
         * X/Y/Z axis keys and Esc are offered as well. Other keys fall through to the GUI. */
        boolean modal = ModelGizmo.INSTANCE.isModal;

        // Y is also the redo key. It only gets here as an axis key when redo did nothing or no
        // Ctrl was held.
        if (key == Keyboard.KEY_G || key == Keyboard.KEY_R || key == Keyboard.KEY_S
            || (modal && (key == Keyboard.KEY_X || key == Keyboard.KEY_Y || key == Keyboard.KEY_Z || key == Keyboard.KEY_ESCAPE)))
        {
            if (ModelGizmo.INSTANCE.handleKey(key))
            {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMouse(GuiScreenEvent.MouseInputEvent.Pre event)
    {
        Minecraft mc = Minecraft.func_71410_x();

        if (!(mc.field_71462_r instanceof GuiBase))
        {
            return;
        }

        if (!ModelGizmo.INSTANCE.isEnabled())
        {
            return;
        }

        /* Convert the framebuffer-pixel mouse position to GUI scaled coordinates. */
        ScaledResolution sr = new ScaledResolution(mc);
        // The scale is clamped to at least 1 so the division below never divides by zero. Y is
        // flipped because LWJGL counts mouse Y from the bottom of the window, while GUI
        // coordinates count from the top.
        float scaleFactor = Math.max(1.0F, sr.func_78325_e());
        float mouseX = Mouse.getX() / scaleFactor;
        float mouseY = (mc.field_71440_d - 1 - Mouse.getY()) / scaleFactor;

        int button = Mouse.getEventButton(); // -1 = drag, 0 = LMB, 1 = RMB, 2 = MMB
        boolean state = Mouse.getEventButtonState(); // true = press, false = release
        int dWheel = Mouse.getEventDWheel();

        // Scrolling over a hovered handle is passed to the gizmo but not cancelled, so the screen
        // scrolls as well. Only scrolling during a drag is swallowed.
        if (dWheel != 0 && (ModelGizmo.INSTANCE.isDragging() || ModelGizmo.INSTANCE.hoveredHandle != GizmoMode.Handle.NONE))
        {
            ModelGizmo.INSTANCE.handleScroll(dWheel);

            if (ModelGizmo.INSTANCE.isDragging())
            {
                event.setCanceled(true);

                return;
            }
        }

        // Every modal mouse event returns here. Only the confirm and cancel clicks are cancelled;
        // movement and releases still reach the GUI.
        if (ModelGizmo.INSTANCE.isModal)
        {
            /* In modal mode LMB confirms and RMB cancels the operation, while mouse
             * movement keeps updating it. */
            if (state)
            {
                if (button == 0)
                {
                    ModelGizmo.INSTANCE.confirmModal();
                    event.setCanceled(true);

                    return;
                }
                if (button == 1)
                {
                    ModelGizmo.INSTANCE.cancelModal();
                    event.setCanceled(true);

                    return;
                }
            }
            else if (button == -1)
            {
                ModelGizmo.INSTANCE.mouseDragged(mouseX, mouseY);
            }

            return;
        }

        // Outside modal mode only the left button is used; other buttons always pass through.
        if (button == 0)
        {
            /* LMB press: try to grab a gizmo handle. If one was grabbed, swallow the event so
             * the GUI behind doesn't handle it as well. */
            if (state)
            {
                if (ModelGizmo.INSTANCE.mouseClicked(mouseX, mouseY, button))
                {
                    event.setCanceled(true);
                }
            }
            /* LMB release closes the drag. */
            else if (ModelGizmo.INSTANCE.isDragging())
            {
                ModelGizmo.INSTANCE.mouseReleased();
                event.setCanceled(true);
            }
        }
        /* Drag while holding LMB — keep the gizmo tracking even if the cursor wanders off a
         * handle mid-drag. */
        else if (button == -1 && ModelGizmo.INSTANCE.isDragging())
        {
            ModelGizmo.INSTANCE.mouseDragged(mouseX, mouseY);
        }
    }

    /**
     * Updates an active handle drag every frame so the gizmo follows the cursor
     * interactively.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDrawScreen(GuiScreenEvent.DrawScreenEvent.Pre event)
    {
        // Runs on every screen without the GuiBase or enabled checks, so a drag keeps following
        // the cursor on frames with no mouse event. mouseDragged can receive the same position
        // from both hooks.
        if (ModelGizmo.INSTANCE.isDragging())
        {
            Minecraft mc = Minecraft.func_71410_x();
            ScaledResolution sr = new ScaledResolution(mc);
            float scaleFactor = Math.max(1.0F, sr.func_78325_e());
            float mouseX = Mouse.getX() / scaleFactor;
            float mouseY = (mc.field_71440_d - 1 - Mouse.getY()) / scaleFactor;

            ModelGizmo.INSTANCE.mouseDragged(mouseX, mouseY);
        }
    }

    /**
     * Draws the gizmo notification after the screen has been drawn, so it overlays it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrawScreenPost(GuiScreenEvent.DrawScreenEvent.Post event)
    {
        Minecraft mc = Minecraft.func_71410_x();

        if (!(mc.field_71462_r instanceof GuiBase))
        {
            return;
        }

        if (!ModelGizmo.INSTANCE.isEnabled())
        {
            return;
        }

        ScaledResolution sr = new ScaledResolution(mc);

        ModelGizmo.INSTANCE.renderNotification(sr);
    }
}
