/*
 * Gives typed access to the views of R.layout.activity_video_trimmer: a VideoView, a
 * RangeSeekBarView, a TimeLineView, a ProgressBarView, a SeekBar, a ProgressBar and a TextView
 * under a LinearLayout root, plus an included toolbar. Both inflate overloads pass the inflated
 * root to bind. bind looks up each child by id and returns a binding only when all of them are
 * present; otherwise it throws, naming the first missing id. The toolbar is kept as a nested
 * ToolbarBinding rather than as a view.
 */
package me.vellafen.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.devbrackets.android.exomedia.ui.widget.VideoView;

import life.knowledge4.videotrimmer.view.ProgressBarView;
import life.knowledge4.videotrimmer.view.RangeSeekBarView;
import life.knowledge4.videotrimmer.view.TimeLineView;

import me.vellafen.android.R;

public final class ActivityVideoTrimmerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SeekBar handlerTop;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView textTimeSelection;

  @NonNull
  public final RangeSeekBarView timeLineBar;

  @NonNull
  public final TimeLineView timeLineView;

  @NonNull
  public final ProgressBarView timeVideoView;

  /**
   * Nested binding for the included toolbar layout, so its Toolbar is reached as
   * toolBarLayout.toolbar instead of through a cast.
   */
  @NonNull
  public final ToolbarBinding toolBarLayout;

  @NonNull
  public final VideoView videoView;

  /**
   * Private, so an instance only comes from bind, either directly or through inflate, which has
   * already checked that every argument was found.
   */
  private ActivityVideoTrimmerBinding(@NonNull LinearLayout rootView, @NonNull SeekBar handlerTop,
      @NonNull ProgressBar progressBar, @NonNull TextView textTimeSelection,
      @NonNull RangeSeekBarView timeLineBar, @NonNull TimeLineView timeLineView,
      @NonNull ProgressBarView timeVideoView, @NonNull ToolbarBinding toolBarLayout,
      @NonNull VideoView videoView) {
    this.rootView = rootView;
    this.handlerTop = handlerTop;
    this.progressBar = progressBar;
    this.textTimeSelection = textTimeSelection;
    this.timeLineBar = timeLineBar;
    this.timeLineView = timeLineView;
    this.timeVideoView = timeVideoView;
    this.toolBarLayout = toolBarLayout;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoTrimmerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, because attaching calls parent.addView.
   */
  @NonNull
  public static ActivityVideoTrimmerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets LayoutInflater build layout params from the
    // parent's type. Any attaching happens on the next lines, so bind always receives the layout's
    // own root rather than parent.
    View root = inflater.inflate(R.layout.activity_video_trimmer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoTrimmerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets every failed lookup jump to the single error path below; at that
    // point id holds the id of the lookup that failed.
    missingId: {
      id = R.id.handlerTop;
      SeekBar handlerTop = ViewBindings.findChildViewById(rootView, id);
      if (handlerTop == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.textTimeSelection;
      TextView textTimeSelection = ViewBindings.findChildViewById(rootView, id);
      if (textTimeSelection == null) {
        break missingId;
      }

      id = R.id.timeLineBar;
      RangeSeekBarView timeLineBar = ViewBindings.findChildViewById(rootView, id);
      if (timeLineBar == null) {
        break missingId;
      }

      id = R.id.timeLineView;
      TimeLineView timeLineView = ViewBindings.findChildViewById(rootView, id);
      if (timeLineView == null) {
        break missingId;
      }

      id = R.id.timeVideoView;
      ProgressBarView timeVideoView = ViewBindings.findChildViewById(rootView, id);
      if (timeVideoView == null) {
        break missingId;
      }

      id = R.id.toolBarLayout;
      // Looked up as a plain View because the binding keeps a ToolbarBinding, not the view.
      // ToolbarBinding.bind casts it to Toolbar and throws ClassCastException if the included root
      // is anything else.
      View toolBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolBarLayout == null) {
        break missingId;
      }
      ToolbarBinding binding__toolBarLayout = ToolbarBinding.bind(toolBarLayout);

      id = R.id.videoView;
      VideoView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if bind is handed a view that is not a
      // LinearLayout, even when all the children were found.
      return new ActivityVideoTrimmerBinding((LinearLayout) rootView, handlerTop, progressBar,
          textTimeSelection, timeLineBar, timeLineView, timeVideoView, binding__toolBarLayout,
          videoView);
    }
    // getResourceName gives the full resource name, so a missing videoView yields a message ending
    // in :id/videoView rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
