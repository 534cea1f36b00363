/* Stand-in (a working replacement) for mclib's icon set: the icons used here. */
package braridor.mclib.client.gui.utils;

public enum Icons
{
    MAXIMIZE, MINIMIZE
}
