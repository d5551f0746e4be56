// Stand-in for futuremind's recyclerviewfastscroll FastScroller (not served here): a handle beside
// a RecyclerView that follows its scrolling; dragging the handle scrolls the list, and while it is
// dragged a bubble shows the adapter's SectionTitleProvider title of the row it points at.
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FastScroller extends LinearLayout {

    private final TextView bubble;
    private final View handle;
    private RecyclerView recyclerView;
    private boolean dragging;

    /**
     * The attrs argument is only passed to super, and the colours and sizes are fixed below,
     * whereas the library reads its bubble and handle styling from its fastscroll attributes.
     */
    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
        float density = getResources().getDisplayMetrics().density;
        bubble = new TextView(context);
        bubble.setGravity(Gravity.CENTER);
        bubble.setMinWidth((int) (48 * density));
        bubble.setTextSize(24);
        bubble.setTextColor(Color.WHITE);
        bubble.setBackgroundColor(0xff3f51b5);
        bubble.setVisibility(INVISIBLE);
        handle = new View(context);
        handle.setBackgroundColor(0xff9e9e9e);
        addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (48 * density)));
        addView(handle, new LayoutParams((int) (8 * density), (int) (40 * density)));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (!dragging) {
                    int range = view.computeVerticalScrollRange() - view.computeVerticalScrollExtent();
                    moveHandle(range <= 0 ? 0 : view.computeVerticalScrollOffset() / (float) range);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the handle's column starts a drag; the bubble lets touches through.
                if (recyclerView == null || event.getX() < handle.getLeft()) {
                    return false;
                }
                dragging = true;
                bubble.setVisibility(VISIBLE);
                // fall through: the list jumps to where the handle was touched
            case MotionEvent.ACTION_MOVE:
                float fraction = Math.max(0f, Math.min(1f, event.getY() / Math.max(1, getHeight())));
                moveHandle(fraction);
                scrollListTo(fraction);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                bubble.setVisibility(INVISIBLE);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void scrollListTo(float fraction) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (count == 0) {
            return;
        }
        int position = Math.min(count - 1, (int) (fraction * count));
        recyclerView.scrollToPosition(position);
        if (adapter instanceof SectionTitleProvider) {
            bubble.setText(((SectionTitleProvider) adapter).getSectionTitle(position));
        }
    }

    private void moveHandle(float fraction) {
        handle.setY(fraction * (getHeight() - handle.getHeight()));
        bubble.setY(Math.max(0, handle.getY() + handle.getHeight() - bubble.getHeight()));
    }
}
