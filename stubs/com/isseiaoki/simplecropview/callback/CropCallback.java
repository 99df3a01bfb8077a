// Stand-in for the SimpleCropView fork the project extends (not served): given cropAsync's result.
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

public interface CropCallback {
    void onSuccess(Bitmap cropped);

    void onError(Throwable e);
}
