// Stand-in for SciChart's ChartModifierBase (a helper the app does not name), drawing nothing.
package com.scichart.charting.modifiers;

import android.view.MotionEvent;

import com.scichart.charting.visuals.SciChartSurface;

/**
 * A chart modifier: knows the surface whose modifier collection it was added to (null before
 * that) and keeps its receive-handled-events flag.
 */
public abstract class ChartModifierBase {
    private SciChartSurface parentSurface;
    private boolean receiveHandledEvents;

    public SciChartSurface getParentSurface() {
        return parentSurface;
    }

    public boolean getReceiveHandledEvents() {
        return receiveHandledEvents;
    }

    public void setReceiveHandledEvents(boolean receiveHandledEvents) {
        this.receiveHandledEvents = receiveHandledEvents;
    }

    /**
     * A touch event the parent surface received. Returns whether the modifier used it. This base
     * ignores it.
     */
    public boolean onTouch(MotionEvent event) {
        return false;
    }

    /** Called by ChartModifierCollection and ModifierGroup; null detaches. */
    void attachTo(SciChartSurface surface) {
        this.parentSurface = surface;
    }
}
