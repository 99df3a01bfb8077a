// Stand-in for the k4l video trimmer's TrimVideoUtils: cuts an mp4 with mp4parser (isoparser) from the key frame at or before the start, and formats times.
package life.knowledge4.videotrimmer.utils;

import android.net.Uri;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public final class TrimVideoUtils {
  public static void genVideoUsingMp4Parser(File src, File dst, int startMs, int endMs,
      OnTrimVideoListener callback) throws IOException {
    FileDataSourceImpl source = new FileDataSourceImpl(src);
    try {
      Movie movie = MovieCreator.build(source);
      List<Track> tracks = movie.getTracks();
      movie.setTracks(new ArrayList<Track>());
      double start = startMs / 1000.0;
      double end = endMs / 1000.0;
      for (Track track : tracks) {
        long[] sync = track.getSyncSamples();
        if (sync != null && sync.length == 0) continue;
        long ticks = 0, keyTicks = 0, limit = Math.round(start * track.getTrackMetaData().getTimescale());
        long[] durations = track.getSampleDurations();
        for (int i = 0, k = 0; i < durations.length && ticks <= limit; ticks += durations[i++]) {
          if (sync == null || k < sync.length && sync[k] == i + 1) {
            keyTicks = ticks;
            k++;
          }
        }
        // The library also moves the end to a key frame; here the end stays as given.
        start = Math.min(start, (double) keyTicks / track.getTrackMetaData().getTimescale());
      }
      for (Track track : tracks) {
        long timescale = track.getTrackMetaData().getTimescale();
        long from = Math.round(start * timescale), to = Math.round(end * timescale), ticks = 0;
        long[] durations = track.getSampleDurations();
        int first = durations.length, last = durations.length;
        for (int i = 0; i < durations.length; ticks += durations[i++]) {
          if (first == durations.length && ticks >= from) first = i;
          if (ticks >= to) {
            last = i;
            break;
          }
        }
        movie.addTrack(new CroppedTrack(track, first, Math.max(first, last)));
      }
      Container out = new DefaultMp4Builder().build(movie);
      try (FileOutputStream stream = new FileOutputStream(dst)) {
        out.writeContainer(stream.getChannel());
      }
    } finally {
      source.close();
    }
    callback.getResult(Uri.fromFile(dst));
  }

  public static String stringForTime(int timeMs) {
    int s = timeMs / 1000;
    // Locale.US fixes the digits, where the library formats in the default locale.
    return s >= 3600
        ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
  }
}
