package me.galnetra.android.freezer.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import me.galnetra.android.freezer.support.RtlUtils;
import me.galnetra.android.samsungevil.R;

/**
 * A RecyclerView of equal-height rows with a scrollbar thumb at its edge. The thumb follows the
 * scroll; dragging it scrolls to the matching fraction of the list.
 */
public abstract class FastScrollRecyclerView extends RecyclerView {

    /**
     * The first visible row: its index, its top edge and its height.
     */
    public static class ScrollInfo {
        /**
         * A count of equal-height rows. getCurrentScrollY multiplies it by rowHeight.
         */
        public int rowIndex;
        /**
         * The top edge of the row relative to the list's top. A row scrolled 20 px out of view has
         * -20, which adds 20 to the scroll.
         */
        public int rowTopOffset;
        public int rowHeight;
    }

    protected boolean useScrollbar = true;
    protected final ScrollBar scrollbar;
    /** Insets of the track the thumb moves along. */
    protected final Rect scrollbarPadding = new Rect();

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scrollbar = new ScrollBar(context);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Every scroll ends up here, including the ones a thumb drag causes.
                onUpdateScrollbar(dy);
            }
        });
    }

    public abstract void setFastScrollDragging(boolean active);

    /**
     * Scrolls to the given fraction (0..1) of the list and returns the section name there.
     */
    public abstract String scrollToPositionAtProgress(float pos);

    public abstract void onFastScrollCompleted();

    public abstract String[] getSectionNames();

    public abstract String scrollToSection(String sectionName);

    protected abstract void getCurScrollState(ScrollInfo scrollInfo);

    /**
     * Places the thumb after a scroll by dy.
     */
    public abstract void onUpdateScrollbar(int dy);

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The track follows the vertical padding on each layout. Left and right stay 0, so the
        // thumb touches the edge.
        scrollbarPadding.set(0, getPaddingTop(), 0, getPaddingBottom());
        // The height may have changed, so the thumb is placed again.
        onUpdateScrollbar(0);
    }

    /**
     * The distance the thumb's top can travel.
     */
    protected int getAvailableScrollBarHeight() {
        // Example: height 1000, paddings 16 and 16, thumb 48 gives 920.
        return getHeight() - scrollbarPadding.top - scrollbarPadding.bottom - scrollbar.getThumbHeight();
    }

    /**
     * How far the content (rows of the given height plus the padding) can scroll.
     */
    protected int getAvailableScrollHeight(int rowCount, int rowHeight) {
        // Example: paddings 16 and 16, 10 rows of 100, height 800 gives 232. Zero or less means
        // all rows fit.
        return getPaddingTop() + rowCount * rowHeight + getPaddingBottom() - getHeight();
    }

    /**
     * The scroll distance from the top of the list.
     */
    protected int getCurrentScrollY(ScrollInfo scrollInfo) {
        // Example: padding 16, row 3 of height 100, top at -20 gives 16 + 300 + 20 = 336.
        return getPaddingTop() + scrollInfo.rowIndex * scrollInfo.rowHeight - scrollInfo.rowTopOffset;
    }

    /**
     * Puts the thumb at the fraction of the track that the scroll has covered, or hides it when
     * the list cannot scroll.
     */
    protected void syncScrollbarToScroll(ScrollInfo scrollInfo, int rowCount) {
        int availableScrollHeight = getAvailableScrollHeight(rowCount, scrollInfo.rowHeight);
        // Guards the division below. An offset of -1 is never drawn and cannot be touched.
        if (availableScrollHeight <= 0) {
            scrollbar.setThumbOffset(-1, -1);
            return;
        }
        // Example: scroll 116 of 232 on a 920 px track with top inset 16 gives 16 + 460 = 476. The
        // cast truncates.
        int y = scrollbarPadding.top + (int) ((float) getCurrentScrollY(scrollInfo)
                / availableScrollHeight * getAvailableScrollBarHeight());
        // In right-to-left layouts the thumb goes to the left edge.
        int x = RtlUtils.isRtl(getResources())
                ? scrollbarPadding.left : getWidth() - scrollbarPadding.right - scrollbar.getThumbWidth();
        scrollbar.setThumbOffset(x, y);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // With useScrollbar false the thumb is neither drawn nor grabbed on ACTION_DOWN.
        if (useScrollbar) {
            scrollbar.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting lets a drag that starts on the thumb take the events from child views.
        return scrollbar.handleTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollbar.handleTouchEvent(ev) || super.onTouchEvent(ev);
    }

    /**
     * The thumb. It is detached from the scroll while the user drags it, and stays detached
     * until onUpdateScrollbar brings it back to the scroll position.
     */
    public class ScrollBar {
        /**
         * (-1, -1) means no thumb.
         */
        private final Point thumbOffset = new Point(-1, -1);
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int thumbWidth;
        private final int thumbHeight;
        /** Width of the strip at the edge where a touch grabs the thumb. */
        private final int touchWidth;
        /**
         * dragging ends on release. detached stays true until reattachThumbToScroll.
         */
        private boolean detached;
        private boolean dragging;
        private int touchOffsetY;
        private float lastTouchY;

        ScrollBar(Context context) {
            float density = context.getResources().getDisplayMetrics().density;
            // At density 2 the thumb is 12 by 96 px and the grab strip is 96 px wide.
            thumbWidth = (int) (6 * density);
            thumbHeight = (int) (48 * density);
            touchWidth = (int) (48 * density);
            paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        }

        public void setThumbOffset(int x, int y) {
            thumbOffset.set(x, y);
            invalidate();
        }

        public Point getThumbOffset() {
            return thumbOffset;
        }

        public int getThumbWidth() {
            return thumbWidth;
        }

        public int getThumbHeight() {
            return thumbHeight;
        }

        public boolean isThumbDetached() {
            return detached;
        }

        public void reattachThumbToScroll() {
            detached = false;
        }

        public boolean isDraggingThumb() {
            return dragging;
        }

        /** The thumb top that the last drag asked for. */
        public float getLastTouchY() {
            return lastTouchY;
        }

        void draw(Canvas canvas) {
            if (thumbOffset.x < 0 || thumbOffset.y < 0) {
                return;
            }
            canvas.drawRect(thumbOffset.x, thumbOffset.y,
                    thumbOffset.x + thumbWidth, thumbOffset.y + thumbHeight, paint);
        }

        private boolean isOnThumb(float x, float y) {
            int centerX = thumbOffset.x + thumbWidth / 2;
            // The grab strip is centred on the thumb and wider than it. Vertically only the
            // thumb's own height counts.
            return thumbOffset.x >= 0 && Math.abs(x - centerX) <= touchWidth / 2
                    && y >= thumbOffset.y && y <= thumbOffset.y + thumbHeight;
        }

        boolean handleTouchEvent(MotionEvent ev) {
            int y = (int) ev.getY();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (useScrollbar && isOnThumb(ev.getX(), y)) {
                        dragging = true;
                        detached = true;
                        // Keeps the grab point, so the thumb's top does not jump to the finger.
                        touchOffsetY = y - thumbOffset.y;
                        lastTouchY = thumbOffset.y;
                        // A running fling would otherwise keep moving the list against the drag.
                        stopScroll();
                        setFastScrollDragging(true);
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        int top = scrollbarPadding.top;
                        int bottom = top + getAvailableScrollBarHeight();
                        // The thumb top is clamped to the track.
                        lastTouchY = Math.max(top, Math.min(bottom, y - touchOffsetY));
                        // Example: top 16, bottom 936, thumb top 476 gives 0.5. Math.max(1, ...)
                        // avoids dividing by a track of zero or negative length.
                        scrollToPositionAtProgress((lastTouchY - top) / Math.max(1, bottom - top));
                        setThumbOffset(thumbOffset.x, (int) lastTouchY);
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        dragging = false;
                        setFastScrollDragging(false);
                        onFastScrollCompleted();
                        return true;
                    }
                    return false;
                default:
                    // While dragging, other actions such as extra pointers are consumed too.
                    return dragging;
            }
        }
    }
}
