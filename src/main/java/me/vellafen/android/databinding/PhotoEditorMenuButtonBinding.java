/*
 * Binds R.layout.photo_editor_menu_button, a LinearLayout holding an ImageButton and a TextView,
 * so callers reach both without findViewById. inflate creates the view tree and passes it to bind.
 * bind throws a NullPointerException naming the first missing child instead of returning a partial
 * binding.
 */
package me.vellafen.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.vellafen.android.R;

public final class PhotoEditorMenuButtonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton imageButton;

  @NonNull
  public final TextView text;

  private PhotoEditorMenuButtonBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton imageButton, @NonNull TextView text) {
    this.rootView = rootView;
    this.imageButton = imageButton;
    this.text = text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotoEditorMenuButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The view is inflated unattached and, when asked, added to parent afterwards, so bind always
   * sees the layout root. A true attachToParent needs a non-null parent.
   */
  @NonNull
  public static PhotoEditorMenuButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.photo_editor_menu_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotoEditorMenuButtonBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.imageButton;
      ImageButton imageButton = ViewBindings.findChildViewById(rootView, id);
      if (imageButton == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded; the cast requires the root passed in to be a
      // LinearLayout.
      return new PhotoEditorMenuButtonBinding((LinearLayout) rootView, imageButton, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
