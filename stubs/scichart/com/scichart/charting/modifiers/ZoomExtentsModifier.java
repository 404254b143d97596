// Stand-in for SciChart's zoom-extents modifier (a helper the app does not name), drawing nothing.
package com.scichart.charting.modifiers;

import com.scichart.charting.Direction2D;

/** Keeps its direction and does nothing with it. */
public class ZoomExtentsModifier extends ChartModifierBase {
    private final Direction2D xyDirection;

    public ZoomExtentsModifier(Direction2D xyDirection) {
        this.xyDirection = xyDirection;
    }

    public Direction2D getXyDirection() {
        return xyDirection;
    }
}
