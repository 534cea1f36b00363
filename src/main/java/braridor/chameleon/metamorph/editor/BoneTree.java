package braridor.chameleon.metamorph.editor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import braridor.chameleon.lib.data.model.ModelBone;
import braridor.chameleon.metamorph.pose.AnimatedPose;

/**
 * Model bone hierarchy
 *
 * Keeps the tree structure along with a flat id-indexed table
 * for lookups by id.
 */
public final class BoneTree
{
    /** Height of a single row */
    public static final int ROW_HEIGHT = 20;

    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final List<Node> roots = new ArrayList<>();

    private String filter = "";
    private Node selected;
    private boolean showCubes;

    /**
     * Generate an unique id for a cube inside a bone.
     */
    public static String cubeId(String bone, int index)
    {
        return AnimatedPose.cubeKey(bone, index);
    }

    /**
     * Whether cubes are added as leaf rows under their bones
     */
    public void showCubes(boolean show)
    {
        this.showCubes = show;
    }

    /**
     * A bone node of the hierarchy
     */
    public static final class Node
    {
        public final String id;
        public String label;
        public boolean cube;
        public final Node parent;
        public final int depth;
        public final List<Node> children = new ArrayList<Node>();

        public boolean expanded;
        /** Arrow openness, eased towards {@link #expanded} */
        public double openness;

        /** Whether this node (or any of its children) matches the current filter */
        private boolean included;

        private Node(String id, Node parent)
        {
            this.id = id;
            this.label = id;
            this.parent = parent;
            this.depth = parent == null ? 0 : parent.depth + 1;
            this.expanded = parent == null;
            this.openness = this.expanded ? 1.0D : 0.0D;
        }

        /**
         * Path down to this node, labels joined by " / "
         */
        public String path()
        {
            List<String> parts = new ArrayList<String>();

            for (Node node = this; node != null; node = node.parent)
            {
                parts.add(node.label);
            }

            Collections.reverse(parts);

            return String.join(" / ", parts);
        }

