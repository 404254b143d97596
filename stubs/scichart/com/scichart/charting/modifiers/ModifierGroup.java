// Stand-in for SciChart's ModifierGroup, drawing nothing.
package com.scichart.charting.modifiers;

import android.view.MotionEvent;

import com.scichart.charting.visuals.SciChartSurface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A fixed list of child modifiers that share the group's parent surface and its touch events. */
public class ModifierGroup extends ChartModifierBase {
    private final List<ChartModifierBase> childModifiers;

    public ModifierGroup(List<? extends ChartModifierBase> childModifiers) {
        this.childModifiers = Collections.unmodifiableList(new ArrayList<ChartModifierBase>(childModifiers));
    }

    public List<ChartModifierBase> getChildModifiers() {
        return childModifiers;
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        boolean handled = false;
        for (ChartModifierBase child : childModifiers) {
            handled |= child.onTouch(event);
        }
        return handled;
    }

    @Override
    void attachTo(SciChartSurface surface) {
        super.attachTo(surface);
        for (ChartModifierBase child : childModifiers) {
            child.attachTo(surface);
        }
    }
}
