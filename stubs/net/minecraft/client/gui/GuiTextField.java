/* Stand-in for the game's text field: its text and its place. */
package net.minecraft.client.gui;

public class GuiTextField
{
    public int field_146209_f;
    public int field_146210_g;
    public int field_146218_h;

    private String text = "";

    /** Text */
    public String func_146179_b()
    {
        return this.text;
    }

    /** Set text */
    public void func_146180_a(String text)
    {
        this.text = text;
    }
}
