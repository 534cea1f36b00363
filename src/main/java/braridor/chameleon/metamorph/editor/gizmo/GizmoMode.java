package braridor.chameleon.metamorph.editor.gizmo;

/**
 * The currently active transform mode the gizmo is in.
 */
public enum GizmoMode
{
    NONE,
    TRANSLATE,
    ROTATE,
    SCALE;

    /**
     * What part of the gizmo is currently being interacted with.
     */
    public enum Handle
    {
        /**
         * NONE as hoveredHandle means nothing is under the cursor, so scrolling is ignored unless
         * dragging.
         */
        NONE,
        AXIS_X,
        AXIS_Y,
        AXIS_Z,
        PLANE_XY,
        PLANE_XZ,
        PLANE_YZ,
        CENTER
    }
}
