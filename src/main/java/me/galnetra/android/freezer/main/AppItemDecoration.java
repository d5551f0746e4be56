package me.galnetra.android.freezer.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import me.galnetra.android.samsungevil.R;

/**
 * Draws a thin line across the grid where a section break starts a new section.
 */
public class AppItemDecoration extends RecyclerView.ItemDecoration {
    private final PackageListAdapter adapter;
    private final Paint paint = new Paint();

    public AppItemDecoration(Context context, PackageListAdapter adapter) {
        this.adapter = adapter;
        paint.setColor(ContextCompat.getColor(context, R.color.app_scrubber_gray_color));
        paint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION
                    && adapter.getItemViewType(position) == AppListModel.VIEW_TYPE_SECTION_BREAK) {
                float y = child.getTop();
                c.drawLine(parent.getPaddingLeft(), y, parent.getWidth() - parent.getPaddingRight(), y, paint);
            }
        }
    }
}
