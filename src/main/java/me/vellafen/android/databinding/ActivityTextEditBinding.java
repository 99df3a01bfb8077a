/*
 * Wraps the text edit screen inflated from R.layout.activity_text_edit, giving typed access to its
 * EditText, Button and Toolbar. inflate builds the tree and calls bind, which looks each view up
 * by id in order and throws a NullPointerException naming the first missing id.
 */
package me.vellafen.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.vellafen.android.R;

public final class ActivityTextEditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editText;

  /**
   * The same object as the root, taken from the root cast, not from an id lookup.
   */
  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final Button submitButton;

  @NonNull
  public final Toolbar toolbar;

  private ActivityTextEditBinding(@NonNull LinearLayout rootView, @NonNull EditText editText,
      @NonNull LinearLayout layout, @NonNull Button submitButton, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.editText = editText;
    this.layout = layout;
    this.submitButton = submitButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTextEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTextEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; it is attached below when attachToParent is
    // true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_text_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTextEditBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The layout uses snake_case ids; R.id.edit_text is what fills the editText field.
      id = R.id.edit_text;
      EditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, not the missing-view
      // exception.
      LinearLayout layout = (LinearLayout) rootView;

      id = R.id.submit_button;
      Button submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityTextEditBinding((LinearLayout) rootView, editText, layout, submitButton,
          toolbar);
    }
    // id still holds the lookup that failed, so the message names that view's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
