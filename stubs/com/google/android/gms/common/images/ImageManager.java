package com.google.android.gms.common.images;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.brilenia.murlan.log.LocalLog;

import java.io.InputStream;
import java.util.List;

/**
 * Stand-in for the Play services image loader: decodes the picture of an android.resource, file
 * or content uri and hands it to the listener later on the main thread, or null when the uri is
 * missing or holds no picture.
 */
public final class ImageManager {

    private static final LocalLog log = new LocalLog(ImageManager.class);

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context context;

    private ImageManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static ImageManager create(Context context) {
        return new ImageManager(context);
    }

    public void loadImage(final OnImageLoadedListener listener, final Uri uri) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Decodes on the main thread and caches nothing, whereas the library decodes off
                // the main thread and keeps an in-memory cache.
                Drawable drawable = load(uri);
                listener.onImageLoaded(uri, drawable, drawable != null);
            }
        });
    }

    private Drawable load(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            Bitmap bitmap;
            List<String> segments = uri.getPathSegments();
            if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme()) && segments.size() == 1
                    && segments.get(0).matches("\\d+")) {
                // android.resource://package/id
                bitmap = BitmapFactory.decodeResource(context.getResources(), Integer.parseInt(segments.get(0)));
            } else {
                InputStream in = context.getContentResolver().openInputStream(uri);
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception e) {
            log.warn("[load] no image at " + uri, e);
            return null;
        }
    }

    public interface OnImageLoadedListener {

        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }
}
