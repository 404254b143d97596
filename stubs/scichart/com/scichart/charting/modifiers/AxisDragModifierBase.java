// Stand-in for SciChart's AxisDragModifierBase, drawing nothing.
package com.scichart.charting.modifiers;

import com.scichart.charting.ClipMode;

/** An axis-drag modifier; it keeps its drag mode and x clip mode and does nothing with them. */
public abstract class AxisDragModifierBase extends ChartModifierBase {
    /** What dragging an axis does. Only the constant the app uses exists. */
    public enum AxisDragMode {
        Pan
    }

    private final AxisDragMode dragMode;
    private final ClipMode clipModeX;

    protected AxisDragModifierBase(AxisDragMode dragMode, ClipMode clipModeX) {
        this.dragMode = dragMode;
        this.clipModeX = clipModeX;
    }

    public AxisDragMode getDragMode() {
        return dragMode;
    }

    public ClipMode getClipModeX() {
        return clipModeX;
    }
}
