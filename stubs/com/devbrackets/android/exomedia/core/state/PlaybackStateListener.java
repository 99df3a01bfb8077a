// Stand-in for ExoMedia's PlaybackStateListener: told each new PlaybackState.
package com.devbrackets.android.exomedia.core.state;

public interface PlaybackStateListener {
  void onPlaybackStateChange(PlaybackState state);
}
