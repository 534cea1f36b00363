/* Stand-in (a working replacement) for blockbuster's model: its limbs by name. */
package braridor.blockbuster.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class Model
{
    public Map<String, ModelLimb> limbs = new LinkedHashMap<String, ModelLimb>();
}
