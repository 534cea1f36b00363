/* Stand-in for the game's font renderer: a fixed 6 px advance per character, so widths and
 * trimming are computed; drawing puts no pixels on screen (no renderer here). */
package net.minecraft.client.gui;

public class FontRenderer
{
    public static final int CHAR_WIDTH = 6;

    /** String width */
    public int func_78256_a(String text)
    {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    /** Trim to width, keeping the start */
    public String func_78269_a(String text, int width)
    {
        return text.substring(0, Math.min(text.length(), Math.max(0, width) / CHAR_WIDTH));
    }

    /** Trim to width, keeping the end when reverse is set */
    public String func_78262_a(String text, int width, boolean reverse)
    {
        int chars = Math.min(text.length(), Math.max(0, width) / CHAR_WIDTH);

        return reverse ? text.substring(text.length() - chars) : text.substring(0, chars);
    }

    /** Draw string, returns the x after it */
    public int func_78276_b(String text, int x, int y, int color)
    {
        return x + this.func_78256_a(text);
    }

    /** Draw string with shadow, returns the x after it */
    public int func_175063_a(String text, float x, float y, int color)
    {
        return (int) x + this.func_78256_a(text) + 1;
    }
}
