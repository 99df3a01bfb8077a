/*
 * Wraps the comment reply screen inflated from R.layout.activity_text_edit_comment_reply: the
 * comment being answered (its body text, user image, user name and reply icon) above an EditText,
 * a submit Button and a Toolbar. inflate creates the tree and passes the root to bind, which
 * resolves each view by id in a fixed order and hands them to the private constructor. A missing
 * id stops the lookups and throws a NullPointerException carrying that id's resource name.
 */
package me.vellafen.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.vellafen.android.R;

/**
 * Every field is final and set only through bind, so a held instance always has all eight views,
 * with layout being the root itself.
 */
public final class ActivityTextEditCommentReplyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView commentBodyText;

  @NonNull
  public final TextView commentReplyIcon;

  /**
   * Only the ImageView is located here; loading an image into it is up to the caller.
   */
  @NonNull
  public final ImageView commentUserImage;

  @NonNull
  public final TextView commentUserText;

  @NonNull
  public final EditText editText;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final Button submitButton;

  @NonNull
  public final Toolbar toolbar;

  private ActivityTextEditCommentReplyBinding(@NonNull LinearLayout rootView,
      @NonNull TextView commentBodyText, @NonNull TextView commentReplyIcon,
      @NonNull ImageView commentUserImage, @NonNull TextView commentUserText,
      @NonNull EditText editText, @NonNull LinearLayout layout, @NonNull Button submitButton,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.commentBodyText = commentBodyText;
    this.commentReplyIcon = commentReplyIcon;
    this.commentUserImage = commentUserImage;
    this.commentUserText = commentUserText;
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
  public static ActivityTextEditCommentReplyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTextEditCommentReplyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that attaching stays under the control of the attachToParent flag
    // below; passing true for that flag with a null parent fails at parent.addView.
    View root = inflater.inflate(R.layout.activity_text_edit_comment_reply, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the four comment views first, then the editor views, so a layout lacking several of
   * them reports the earliest in this order.
   */
  @NonNull
  public static ActivityTextEditCommentReplyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The snake_case id is assigned before the lookup so the failure path can name it;
      // R.id.comment_body_text maps to the commentBodyText field.
      id = R.id.comment_body_text;
      TextView commentBodyText = ViewBindings.findChildViewById(rootView, id);
      if (commentBodyText == null) {
        break missingId;
      }

      id = R.id.comment_reply_icon;
      TextView commentReplyIcon = ViewBindings.findChildViewById(rootView, id);
      if (commentReplyIcon == null) {
        break missingId;
      }

      id = R.id.comment_user_image;
      ImageView commentUserImage = ViewBindings.findChildViewById(rootView, id);
      if (commentUserImage == null) {
        break missingId;
      }

      id = R.id.comment_user_text;
      TextView commentUserText = ViewBindings.findChildViewById(rootView, id);
      if (commentUserText == null) {
        break missingId;
      }

      // Uses the same id name, edit_text, as the plain text edit layout, but it is looked up only
      // under this root.
      id = R.id.edit_text;
      EditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      // Not a lookup: the root is cast to LinearLayout and also serves as the layout field.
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

      // Arguments follow the constructor's parameter order; five of them are TextView or View
      // subclasses, so a swapped pair would still compile.
      return new ActivityTextEditCommentReplyBinding((LinearLayout) rootView, commentBodyText,
          commentReplyIcon, commentUserImage, commentUserText, editText, layout, submitButton,
          toolbar);
    }
    // getResourceName gives the package:type/entry form of the failed id, such as a name ending in
    // id/toolbar when the toolbar is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
