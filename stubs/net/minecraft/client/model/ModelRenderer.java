/* Stand-in for the game's model part: only its child parts. */
package net.minecraft.client.model;

import java.util.List;

public class ModelRenderer
{
    /** Child renderers */
    public List<ModelRenderer> field_78805_m;
}
