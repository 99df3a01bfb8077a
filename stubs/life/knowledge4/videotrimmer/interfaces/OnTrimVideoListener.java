// Stand-in for the k4l video trimmer's OnTrimVideoListener: told when a trim starts, its result, or a cancel.
package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {
  void onTrimStarted();

  void getResult(Uri uri);

  void cancelAction();
}
