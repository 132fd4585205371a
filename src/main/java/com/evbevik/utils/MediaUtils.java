package com.evbevik.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

import com.evbevik.RoundCornerDrawable;
import com.evbevik.entities.Message;
import com.evbevik.persistence.FileBackend;
import com.evbevik.ui.XmppActivity;

import java.io.FileNotFoundException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Puts avatars and chat images into image views: the placeholder first, then the picture from the
 * cache at once, or decoded off the main thread and set if the view still waits for it.
 *
 * Avatar modes: 0 a contact's, big; 2 a contact's, medium; 3 a contact's, small; 4 an own
 * number's, big; 5 an own number's, medium. Message modes: 7 the thumbnail in a chat, 8 the full
 * image.
 */
public class MediaUtils {

    /**
     * One thread, so loads run one at a time in request order.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** What each view waits for; a view reused for another item drops an older result. */
    private static final Map<ImageView, String> PENDING = new WeakHashMap<>();

    private interface Load {
        Drawable get(boolean cacheOnly) throws FileNotFoundException;
    }

    public static void loadBitmap(XmppActivity activity, String id, ImageView imageView, Drawable placeholder, int mode) {
        final FileBackend fileBackend = activity.fileBackend;
        final boolean own = mode == 4 || mode == 5;
        final int size = mode == 0 || mode == 4 ? FileBackend.AVATAR_SIZE_BIG
                : mode == 3 ? FileBackend.AVATAR_SIZE_SMALL : FileBackend.AVATAR_SIZE_MEDIUM;
        // The key holds owner and size, so the same id loaded as own and third, or in two sizes,
        // never passes for the other's result.
        load(imageView, placeholder, (own ? "own_" : "third_") + id + "_" + size, cacheOnly -> {
            Bitmap bitmap = fileBackend.getAvatar(id, cacheOnly, own, size);
            return bitmap == null ? null : new RoundCornerDrawable(bitmap, bitmap.getWidth(), 0);
        });
    }

    public static void loadBitmap(XmppActivity activity, Message message, ImageView imageView, Drawable placeholder, int mode) {
        loadBitmap(activity, message, imageView, placeholder, mode, 0);
    }

    public static void loadBitmap(XmppActivity activity, Message message, ImageView imageView, Drawable placeholder, int mode, int cornerRadius, int color) {
        imageView.setBackgroundColor(color);
        loadBitmap(activity, message, imageView, placeholder, mode, cornerRadius);
    }

    /** Scales the bitmap to sizeDp and makes it round. */
    public static RoundCornerDrawable resizeAndCircle(Bitmap bitmap, int sizeDp, DisplayMetrics metrics) {
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp, metrics);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, true);
        return new RoundCornerDrawable(scaled, size, 0);
    }

    private static void loadBitmap(XmppActivity activity, Message message, ImageView imageView, Drawable placeholder, int mode, int cornerRadiusDp) {
        final FileBackend fileBackend = activity.fileBackend;
        final DisplayMetrics metrics = activity.getDisplayMetrics();
        final int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornerRadiusDp, metrics);
        load(imageView, placeholder, mode + "_" + message.getUuid(), cacheOnly -> {
            Bitmap bitmap = mode == 8 ? fileBackend.getImage(message, cacheOnly)
                    : fileBackend.getThumbnail(message, (int) (288 * metrics.density), cacheOnly);
            return bitmap == null ? null : new RoundCornerDrawable(bitmap, radius, 0);
        });
    }

    private static void load(final ImageView imageView, Drawable placeholder, final String key, final Load load) {
        synchronized (PENDING) {
            // Recorded before anything is shown, so a load still running for this view's previous
            // item fails the check in its posted task.
            PENDING.put(imageView, key);
        }
        try {
            // Cache-only lookup on the calling thread. A missing file here just falls through to
            // the background load.
            Drawable cached = load.get(true);
            if (cached != null) {
                imageView.setImageDrawable(cached);
                return;
            }
        } catch (FileNotFoundException ignored) {
        }
        // The placeholder replaces whatever the reused view still shows.
        imageView.setImageDrawable(placeholder);
        LOADER.execute(() -> {
            try {
                final Drawable drawable = load.get(false);
                // No picture: the placeholder stays.
                if (drawable == null) return;
                MAIN.post(() -> {
                    synchronized (PENDING) {
                        // Checked on the main thread just before setting, so a view rebound in the
                        // meantime keeps its newer image.
                        if (!key.equals(PENDING.get(imageView))) return;
                    }
                    imageView.setImageDrawable(drawable);
                });
            } catch (FileNotFoundException | RuntimeException ignored) {
                // the placeholder stays
            }
        });
    }
}
