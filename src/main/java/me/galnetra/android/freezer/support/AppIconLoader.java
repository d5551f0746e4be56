/*
 * Uses a custom Glide stream loader so the AppItem itself is the model. The loader reads the app's
 * icon from the package manager and renders it into a square PNG stream, which Glide decodes back
 * into a bitmap. loadIcon puts that bitmap on the view through a BitmapImageViewTarget and then
 * passes it to the item's onResourceReady.
 */
package me.galnetra.android.freezer.support;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import me.galnetra.android.freezer.data.AppItem;

/**
 * Loads an app's icon through Glide (so it is kept in Glide's memory and disk caches) into an
 * image view, and hands the bitmap to the AppItem too, which keeps it for the next bind.
 */
public class AppIconLoader {

  public static void loadIcon(ImageView imageView, final AppItem item) {
    Context context = imageView.getContext();
    // The loader keeps the application context rather than the view's context.
    Glide.with(context)
        .using(new IconModelLoader(context.getApplicationContext()))
        .load(item)
        .asBitmap()
        .into(new BitmapImageViewTarget(imageView) {
          @Override
          public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
            // super puts the bitmap on the image view first, then the item receives the same
            // bitmap and animation.
            super.onResourceReady(resource, animation);
            item.onResourceReady(resource, animation);
          }
        });
  }

  private static class IconModelLoader implements StreamModelLoader<AppItem> {
    private final Context context;

    IconModelLoader(Context context) {
      this.context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(final AppItem item, int width, int height) {
      return new DataFetcher<InputStream>() {
        @Override
        public InputStream loadData(Priority priority) throws Exception {
          PackageManager pm = context.getPackageManager();
          // Throws when the package is not installed, and Glide treats an exception thrown from
          // loadData as a failed load.
          Drawable icon = pm.getApplicationInfo(item.getPackageid(), 0).loadIcon(pm);
          // The side of the square is the larger intrinsic dimension. Icons without an intrinsic
          // size report -1, so the max with 1 keeps the bitmap at least 1x1. For example, a 96x72
          // icon becomes a 96x96 bitmap and is stretched to fill it.
          int size = Math.max(1, Math.max(icon.getIntrinsicWidth(), icon.getIntrinsicHeight()));
          Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
          icon.setBounds(0, 0, size, size);
          icon.draw(new Canvas(bitmap));
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          // PNG keeps the alpha channel, and the quality value 100 has no effect for PNG.
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
          return new ByteArrayInputStream(out.toByteArray());
        }

        @Override
        public void cleanup() {
        }

        /** An update of the app gives a new cache key, so its new icon is loaded. */
        @Override
        public String getId() {
          // For example, "pkg@1234": the same package with a new update time gets a new key, so
          // its cached icon is not reused.
          return item.getPackageid() + "@" + item.getLastUpdateTime();
        }

        @Override
        public void cancel() {
        }
      };
    }
  }
}
