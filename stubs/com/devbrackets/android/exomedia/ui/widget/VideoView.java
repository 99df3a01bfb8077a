// Stand-in for ExoMedia's VideoView: plays through android.media.MediaPlayer on a TextureView; a tap plays or pauses.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import com.devbrackets.android.exomedia.core.state.PlaybackState;
import com.devbrackets.android.exomedia.core.state.PlaybackStateListener;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import java.io.IOException;

public class VideoView extends FrameLayout {
  private final TextureView texture;
  private MediaPlayer player;
  private Surface surface;
  private boolean prepared;
  private int videoWidth, videoHeight;
  private PlaybackState state = PlaybackState.PAUSED;
  private PlaybackStateListener stateListener;
  private OnPreparedListener preparedListener;
  private OnErrorListener errorListener;
  private OnCompletionListener completionListener;

  public VideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    texture = new TextureView(context);
    texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        surface = new Surface(st);
        if (player != null) player.setSurface(surface);
      }

      @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        if (player != null) player.setSurface(null);
        surface.release();
        surface = null;
        return true;
      }

      @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}

      @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}
    });
    addView(texture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    setOnClickListener(v -> {
      if (isPlaying()) pause(); else start();
    });
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    super.onMeasure(widthSpec, heightSpec);
    int w = getMeasuredWidth(), h = getMeasuredHeight();
    if (videoWidth > 0 && videoHeight > 0) {
      if (w * videoHeight > h * videoWidth) w = h * videoWidth / videoHeight; else h = w * videoHeight / videoWidth;
    }
    texture.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
  }

  public void setMedia(Uri uri) {
    release();
    player = new MediaPlayer();
    player.setOnPreparedListener(mp -> {
      prepared = true;
      if (preparedListener != null) preparedListener.onPrepared();
    });
    player.setOnErrorListener((mp, what, extra) -> {
      error(new IOException("MediaPlayer error " + what + ", " + extra));
      return true;
    });
    player.setOnCompletionListener(mp -> {
      if (completionListener != null) completionListener.onCompletion();
    });
    player.setOnVideoSizeChangedListener((mp, w, h) -> {
      videoWidth = w;
      videoHeight = h;
      requestLayout();
    });
    try {
      player.setDataSource(getContext(), uri);
      if (surface != null) player.setSurface(surface);
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      error(e);
    }
  }

  private void error(Exception e) {
    if (errorListener != null) errorListener.onError(e);
  }

  private void setState(PlaybackState newState) {
    if (state == newState) return;
    state = newState;
    if (stateListener != null) stateListener.onPlaybackStateChange(newState);
  }

  /**
   * start is private in this stub, so playback begins only from a tap or restart, while ExoMedia's
   * VideoView exposes start publicly.
   */
  private void start() {
    if (!prepared) return;
    player.start();
    setState(PlaybackState.PLAYING);
  }

  public void pause() {
    if (!prepared) return;
    player.pause();
    setState(PlaybackState.PAUSED);
  }

  public void restart() {
    seekTo(0);
    start();
  }

  public void stop() {
    if (!prepared) return;
    player.stop();
    prepared = false;
  }

  public void release() {
    if (player == null) return;
    player.release();
    player = null;
    prepared = false;
  }

  public void seekTo(int ms) {
    if (prepared) player.seekTo(ms);
  }

  public boolean isPlaying() {
    return prepared && player.isPlaying();
  }

  public long getDuration() {
    return prepared ? player.getDuration() : 0;
  }

  public long getCurrentPosition() {
    return prepared ? player.getCurrentPosition() : 0;
  }

  public void setPlaybackStateListener(PlaybackStateListener listener) {
    stateListener = listener;
  }

  public void setOnPreparedListener(OnPreparedListener listener) {
    preparedListener = listener;
  }

  public void setOnErrorListener(OnErrorListener listener) {
    errorListener = listener;
  }

  public void setOnCompletionListener(OnCompletionListener listener) {
    completionListener = listener;
  }
}
