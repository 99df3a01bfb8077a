package me.vellafen.util;

import android.content.Context;
import android.graphics.Typeface;

import androidx.annotation.Nullable;

import java.util.HashMap;

import timber.log.Timber;

public class TypefaceUtil {
    private static final HashMap<String, Typeface> cache = new HashMap<>();

    /**
     * Returns a Typeface object from the application assets folder.
     * Loaded typefaces are cached by asset path.
     *
     * @param context Context object
     * @param assetPath file name and path for font file in assets folder
     * @return Typeface object, or null if it could not be loaded
     */
    @Nullable
    public static Typeface getFromAsset(Context context, String assetPath) {
        // The HashMap is not thread-safe, so the lookup and insert run under one lock and each
        // path is loaded at most once.
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(context.getAssets(), assetPath);
                    cache.put(assetPath, t);
                } catch (Exception e) {
                    Timber.e(e);
                    return null;
                }
            }

            return cache.get(assetPath);
        }
    }
}
