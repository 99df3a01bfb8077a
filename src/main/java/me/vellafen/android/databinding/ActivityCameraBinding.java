package me.vellafen.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.fotoapparat.view.CameraView;
import io.fotoapparat.view.FocusView;

import me.vellafen.android.R;

/**
 * A view binding class for the layout resource R.layout.activity_camera.
 *
 * <p>This was automatically generated. If you edit this file, your changes will be lost on the
 * next run of view binding generation.</p>
 */
public final class ActivityCameraBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The view where input is read from. Use it for configuration or to zoom on
   * the preview. If you're only reading frames using the
   * <code>frameProcessor</code> configuration, then you can omit it to
   * avoid unnecessary resource allocation.
   */
  @NonNull
  public final CameraView cameraView;

  @NonNull
  public final ImageButton captureButton;

  @NonNull
  public final ImageButton flashButton;

  /**
   * A view for configuring focus mode.
   *
   * <p>It automatically adds views to its hierarchy and react on the user input.
   */
  @NonNull
  public final FocusView focusView;

  @NonNull
  public final ContentLoadingProgressBar progressBar;

  @NonNull
  public final ImageButton switchCameraButton;

  private ActivityCameraBinding(@NonNull ConstraintLayout rootView, @NonNull CameraView cameraView,
      @NonNull ImageButton captureButton, @NonNull ImageButton flashButton,
      @NonNull FocusView focusView, @NonNull ContentLoadingProgressBar progressBar,
      @NonNull ImageButton switchCameraButton) {
    this.rootView = rootView;
    this.cameraView = cameraView;
    this.captureButton = captureButton;
    this.flashButton = flashButton;
    this.focusView = focusView;
    this.progressBar = progressBar;
    this.switchCameraButton = switchCameraButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout params from the XML are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself. Attaching is done explicitly below, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup stores its id before searching. A break then reports the resource name of the
    // first missing view.
    missingId: {
      id = R.id.cameraView;
      CameraView cameraView = ViewBindings.findChildViewById(rootView, id);
      if (cameraView == null) {
        break missingId;
      }

      id = R.id.captureButton;
      ImageButton captureButton = ViewBindings.findChildViewById(rootView, id);
      if (captureButton == null) {
        break missingId;
      }

      id = R.id.flashButton;
      ImageButton flashButton = ViewBindings.findChildViewById(rootView, id);
      if (flashButton == null) {
        break missingId;
      }

      id = R.id.focusView;
      FocusView focusView = ViewBindings.findChildViewById(rootView, id);
      if (focusView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ContentLoadingProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.switchCameraButton;
      ImageButton switchCameraButton = ViewBindings.findChildViewById(rootView, id);
      if (switchCameraButton == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; any other root type throws
      // ClassCastException.
      return new ActivityCameraBinding((ConstraintLayout) rootView, cameraView, captureButton,
          flashButton, focusView, progressBar, switchCameraButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view fails immediately with its id in the message, rather than producing a partly
    // bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
