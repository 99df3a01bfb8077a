// Stand-in for the k4l video trimmer's UiThreadExecutor: runs tasks on the main thread, cancellable by id.
package life.knowledge4.videotrimmer.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public final class UiThreadExecutor {
  private static final Handler HANDLER = new Handler(Looper.getMainLooper());

  public static void runTask(String id, Runnable task, long delay) {
    HANDLER.postAtTime(task, id.intern(), SystemClock.uptimeMillis() + delay);
  }

  public static void cancelAll(String id) {
    HANDLER.removeCallbacksAndMessages(id.intern());
  }
}
