/*
 * A GestureDetector is fed every touch from onInterceptTouchEvent and decides which touches are
 * taps. A tap is reported from the intercept path once the detector confirms it, and a long press
 * from the detector's own callback; both find the item by the child view under the touch point.
 * The listener only observes, so the RecyclerView goes on handling scrolling itself.
 */
package net.dalneza.cbe.android.form.ujian;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns taps and long presses on a RecyclerView's items into ClickListener calls with the item's
 * adapter position (which may be RecyclerView.NO_POSITION).
 */
public class SoalListListener implements RecyclerView.OnItemTouchListener {
    private GestureDetector _gestureDetector;
    private ClickListener _clickListener;

    public interface ClickListener {
        void onClick(View view, int position);
        void onLongClick(View view, int position);
    }

    public SoalListListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
        _clickListener = clickListener;
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent return true for the ACTION_UP
                // that ends a tap, which is the signal onInterceptTouchEvent waits for.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The detector fires this after the finger has been held down, on its own timing,
                // so it does not depend on a return value of onInterceptTouchEvent.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null)
                    _clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
            }
        });
        // Without a double-tap listener a quick second tap still counts as a tap.
        _gestureDetector.setOnDoubleTapListener(null);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Every event goes to the detector, so it always sees the whole gesture.
        if (_gestureDetector.onTouchEvent(e)) {
            // The child is looked up at the point where the finger lifted; a lift over a gap
            // between items finds no child, and nothing is reported.
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null)
                _clickListener.onClick(child, rv.getChildAdapterPosition(child));
        }

        // The touch is never consumed, so the list still scrolls.
        return false;
    }

    /**
     * Left empty because onInterceptTouchEvent never returns true, so the RecyclerView never
     * routes a gesture here.
     */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    /**
     * Nothing to do: the listener keeps no intercept state that a parent could switch off.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