        /** Whether the other node is somewhere in this node's subtree */
        public boolean contains(Node node)
        {
            for (Node current = node; current != null; current = current.parent)
            {
                if (current == this)
                {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Proposed visible position of a single tree node
     */
    public static final class Row
    {
        public final Node node;
        public final double y;

        /** Row height, a row taken up by a collapsing/expanding node lerps in */
        public final double height;
        /** Opacity, cascaded by the openness of every collapsing ancestor */
        public final double opacity;

        private Row(Node node, double y, double opacity)
        {
            this.node = node;
            this.y = y;
            this.opacity = opacity;
            this.height = ROW_HEIGHT * opacity;
        }
    }

    /**
     * Set the bones, rebuilding the tree
     */
    public void setBones(List<ModelBone> bones)
    {
        /* Save expansion state of the old nodes */
        Map<String, Boolean> expanded = this.saveExpandedState();

        /* Re-select by the same id, since the nodes get rebuilt */
        String selection = this.selected == null ? null : this.selected.id;

        this.nodes.clear();
        this.roots.clear();
        this.add(bones, null, this.roots, expanded);
        this.selected = this.nodes.get(selection);

        this.updateFilter();
    }

    /**
     * Set the hierarchy from explicit parent-child id relations
     */
    public void setHierarchy(Collection<String> ids, Map<String, String> parents, boolean sortSiblings)
    {
        Map<String, Boolean> expanded = this.saveExpandedState();
        String selection = this.selected == null ? null : this.selected.id;

        this.nodes.clear();
        this.roots.clear();

        if (ids == null || ids.isEmpty())
        {
            this.selected = this.nodes.get(selection);
            this.updateFilter();

            return;
        }

        Set<String> validIds = new LinkedHashSet<String>();

        for (String id : ids)
        {
            if (id != null && !id.isEmpty())
            {
                validIds.add(id);
            }
        }

        Map<String, String> cleanParents = resolveParentsWithoutCycles(validIds, parents);
        List<String> rootIds = new ArrayList<String>();
        Map<String, List<String>> childrenByParent = new LinkedHashMap<String, List<String>>();

        for (String id : validIds)
        {
            String parent = cleanParents.get(id);

            if (parent == null)
            {
                rootIds.add(id);
            }
            else
            {
                List<String> children = childrenByParent.get(parent);

                if (children == null)
                {
                    children = new ArrayList<String>();
                    childrenByParent.put(parent, children);
                }

                children.add(id);
            }
        }

        if (sortSiblings)
        {
            Comparator<String> order = (a, b) ->
            {
                int ignoreCase = a.compareToIgnoreCase(b);

                return ignoreCase != 0 ? ignoreCase : a.compareTo(b);
            };

            Collections.sort(rootIds, order);

            for (List<String> siblings : childrenByParent.values())
            {
                Collections.sort(siblings, order);
            }
        }

        this.addHierarchyNodes(rootIds, null, this.roots, childrenByParent, expanded);
        this.selected = this.nodes.get(selection);

        this.updateFilter();
    }

    private Map<String, Boolean> saveExpandedState()
    {
        Map<String, Boolean> expanded = new LinkedHashMap<String, Boolean>();

        for (Node node : this.nodes.values())
        {
            expanded.put(node.id, node.expanded);
        }

        return expanded;
    }

    private static Map<String, String> resolveParentsWithoutCycles(Set<String> validIds, Map<String, String> parents)
    {
        Map<String, String> clean = new LinkedHashMap<String, String>();

        for (String id : validIds)
        {
            String parent = parents == null ? null : parents.get(id);

            if (parent != null && !parent.isEmpty() && !parent.equals(id) && validIds.contains(parent))
            {
                clean.put(id, parent);
            }
        }

        Set<String> verified = new HashSet<String>();

        for (String id : validIds)
        {
            if (verified.contains(id))
            {
                continue;
            }

            Set<String> visiting = new LinkedHashSet<String>();
            String current = id;

            while (current != null && !verified.contains(current))
            {
                if (!visiting.add(current))
                {
                    clean.remove(current);

                    break;
                }

                current = clean.get(current);
            }

            verified.addAll(visiting);
        }

        return clean;
    }

    private void addHierarchyNodes(List<String> ids, Node parent, List<Node> siblings, Map<String, List<String>> childrenByParent, Map<String, Boolean> expanded)
    {
        for (String id : ids)
        {
            if (this.nodes.containsKey(id))
            {
                continue;
            }

            Node node = new Node(id, parent);

            if (expanded.containsKey(id))
            {
                node.expanded = expanded.get(id).booleanValue();
            }

            node.openness = node.expanded ? 1.0D : 0.0D;
            this.nodes.put(id, node);
            siblings.add(node);

            List<String> children = childrenByParent.get(id);

            if (children != null)
            {
                this.addHierarchyNodes(children, node, node.children, childrenByParent, expanded);
            }
        }
    }

    private void add(List<ModelBone> bones, Node parent, List<Node> siblings, Map<String, Boolean> expanded)
    {
        for (ModelBone bone : bones)
        {
            if (bone == null || this.nodes.containsKey(bone.id))
            {
                continue;
            }

            Node node = new Node(bone.id, parent);

            if (expanded.containsKey(node.id))
            {
                node.expanded = expanded.get(node.id).booleanValue();
            }

            node.openness = node.expanded ? 1.0D : 0.0D;
            this.nodes.put(node.id, node);
            siblings.add(node);

            this.add(bone.children, node, node.children, expanded);

            /* Cube rows as leaves under their bone, when enabled */
            if (this.showCubes)
            {
                for (int i = 0; i < bone.cubes.size(); i++)
                {
                    String id = "\u0000cube:" + cubeId(bone.id, i);
                    Node cube = new Node(id, node);

                    cube.cube = true;
                    cube.label = "Cube " + (i + 1);
                    this.nodes.put(id, cube);
                    node.children.add(cube);
                }
            }
        }
    }

    /* State */

    public int size()
    {
        return this.nodes.size();
    }

    public Node get(String id)
    {
        return this.nodes.get(id);
    }

    public Node selected()
    {
        return this.selected;
    }

    public void clearSelection()
    {
        this.selected = null;
    }

    public boolean hasHierarchy()
    {
        for (Node root : this.roots)
        {
            if (!root.children.isEmpty())
            {
                return true;
            }
        }

        return false;
    }

    public List<Node> roots()
    {
        return Collections.unmodifiableList(this.roots);
    }

    /* Filtering */

    public boolean isFiltering()
    {
        return !this.filter.isEmpty();
    }

    public void filter(String text)
    {
        this.filter = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);

        this.updateFilter();
    }

    /**
     * Recompute the included flags of every node
     */
    private void updateFilter()
    {
        for (Node root : this.roots)
        {
            this.include(root, false);
        }
    }

    private boolean include(Node node, boolean ancestorMatches)
    {
        boolean matches = ancestorMatches || node.label.toLowerCase(Locale.ROOT).contains(this.filter);
        boolean included = matches;

        for (Node child : node.children)
        {
            included |= this.include(child, matches);
        }

        node.included = included;

        return included;
    }

    /**
     * Select the bone with the given id
     */
    public boolean select(String id, boolean reveal)
    {
        Node node = this.nodes.get(id);

        if (node == null)
        {
            return false;
        }

        this.selected = node;

        /* Reveal the selected bone, even if it's under a collapsed
         * branch or hidden by the current filter */
        if (reveal)
        {
            if (!node.included)
            {
                this.filter("");
            }

            for (Node parent = node.parent; parent != null; parent = parent.parent)
            {
                parent.expanded = true;
                parent.openness = 1.0D;
            }
        }

        return true;
    }

    /**
     * Toggle the expanse of the node, returning whether the selection
     * had to be moved to that node (when collapsing)
     */
    public boolean toggle(Node node)
    {
        if (node == null || node.children.isEmpty() || this.isFiltering())
        {
            return false;
        }

        node.expanded = !node.expanded;

        if (!node.expanded && this.selected != node && node.contains(this.selected))
        {
            this.selected = node;

            return true;
        }

        return false;
    }

    /**
     * Expand or collapse every node
     */
    public boolean expandAll(boolean expanded)
    {
        for (Node node : this.nodes.values())
        {
            node.expanded = expanded;
        }

        /* Collapsing everything would hide the currently selected bone —
         * move the selection to the root ancestor so it stays in view */
        if (!expanded && this.selected != null && this.selected.parent != null)
        {
            while (this.selected.parent != null)
            {
                this.selected = this.selected.parent;
            }

            return true;
        }

        return false;
    }

    /* Animation */

    /**
     * Advance the arrow open/close easing
     */
    public void advance(double seconds)
    {
        double blend = 1.0D - Math.exp(-Math.max(0.0D, seconds) * 18.0D);

        for (Node node : this.nodes.values())
        {
            double target = node.expanded ? 1.0D : 0.0D;

            node.openness += (target - node.openness) * blend;

            if (Math.abs(target - node.openness) < 0.002D)
            {
                node.openness = target;
            }
        }
    }

    /**
     * Proposed visible rows, laid out with the eased heights.
     */
    public List<Row> rows()
    {
        List<Row> rows = new ArrayList<Row>();

        for (Node root : this.roots)
        {
            this.append(rows, root, 1.0D);
        }

        return rows;
    }

    private void append(List<Row> rows, Node node, double opacity)
    {
        if (!node.included || opacity < 0.002D)
        {
            return;
        }

        /* The row follows the previous row incl. the lerping heights */
        Row last = rows.isEmpty() ? null : rows.get(rows.size() - 1);

        rows.add(new Row(node, last == null ? 0.0D : last.y + last.height, opacity));

        double childOpacity = opacity * (this.isFiltering() ? 1.0D : node.openness);

        for (Node child : node.children)
        {
            this.append(rows, child, childOpacity);
        }
    }
}
