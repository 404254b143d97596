// Stand-in for SciChart's ChartModifierCollection (a helper the app reaches through getChartModifiers), drawing nothing.
package com.scichart.charting.modifiers;

import com.scichart.charting.visuals.SciChartSurface;

import java.util.ArrayList;
import java.util.Collection;

/** The modifiers of one surface. Adding one sets its parent surface; removing it clears that. */
public class ChartModifierCollection extends ArrayList<ChartModifierBase> {
    private static final long serialVersionUID = 1L;

    private final SciChartSurface surface;

    public ChartModifierCollection(SciChartSurface surface) {
        this.surface = surface;
    }

    @Override
    public boolean add(ChartModifierBase modifier) {
        attach(modifier, surface);
        return super.add(modifier);
    }

    @Override
    public void add(int index, ChartModifierBase modifier) {
        attach(modifier, surface);
        super.add(index, modifier);
    }

    @Override
    public boolean addAll(Collection<? extends ChartModifierBase> modifiers) {
        for (ChartModifierBase m : modifiers) {
            attach(m, surface);
        }
        return super.addAll(modifiers);
    }

    @Override
    public boolean addAll(int index, Collection<? extends ChartModifierBase> modifiers) {
        for (ChartModifierBase m : modifiers) {
            attach(m, surface);
        }
        return super.addAll(index, modifiers);
    }

    @Override
    public ChartModifierBase set(int index, ChartModifierBase modifier) {
        attach(modifier, surface);
        ChartModifierBase old = super.set(index, modifier);
        attach(old, null);
        return old;
    }

    @Override
    public ChartModifierBase remove(int index) {
        ChartModifierBase old = super.remove(index);
        attach(old, null);
        return old;
    }

    @Override
    public boolean remove(Object o) {
        boolean removed = super.remove(o);
        if (removed && o instanceof ChartModifierBase) {
            attach((ChartModifierBase) o, null);
        }
        return removed;
    }

    @Override
    public void clear() {
        for (ChartModifierBase m : this) {
            attach(m, null);
        }
        super.clear();
    }

    private static void attach(ChartModifierBase modifier, SciChartSurface surface) {
        if (modifier != null) {
            modifier.attachTo(surface);
        }
    }
}
