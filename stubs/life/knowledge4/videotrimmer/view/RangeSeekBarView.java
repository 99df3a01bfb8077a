// Stand-in for the k4l video trimmer's RangeSeekBarView: two draggable thumbs bounding a range in percent, kept at most as wide as at initMaxWidth.
package life.knowledge4.videotrimmer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import life.knowledge4.videotrimmer.interfaces.OnRangeSeekBarListener;

public class RangeSeekBarView extends View {
  private final Thumb[] thumbs = {new Thumb(), new Thumb()};
  private final List<OnRangeSeekBarListener> listeners = new ArrayList<>();
  private final Paint shade = new Paint();
  private final Paint thumbPaint = new Paint();
  private float maxWidth = 100;
  private int dragged = -1;

  public RangeSeekBarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Thumbs are plain rectangles 12 dp wide; the library draws thumb bitmaps and takes this width
    // from them.
    int width = Math.round(12 * getResources().getDisplayMetrics().density);
    thumbs[0].widthBitmap = width;
    thumbs[1].widthBitmap = width;
    thumbs[1].value = 100;
    shade.setColor(0xAA000000);
    thumbPaint.setColor(0xFFFFC107);
  }

  public Thumb[] getThumbs() {
    return thumbs;
  }

  public void addOnRangeSeekBarListener(OnRangeSeekBarListener listener) {
    listeners.add(listener);
  }

  public void setThumbValue(int index, int value) {
    thumbs[index].value = value;
    for (OnRangeSeekBarListener l : listeners) l.onCreate(this, index, value);
    invalidate();
  }

  public void initMaxWidth() {
    maxWidth = thumbs[1].value - thumbs[0].value;
  }

  private float scale() {
    return (getWidth() - 2f * thumbs[0].widthBitmap) / 100f;
  }

  private float x(int index) {
    return thumbs[0].widthBitmap + thumbs[index].value * scale();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int w = thumbs[0].widthBitmap, h = getHeight();
    float x0 = x(0), x1 = x(1);
    canvas.drawRect(0, 0, x0, h, shade);
    canvas.drawRect(x1, 0, getWidth(), h, shade);
    canvas.drawRect(x0 - w, 0, x0, h, thumbPaint);
    canvas.drawRect(x1, 0, x1 + w, h, thumbPaint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float x = event.getX();
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        dragged = Math.abs(x - x(0) + thumbs[0].widthBitmap / 2f) <= Math.abs(x - x(1) - thumbs[1].widthBitmap / 2f) ? 0 : 1;
        for (OnRangeSeekBarListener l : listeners) l.onSeekStart(this, dragged, thumbs[dragged].value);
        return true;
      case MotionEvent.ACTION_MOVE:
        if (dragged < 0 || scale() <= 0) return false;
        int other = 1 - dragged;
        float value = Math.max(0, Math.min(100, (x - thumbs[0].widthBitmap) / scale()));
        value = dragged == 0 ? Math.min(value, thumbs[1].value) : Math.max(value, thumbs[0].value);
        thumbs[dragged].value = value;
        notifySeek(dragged);
        if (Math.abs(thumbs[1].value - thumbs[0].value) > maxWidth) {
          thumbs[other].value = dragged == 0 ? value + maxWidth : value - maxWidth;
          notifySeek(other);
        }
        invalidate();
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (dragged < 0) return false;
        for (OnRangeSeekBarListener l : listeners) l.onSeekStop(this, dragged, thumbs[dragged].value);
        dragged = -1;
        return true;
    }
    return false;
  }

  private void notifySeek(int index) {
    for (OnRangeSeekBarListener l : listeners) l.onSeek(this, index, thumbs[index].value);
  }

  public static class Thumb {
    private int widthBitmap;
    private float value;

    public int getWidthBitmap() {
      return widthBitmap;
    }
  }
}
