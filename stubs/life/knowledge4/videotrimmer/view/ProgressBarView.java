// Stand-in for the k4l video trimmer's ProgressBarView: a bar over the selected range, filled from its start to the playback position.
package life.knowledge4.videotrimmer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import life.knowledge4.videotrimmer.interfaces.OnProgressVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnRangeSeekBarListener;

public class ProgressBarView extends View implements OnRangeSeekBarListener, OnProgressVideoListener {
  private final Paint rangePaint = new Paint();
  private final Paint progressPaint = new Paint();
  private final float[] range = {0, 100};
  private float progress;

  public ProgressBarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Both colors are fixed here, while the library reads them from its color resources.
    rangePaint.setColor(0xFF9E9E9E);
    progressPaint.setColor(0xFFFFC107);
  }

  @Override
  public void updateProgress(int time, int max, int percent) {
    progress = percent;
    invalidate();
  }

  private void setRange(int index, float value) {
    range[index] = value;
    invalidate();
  }

  @Override
  public void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value) {
    setRange(index, value);
  }

  @Override
  public void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value) {
    setRange(index, value);
  }

  @Override
  public void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value) {
    setRange(index, value);
  }

  @Override
  public void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value) {
    setRange(index, value);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float scale = getWidth() / 100f;
    float start = range[0] * scale;
    float end = range[1] * scale;
    float position = Math.max(start, Math.min(end, progress * scale));
    canvas.drawRect(start, 0, end, getHeight(), rangePaint);
    canvas.drawRect(start, 0, position, getHeight(), progressPaint);
  }
}
