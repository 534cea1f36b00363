/* Stand-in (a working replacement) for blockbuster's model limb: the name of its parent limb, empty for a
 * root limb. */
package braridor.blockbuster.api;

public class ModelLimb
{
    public String parent = "";
}
