// Stand-in for SciChart's GestureModifierBase, drawing nothing.
package com.scichart.charting.modifiers;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.scichart.charting.visuals.SciChartSurface;

/**
 * A modifier fed by a GestureDetector: touch events that reach the parent surface are passed to
 * the detector, which calls onDown, onScroll and the other listener methods (all decline by
 * default). getOriginalTouchEvent() describes the event being handled.
 */
public abstract class GestureModifierBase extends ChartModifierBase implements GestureDetector.OnGestureListener {
    private final ModifierTouchEventArgs originalTouchEvent = new ModifierTouchEventArgs();
    private GestureDetector gestureDetector;

    public ModifierTouchEventArgs getOriginalTouchEvent() {
        return originalTouchEvent;
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        SciChartSurface surface = getParentSurface();
        if (surface == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        originalTouchEvent.isInSourceBounds =
                x >= 0 && y >= 0 && x < surface.getWidth() && y < surface.getHeight();
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(surface.getContext(), this);
        }
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
