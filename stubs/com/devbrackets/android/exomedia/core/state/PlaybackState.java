// Stand-in for ExoMedia's PlaybackState: the two states VideoView reports.
package com.devbrackets.android.exomedia.core.state;

public enum PlaybackState {
  PLAYING,
  PAUSED
}
