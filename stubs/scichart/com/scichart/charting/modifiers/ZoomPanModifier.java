// Stand-in for SciChart's zoom-pan modifier (a helper the app does not name), drawing nothing.
package com.scichart.charting.modifiers;

import com.scichart.charting.Direction2D;

/** Keeps its direction and zoom-extents-Y flag and does nothing with them. */
public class ZoomPanModifier extends ChartModifierBase {
    private final Direction2D xyDirection;
    private final boolean zoomExtentsY;

    public ZoomPanModifier(Direction2D xyDirection, boolean zoomExtentsY) {
        this.xyDirection = xyDirection;
        this.zoomExtentsY = zoomExtentsY;
    }

    public Direction2D getXyDirection() {
        return xyDirection;
    }

    public boolean getZoomExtentsY() {
        return zoomExtentsY;
    }
}
