/*
 * Keeps a surrounding scrollable parent from taking over drags that begin on the chart. onDown
 * records whether the touch started inside the chart surface, and onScroll, only in that case,
 * asks the chart view's parent to stop intercepting touch events.
 */
package com.renbetor.apogeeconnect;

import android.view.MotionEvent;

import com.scichart.charting.modifiers.GestureModifierBase;

public class CustomChartModifier extends GestureModifierBase {

    private boolean isPointWithinBounds;

    @Override
    public boolean onDown(MotionEvent e) {
        isPointWithinBounds = getParentSurface() != null && getOriginalTouchEvent().isInSourceBounds;
        return isPointWithinBounds;
    }

    /**
     * Prevent parent views from intercepting touch events
     *
     * @see android.view.ViewParent#requestDisallowInterceptTouchEvent
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        if(isPointWithinBounds){
            getParentSurface().getView().getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        } else{
            return false;
        }
    }
}
