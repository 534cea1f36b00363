/* Stand-in (a working replacement) for metamorph's entity morph: its model's parts by limb name. */
package braridor.metamorph.api.morphs;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.ModelRenderer;

public class EntityMorph extends AbstractMorph
{
    public Map<String, ModelRenderer> limbs = new LinkedHashMap<String, ModelRenderer>();
}
