// Stand-in for SciChart's ModifierGroupBuilder, drawing nothing.
package com.scichart.extensions.builders;

import com.scichart.charting.ClipMode;
import com.scichart.charting.Direction2D;
import com.scichart.charting.modifiers.AxisDragModifierBase;
import com.scichart.charting.modifiers.ChartModifierBase;
import com.scichart.charting.modifiers.ModifierGroup;
import com.scichart.charting.modifiers.PinchZoomModifier;
import com.scichart.charting.modifiers.ZoomExtentsModifier;
import com.scichart.charting.modifiers.ZoomPanModifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a ModifierGroup. Each withXxxModifier() opens a sub-builder whose setters return the
 * sub-builder itself and whose build() adds the modifier and returns this group builder.
 */
public class ModifierGroupBuilder {
    private final List<ChartModifierBase> modifiers = new ArrayList<>();

    ModifierGroupBuilder() {
    }

    public XAxisDragModifierBuilder withXAxisDragModifier() {
        return new XAxisDragModifierBuilder(this);
    }

    public PinchZoomModifierBuilder withPinchZoomModifier() {
        return new PinchZoomModifierBuilder(this);
    }

    public ZoomPanModifierBuilder withZoomPanModifier() {
        return new ZoomPanModifierBuilder(this);
    }

    public ZoomExtentsModifierBuilder withZoomExtentsModifier() {
        return new ZoomExtentsModifierBuilder(this);
    }

    public ModifierGroup build() {
        return new ModifierGroup(modifiers);
    }

    /** Shared part of the sub-builders; B is the sub-builder's own type. */
    public abstract static class ModifierBuilder<B extends ModifierBuilder<B>> {
        private final ModifierGroupBuilder groupBuilder;
        private boolean receiveHandledEvents;

        ModifierBuilder(ModifierGroupBuilder groupBuilder) {
            this.groupBuilder = groupBuilder;
        }

        abstract B self();

        abstract ChartModifierBase create();

        public B withReceiveHandledEvents(boolean receiveHandledEvents) {
            this.receiveHandledEvents = receiveHandledEvents;
            return self();
        }

        public ModifierGroupBuilder build() {
            ChartModifierBase modifier = create();
            modifier.setReceiveHandledEvents(receiveHandledEvents);
            groupBuilder.modifiers.add(modifier);
            return groupBuilder;
        }
    }

    public static final class XAxisDragModifierBuilder extends ModifierBuilder<XAxisDragModifierBuilder> {
        private AxisDragModifierBase.AxisDragMode dragMode = AxisDragModifierBase.AxisDragMode.Pan;
        private ClipMode clipModeX = ClipMode.StretchAtExtents;

        XAxisDragModifierBuilder(ModifierGroupBuilder groupBuilder) {
            super(groupBuilder);
        }

        public XAxisDragModifierBuilder withDragMode(AxisDragModifierBase.AxisDragMode dragMode) {
            this.dragMode = dragMode;
            return this;
        }

        public XAxisDragModifierBuilder withClipModeX(ClipMode clipModeX) {
            this.clipModeX = clipModeX;
            return this;
        }

        @Override
        XAxisDragModifierBuilder self() {
            return this;
        }

        @Override
        ChartModifierBase create() {
            // This stub adds an anonymous AxisDragModifierBase built from the drag mode and x clip
            // mode, unlike SciChart, whose builder adds an XAxisDragModifier.
            return new AxisDragModifierBase(dragMode, clipModeX) {
            };
        }
    }

    public static final class PinchZoomModifierBuilder extends ModifierBuilder<PinchZoomModifierBuilder> {
        private Direction2D xyDirection = Direction2D.XyDirection;

        PinchZoomModifierBuilder(ModifierGroupBuilder groupBuilder) {
            super(groupBuilder);
        }

        public PinchZoomModifierBuilder withXyDirection(Direction2D xyDirection) {
            this.xyDirection = xyDirection;
            return this;
        }

        @Override
        PinchZoomModifierBuilder self() {
            return this;
        }

        @Override
        ChartModifierBase create() {
            return new PinchZoomModifier(xyDirection);
        }
    }

    public static final class ZoomPanModifierBuilder extends ModifierBuilder<ZoomPanModifierBuilder> {
        private Direction2D xyDirection = Direction2D.XyDirection;
        private boolean zoomExtentsY;

        ZoomPanModifierBuilder(ModifierGroupBuilder groupBuilder) {
            super(groupBuilder);
        }

        public ZoomPanModifierBuilder withZoomExtentsY(boolean zoomExtentsY) {
            this.zoomExtentsY = zoomExtentsY;
            return this;
        }

        public ZoomPanModifierBuilder withXyDirection(Direction2D xyDirection) {
            this.xyDirection = xyDirection;
            return this;
        }

        @Override
        ZoomPanModifierBuilder self() {
            return this;
        }

        @Override
        ChartModifierBase create() {
            return new ZoomPanModifier(xyDirection, zoomExtentsY);
        }
    }

    public static final class ZoomExtentsModifierBuilder extends ModifierBuilder<ZoomExtentsModifierBuilder> {
        private Direction2D xyDirection = Direction2D.XyDirection;

        ZoomExtentsModifierBuilder(ModifierGroupBuilder groupBuilder) {
            super(groupBuilder);
        }

        public ZoomExtentsModifierBuilder withXyDirection(Direction2D xyDirection) {
            this.xyDirection = xyDirection;
            return this;
        }

        @Override
        ZoomExtentsModifierBuilder self() {
            return this;
        }

        @Override
        ChartModifierBase create() {
            return new ZoomExtentsModifier(xyDirection);
        }
    }
}
