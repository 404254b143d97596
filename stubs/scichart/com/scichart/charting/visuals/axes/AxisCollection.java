// Stand-in for SciChart's AxisCollection (a helper the app reaches through getXAxes/getYAxes), drawing nothing.
package com.scichart.charting.visuals.axes;

import com.scichart.charting.visuals.SciChartSurface;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The x or y axes of one surface. Adding an axis ties it to the surface, so its data range
 * comes from the surface's series; removing it unties it.
 */
public class AxisCollection extends ArrayList<IAxis> {
    private static final long serialVersionUID = 1L;

    private final SciChartSurface surface;
    private final boolean isXAxes;

    public AxisCollection(SciChartSurface surface, boolean isXAxes) {
        this.surface = surface;
        this.isXAxes = isXAxes;
    }

    /** The axis with this id, or null. */
    public IAxis getAxisById(String axisId) {
        for (IAxis axis : this) {
            if (axis != null && axis.getAxisId().equals(axisId)) {
                return axis;
            }
        }
        return null;
    }

    /** Sets each axis's visible range to its data range; axes without data keep theirs. */
    public void zoomExtents(long durationMs) {
        for (IAxis axis : new ArrayList<>(this)) {
            if (axis instanceof AxisBase) {
                ((AxisBase) axis).zoomToData(durationMs);
            }
        }
    }

    @Override
    public boolean add(IAxis axis) {
        attach(axis);
        return super.add(axis);
    }

    @Override
    public void add(int index, IAxis axis) {
        attach(axis);
        super.add(index, axis);
    }

    @Override
    public boolean addAll(Collection<? extends IAxis> axes) {
        for (IAxis axis : axes) {
            attach(axis);
        }
        return super.addAll(axes);
    }

    @Override
    public boolean addAll(int index, Collection<? extends IAxis> axes) {
        for (IAxis axis : axes) {
            attach(axis);
        }
        return super.addAll(index, axes);
    }

    @Override
    public IAxis set(int index, IAxis axis) {
        attach(axis);
        IAxis old = super.set(index, axis);
        detach(old);
        return old;
    }

    @Override
    public IAxis remove(int index) {
        IAxis old = super.remove(index);
        detach(old);
        return old;
    }

    @Override
    public boolean remove(Object o) {
        boolean removed = super.remove(o);
        if (removed && o instanceof IAxis) {
            detach((IAxis) o);
        }
        return removed;
    }

    @Override
    public void clear() {
        for (IAxis axis : this) {
            detach(axis);
        }
        super.clear();
    }

    private void attach(IAxis axis) {
        if (axis instanceof AxisBase) {
            ((AxisBase) axis).attachTo(surface, isXAxes);
        }
    }

    private static void detach(IAxis axis) {
        if (axis instanceof AxisBase) {
            ((AxisBase) axis).attachTo(null, false);
        }
    }
}
