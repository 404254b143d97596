// Stand-in for SciChart's modifier touch event arguments (a helper the app reaches through getOriginalTouchEvent), drawing nothing.
package com.scichart.charting.modifiers;

/** What a gesture modifier knows about the latest touch event its surface received. */
public class ModifierTouchEventArgs {
    /** Whether that event's point lay within the surface's bounds. False before any touch. */
    public boolean isInSourceBounds;
}
