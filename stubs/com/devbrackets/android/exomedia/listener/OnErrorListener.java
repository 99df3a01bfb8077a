// Stand-in for ExoMedia's OnErrorListener: told when the media can't be loaded or played.
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
  boolean onError(Exception e);
}
