// Stand-in for the k4l video trimmer's OnProgressVideoListener: told the playback position in ms and percent.
package life.knowledge4.videotrimmer.interfaces;

public interface OnProgressVideoListener {
  void updateProgress(int time, int max, int percent);
}
