package com.renbetor.apogeeconnect.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that does not handle touch events on itself or the items it holds.
 */
public class NonClickableRecyclerView extends RecyclerView{

    public NonClickableRecyclerView(Context context) {
        super(context);
    }

    public NonClickableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonClickableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returning false leaves every touch that reaches this view unconsumed. Drag scrolling never
     * starts, and the event goes back to the parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Don't do anything with the event, do not handle it
        return false;
    }
}
