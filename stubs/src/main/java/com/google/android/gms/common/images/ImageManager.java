// Stand-in for Google Play services' image loader: it reads the image at a content or file URI in the background
// and gives it on the main thread (null when it can't be read).
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

public final class ImageManager {
    private final Context context;

    private ImageManager(Context context) {
        this.context = context;
    }

    public static ImageManager create(Context context) {
        return new ImageManager(context.getApplicationContext());
    }

    public void loadImage(OnImageLoadedListener listener, Uri uri) {
        new Thread(() -> {
            Bitmap bitmap = null;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception ignored) {
            }
            final Drawable drawable = bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
            new Handler(Looper.getMainLooper()).post(() -> listener.onImageLoaded(uri, drawable, drawable != null));
        }).start();
    }

    public interface OnImageLoadedListener {
        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }
}
