// Stand-in for fotoapparat's focus view (camera device): a plain FrameLayout.
package io.fotoapparat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FocusView extends FrameLayout {
    public FocusView(Context context, AttributeSet attrs) { super(context, attrs); }
}
