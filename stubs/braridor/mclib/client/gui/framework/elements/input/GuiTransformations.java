/* Stand-in (a working replacement) for mclib's transformation editor: translate, rotate (degrees) and scale
 * fields, filled by fillSetT/R/S, and the orientation that the editor rotates in. */
package braridor.mclib.client.gui.framework.elements.input;

import braridor.mclib.client.gui.framework.elements.GuiElement;

import net.minecraft.client.Minecraft;

public class GuiTransformations extends GuiElement
{
    public GuiTrackpadElement tx;
    public GuiTrackpadElement ty;
    public GuiTrackpadElement tz;
    public GuiTrackpadElement rx;
    public GuiTrackpadElement ry;
    public GuiTrackpadElement rz;
    public GuiTrackpadElement sx;
    public GuiTrackpadElement sy;
    public GuiTrackpadElement sz;

    public GuiTransformations(Minecraft mc)
    {
        super(mc);
        this.add(this.tx = new GuiTrackpadElement(mc), this.ty = new GuiTrackpadElement(mc), this.tz = new GuiTrackpadElement(mc));
        this.add(this.rx = new GuiTrackpadElement(mc), this.ry = new GuiTrackpadElement(mc), this.rz = new GuiTrackpadElement(mc));
        this.add(this.sx = new GuiTrackpadElement(mc), this.sy = new GuiTrackpadElement(mc), this.sz = new GuiTrackpadElement(mc));
        this.fillSetS(1, 1, 1);
    }

    public void fillSetT(double x, double y, double z)
    {
        this.tx.value = x;
        this.ty.value = y;
        this.tz.value = z;
    }

    public void fillSetR(double x, double y, double z)
    {
        this.rx.value = x;
        this.ry.value = y;
        this.rz.value = z;
    }

    public void fillSetS(double x, double y, double z)
    {
        this.sx.value = x;
        this.sy.value = y;
        this.sz.value = z;
    }

    public enum TransformOrientation
    {
        LOCAL, GLOBAL
    }

    public static class GuiStaticTransformOrientation
    {
        public static TransformOrientation orientation = TransformOrientation.LOCAL;

        public static TransformOrientation getOrientation()
        {
            return orientation;
        }
    }
}
