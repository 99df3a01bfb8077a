// Stand-in for the k4l video trimmer's TimeLineView: draws frames taken evenly across the video, side by side.
package life.knowledge4.videotrimmer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import life.knowledge4.videotrimmer.utils.BackgroundExecutor;
import life.knowledge4.videotrimmer.utils.UiThreadExecutor;

public class TimeLineView extends View {
  private Uri video;
  private List<Bitmap> frames = new ArrayList<>();

  public TimeLineView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setVideo(Uri uri) {
    video = uri;
    if (getWidth() > 0 && getHeight() > 0) loadFrames(getWidth(), getHeight());
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (video != null && w > 0 && h > 0) loadFrames(w, h);
  }

  private void loadFrames(final int width, final int height) {
    final Uri uri = video;
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        List<Bitmap> list = new ArrayList<>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
          retriever.setDataSource(getContext(), uri);
          long durationUs = 1000 * Long.parseLong(
              retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
          Bitmap first = retriever.getFrameAtTime(0);
          // The library scales every frame to a square as tall as the view; here the first frame's
          // aspect ratio sets the width.
          int frameWidth = Math.max(1, height * first.getWidth() / first.getHeight());
          int count = (width + frameWidth - 1) / frameWidth;
          for (int i = 0; i < count; i++) {
            Bitmap frame = retriever.getFrameAtTime(durationUs * i / count);
            if (frame != null) list.add(Bitmap.createScaledBitmap(frame, frameWidth, height, true));
          }
        } catch (Exception e) {
          Log.w("TimeLineView", e);
        } finally {
          try {
            retriever.release();
          } catch (Exception e) {
            Log.w("TimeLineView", e);
          }
        }
        UiThreadExecutor.runTask("", () -> {
          if (uri != video) return;
          frames = list;
          invalidate();
        }, 0L);
      }
    });
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int x = 0;
    for (Bitmap frame : frames) {
      canvas.drawBitmap(frame, x, 0, null);
      x += frame.getWidth();
    }
  }
}
