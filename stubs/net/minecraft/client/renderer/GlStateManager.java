/* Stand-in for the game's GL state cache (renderer): the calls change no GL state here. */
package net.minecraft.client.renderer;

public class GlStateManager
{
    /** Push matrix */
    public static void func_179094_E()
    {}

    /** Pop matrix */
    public static void func_179121_F()
    {}

    /** Enable blend */
    public static void func_179147_l()
    {}

    /** Disable blend */
    public static void func_179084_k()
    {}

    /** Blend function */
    public static void func_187401_a(SourceFactor src, DestFactor dst)
    {}

    /** Separate blend function */
    public static void func_187428_a(SourceFactor src, DestFactor dst, SourceFactor srcAlpha, DestFactor dstAlpha)
    {}

    /** Disable texture */
    public static void func_179090_x()
    {}

    /** Enable texture */
    public static void func_179098_w()
    {}

    /** Disable depth */
    public static void func_179097_i()
    {}

    /** Enable depth */
    public static void func_179126_j()
    {}

    /** Disable cull */
    public static void func_179129_p()
    {}

    /** Enable cull */
    public static void func_179089_o()
    {}

    /** Disable lighting */
    public static void func_179140_f()
    {}

    /** Enable lighting */
    public static void func_179145_e()
    {}

    /** Color */
    public static void func_179131_c(float r, float g, float b, float a)
    {}

    /** Scale */
    public static void func_179152_a(float x, float y, float z)
    {}

    public enum SourceFactor
    {
        ONE, SRC_ALPHA
    }

    public enum DestFactor
    {
        ZERO, ONE_MINUS_SRC_ALPHA
    }
}
