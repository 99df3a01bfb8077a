/*
 * Downloads an image over HTTP(S) and decodes it into a Bitmap, returning null rather than
 * throwing when the URL is empty or the download fails.
 */
package me.vellafen.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

public class ImageUtil {

    /**
     * URL から画像を取得
     * @return 対応する Bitmap
     */
    public static Bitmap getBitmapfromUrl(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            // Connecting may take at most 1 s and each read at most 3 s, which limits how long the
            // calling background thread waits on a slow host.
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(3000);
            connection.setDoInput(true);
            connection.connect();
            // The stream closes before the finally block disconnects.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (IOException e) {
            Timber.w(e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
