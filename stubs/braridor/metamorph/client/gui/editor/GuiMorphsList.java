/* Stand-in (a working replacement) for metamorph's morph list behind an editor: marked dirty when an edited
 * morph changes. */
package braridor.metamorph.client.gui.editor;

public class GuiMorphsList
{
    public boolean dirty;

    public void markDirty()
    {
        this.dirty = true;
    }
}
