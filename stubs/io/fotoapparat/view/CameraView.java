// Stand-in for fotoapparat's camera preview view (camera device): a plain FrameLayout.
package io.fotoapparat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraView extends FrameLayout {
    public CameraView(Context context, AttributeSet attrs) { super(context, attrs); }
}
