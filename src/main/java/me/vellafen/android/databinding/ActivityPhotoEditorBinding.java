/*
 * Wraps the inflated photo editor screen so callers reach its views through typed fields instead
 * of repeated id lookups. Either inflate overload builds the view tree from
 * R.layout.activity_photo_editor and hands its root to bind. bind finds every required descendant
 * by id, in a fixed order, and passes them to the private constructor. Several fields are nested
 * bindings (PhotoEditorMenuButtonBinding, ToolbarBinding) built from the found view, not the view
 * itself. If any id is absent, bind throws a NullPointerException naming the first missing id, and
 * no instance is returned.
 */
package me.vellafen.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.vellafen.android.R;
import me.vellafen.ui.photoeditor.CustomCropImageView;

/**
 * Holds final references to each required view of the photo editor layout. Instances come only
 * from bind, so every field is set once and never reassigned.
 */
public final class ActivityPhotoEditorBinding implements ViewBinding {
  /**
   * Same object as the public layout field, because bind takes both from the one cast of the root
   * view.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A binding over the included menu button found under R.id.coloPickerButton, not the raw view;
   * use its own fields to reach the button's parts.
   */
  @NonNull
  public final PhotoEditorMenuButtonBinding coloPickerButton;

  @NonNull
  public final PhotoEditorMenuButtonBinding crop;

  @NonNull
  public final PhotoEditorMenuButtonBinding cropFinish;

  /**
   * The project's own crop view, found by R.id.customCropImageView and typed directly as
   * CustomCropImageView.
   */
  @NonNull
  public final CustomCropImageView customCropImageView;

  /**
   * Equal to rootView, not a separate child: bind assigns it from the root cast rather than from
   * an id lookup.
   */
  @NonNull
  public final LinearLayout layout;

  /**
   * One of four ConstraintLayout menu containers held here, with numberPlateMenu, pencilMenu and
   * trimmingMenu.
   */
  @NonNull
  public final ConstraintLayout mainMenu;

  @NonNull
  public final PhotoEditorMenuButtonBinding numberPlate;

  @NonNull
  public final PhotoEditorMenuButtonBinding numberPlateAdd;

  @NonNull
  public final PhotoEditorMenuButtonBinding numberPlateDelete;

  @NonNull
  public final PhotoEditorMenuButtonBinding numberPlateEditCancel;

  @NonNull
  public final PhotoEditorMenuButtonBinding numberPlateEditFinish;

  /**
   * Toolbar found by id under the root, separate from the toolBarLayout binding.
   */
  @NonNull
  public final Toolbar numberPlateEditModeToolbar;

  @NonNull
  public final ConstraintLayout numberPlateMenu;

  @NonNull
  public final PhotoEditorMenuButtonBinding pencil;

  @NonNull
  public final ImageButton pencilColorButton;

  @NonNull
  public final PhotoEditorMenuButtonBinding pencilEditCancel;

  @NonNull
  public final PhotoEditorMenuButtonBinding pencilFinish;

  @NonNull
  public final ConstraintLayout pencilMenu;

  @NonNull
  public final Toolbar pencilModeToolbar;

  /**
   * The SeekBar found by R.id.pencilWidthSeekBar; its range and listener are not set here.
   */
  @NonNull
  public final SeekBar pencilWidthSeekBar;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final PhotoEditorMenuButtonBinding rotateRight;

  @NonNull
  public final TextView textPencilColor;

  @NonNull
  public final TextView textPencilWidth;

  /**
   * A ToolbarBinding wrapped around the view found under R.id.toolBarLayout, so the toolbar's own
   * children come through that binding.
   */
  @NonNull
  public final ToolbarBinding toolBarLayout;

  /**
   * A Space view, which takes up room in the layout but draws nothing.
   */
  @NonNull
  public final Space toolbarSpacer;

  @NonNull
  public final PhotoEditorMenuButtonBinding trimmingEditCancel;

  @NonNull
  public final ConstraintLayout trimmingMenu;

  @NonNull
  public final Toolbar trimmingModeToolbar;

  /**
   * Private so that bind is the only way to build an instance. The argument order must match the
   * call in bind exactly; since most parameters share a type, a swapped pair still compiles but
   * wires the wrong view to a field.
   */
  private ActivityPhotoEditorBinding(@NonNull LinearLayout rootView,
      @NonNull PhotoEditorMenuButtonBinding coloPickerButton,
      @NonNull PhotoEditorMenuButtonBinding crop, @NonNull PhotoEditorMenuButtonBinding cropFinish,
      @NonNull CustomCropImageView customCropImageView, @NonNull LinearLayout layout,
      @NonNull ConstraintLayout mainMenu, @NonNull PhotoEditorMenuButtonBinding numberPlate,
      @NonNull PhotoEditorMenuButtonBinding numberPlateAdd,
      @NonNull PhotoEditorMenuButtonBinding numberPlateDelete,
      @NonNull PhotoEditorMenuButtonBinding numberPlateEditCancel,
      @NonNull PhotoEditorMenuButtonBinding numberPlateEditFinish,
      @NonNull Toolbar numberPlateEditModeToolbar, @NonNull ConstraintLayout numberPlateMenu,
      @NonNull PhotoEditorMenuButtonBinding pencil, @NonNull ImageButton pencilColorButton,
      @NonNull PhotoEditorMenuButtonBinding pencilEditCancel,
      @NonNull PhotoEditorMenuButtonBinding pencilFinish, @NonNull ConstraintLayout pencilMenu,
      @NonNull Toolbar pencilModeToolbar, @NonNull SeekBar pencilWidthSeekBar,
      @NonNull ProgressBar progressBar, @NonNull PhotoEditorMenuButtonBinding rotateRight,
      @NonNull TextView textPencilColor, @NonNull TextView textPencilWidth,
      @NonNull ToolbarBinding toolBarLayout, @NonNull Space toolbarSpacer,
      @NonNull PhotoEditorMenuButtonBinding trimmingEditCancel,
      @NonNull ConstraintLayout trimmingMenu, @NonNull Toolbar trimmingModeToolbar) {
    // Fields are stored without null checks; the @NonNull promise holds only because bind breaks
    // out before the constructor whenever a lookup returns null.
    this.rootView = rootView;
    this.coloPickerButton = coloPickerButton;
    this.crop = crop;
    this.cropFinish = cropFinish;
    this.customCropImageView = customCropImageView;
    this.layout = layout;
    this.mainMenu = mainMenu;
    this.numberPlate = numberPlate;
    this.numberPlateAdd = numberPlateAdd;
    this.numberPlateDelete = numberPlateDelete;
    this.numberPlateEditCancel = numberPlateEditCancel;
    this.numberPlateEditFinish = numberPlateEditFinish;
    this.numberPlateEditModeToolbar = numberPlateEditModeToolbar;
    this.numberPlateMenu = numberPlateMenu;
    this.pencil = pencil;
    this.pencilColorButton = pencilColorButton;
    this.pencilEditCancel = pencilEditCancel;
    this.pencilFinish = pencilFinish;
    this.pencilMenu = pencilMenu;
    this.pencilModeToolbar = pencilModeToolbar;
    this.pencilWidthSeekBar = pencilWidthSeekBar;
    this.progressBar = progressBar;
    this.rotateRight = rotateRight;
    this.textPencilColor = textPencilColor;
    this.textPencilWidth = textPencilWidth;
    this.toolBarLayout = toolBarLayout;
    this.toolbarSpacer = toolbarSpacer;
    this.trimmingEditCancel = trimmingEditCancel;
    this.trimmingMenu = trimmingMenu;
    this.trimmingModeToolbar = trimmingModeToolbar;
  }

  /**
   * Returns the LinearLayout root, the view a caller attaches (for example with setContentView) so
   * the bound views appear on screen.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment; the caller must add getRoot() to the view hierarchy
   * itself.
   */
  @NonNull
  public static ActivityPhotoEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since parent.addView is called on it
   * directly.
   */
  @NonNull
  public static ActivityPhotoEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params for the root from it, but
    // attachToRoot is false so that attaching happens in the step below.
    View root = inflater.inflate(R.layout.activity_photo_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional attach, so if a required view is missing the exception is
    // thrown with the root already added to parent.
    return bind(root);
  }

  /**
   * Looks up each required view in the order of the steps below, then calls the constructor. A
   * null from any lookup jumps to the throw after the block, so a layout missing several ids
   * reports only the first one in this order.
   */
  @NonNull
  public static ActivityPhotoEditorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A labelled block: break missingId skips the return at the end and falls through to the
    // exception code, with id still holding the failed id.
    missingId: {
      // id is assigned before each lookup so that, after a break, it names the view that was not
      // found.
      id = R.id.coloPickerButton;
      // Searches the root's descendants for the id and returns null when none matches.
      View coloPickerButton = ViewBindings.findChildViewById(rootView, id);
      if (coloPickerButton == null) {
        break missingId;
      }
      // The found view is passed to PhotoEditorMenuButtonBinding.bind, and the result, not the
      // view, is kept for the coloPickerButton field; the same pattern repeats for each menu
      // button below.
      PhotoEditorMenuButtonBinding binding__coloPickerButton = PhotoEditorMenuButtonBinding.bind(coloPickerButton);

      id = R.id.crop;
      View crop = ViewBindings.findChildViewById(rootView, id);
      if (crop == null) {
        break missingId;
      }
      PhotoEditorMenuButtonBinding binding__crop = PhotoEditorMenuButtonBinding.bind(crop);

      id = R.id.cropFinish;
      View cropFinish = ViewBindings.findChildViewById(rootView, id);
      if (cropFinish == null) {
        break missingId;
      }
      PhotoEditorMenuButtonBinding binding__cropFinish = PhotoEditorMenuButtonBinding.bind(cropFinish);

      id = R.id.customCropImageView;
      // The lookup's return type is inferred from the variable, so a view with this id but a
      // different class fails with a ClassCastException here rather than a null.
      CustomCropImageView customCropImageView = ViewBindings.findChildViewById(rootView, id);
      if (customCropImageView == null) {
        break missingId;
      }

      // The root itself is cast, not looked up, so there is no null check; a root that is not a
      // LinearLayout throws ClassCastException at this point, as long as the earlier lookups
      // succeeded.
      LinearLayout layout = (LinearLayout) rootView;

      id = R.id.mainMenu;
      ConstraintLayout mainMenu = ViewBindings.findChildViewById(rootView, id);
      if (mainMenu == null) {
        break missingId;
      }

      id = R.id.numberPlate;
      View numberPlate = ViewBindings.findChildViewById(rootView, id);
      if (numberPlate == null) {
        break missingId;
      }
      PhotoEditorMenuButtonBinding binding__numberPlate = PhotoEditorMenuButtonBinding.bind(numberPlate);

      id = R.id.numberPlateAdd;
      View numberPlateAdd = ViewBindings.findChildViewById(rootView, id);
      if (numberPlateAdd == null) {
        break missingId;
      }
      PhotoEditorMenuButtonBinding binding__numberPlateAdd = PhotoEditorMenuButtonBinding.bind(numberPlateAdd);

      id = R.id.numberPlateDelete;
      View numberPlateDelete = ViewBindings.findChildViewById(rootView, id);
      if (numberPlateDelete == null) {
        break missingId;
      }
      PhotoEditorMenuButtonBinding binding__numberPlateDelete = PhotoEditorMenuButtonBinding.bind(numberPlateDelete);

      id = R.id.numberPlateEditCancel;
      View numberPlateEditCancel = ViewBindings.findChildViewById(rootView, id);
      if (numberPlateEditCancel == null) {
        break missingId;
      }
      PhotoEditorMenuButtonBinding binding__numberPlateEditCancel = PhotoEditorMenuButtonBinding.bind(numberPlateEditCancel);

      id = R.id.numberPlateEditFinish;
      View numberPlateEditFinish = ViewBindings.findChildViewById(rootView, id);
      if (numberPlateEditFinish == null) {
        break missingId;
      }
      PhotoEditorMenuButtonBinding binding__numberPlateEditFinish = PhotoEditorMenuButtonBinding.bind(numberPlateEditFinish);

      id = R.id.numberPlateEditModeToolbar;
      Toolbar numberPlateEditModeToolbar = ViewBindings.findChildViewById(rootView, id);
      if (numberPlateEditModeToolbar == null) {
        break missingId;
      }

      id = R.id.numberPlateMenu;
      ConstraintLayout numberPlateMenu = ViewBindings.findChildViewById(rootView, id);
      if (numberPlateMenu == null) {
        break missingId;
      }

      id = R.id.pencil;
      View pencil = ViewBindings.findChildViewById(rootView, id);
      if (pencil == null) {
        break missingId;
      }
      PhotoEditorMenuButtonBinding binding__pencil = PhotoEditorMenuButtonBinding.bind(pencil);

      id = R.id.pencilColorButton;
      ImageButton pencilColorButton = ViewBindings.findChildViewById(rootView, id);
      if (pencilColorButton == null) {
        break missingId;
      }

      id = R.id.pencilEditCancel;
      View pencilEditCancel = ViewBindings.findChildViewById(rootView, id);
      if (pencilEditCancel == null) {
        break missingId;
      }
      PhotoEditorMenuButtonBinding binding__pencilEditCancel = PhotoEditorMenuButtonBinding.bind(pencilEditCancel);

      id = R.id.pencilFinish;
      View pencilFinish = ViewBindings.findChildViewById(rootView, id);
      if (pencilFinish == null) {
        break missingId;
      }
      PhotoEditorMenuButtonBinding binding__pencilFinish = PhotoEditorMenuButtonBinding.bind(pencilFinish);

      id = R.id.pencilMenu;
      ConstraintLayout pencilMenu = ViewBindings.findChildViewById(rootView, id);
      if (pencilMenu == null) {
        break missingId;
      }

      id = R.id.pencilModeToolbar;
      Toolbar pencilModeToolbar = ViewBindings.findChildViewById(rootView, id);
      if (pencilModeToolbar == null) {
        break missingId;
      }

      id = R.id.pencilWidthSeekBar;
      SeekBar pencilWidthSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (pencilWidthSeekBar == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rotateRight;
      View rotateRight = ViewBindings.findChildViewById(rootView, id);
      if (rotateRight == null) {
        break missingId;
      }
      PhotoEditorMenuButtonBinding binding__rotateRight = PhotoEditorMenuButtonBinding.bind(rotateRight);

      id = R.id.textPencilColor;
      TextView textPencilColor = ViewBindings.findChildViewById(rootView, id);
      if (textPencilColor == null) {
        break missingId;
      }

      id = R.id.textPencilWidth;
      TextView textPencilWidth = ViewBindings.findChildViewById(rootView, id);
      if (textPencilWidth == null) {
        break missingId;
      }

      id = R.id.toolBarLayout;
      View toolBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolBarLayout == null) {
        break missingId;
      }
      // Unlike the menu buttons, this included view is wrapped with ToolbarBinding.
      ToolbarBinding binding__toolBarLayout = ToolbarBinding.bind(toolBarLayout);

      id = R.id.toolbarSpacer;
      Space toolbarSpacer = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSpacer == null) {
        break missingId;
      }

      id = R.id.trimmingEditCancel;
      View trimmingEditCancel = ViewBindings.findChildViewById(rootView, id);
      if (trimmingEditCancel == null) {
        break missingId;
      }
      PhotoEditorMenuButtonBinding binding__trimmingEditCancel = PhotoEditorMenuButtonBinding.bind(trimmingEditCancel);

      id = R.id.trimmingMenu;
      ConstraintLayout trimmingMenu = ViewBindings.findChildViewById(rootView, id);
      if (trimmingMenu == null) {
        break missingId;
      }

      id = R.id.trimmingModeToolbar;
      Toolbar trimmingModeToolbar = ViewBindings.findChildViewById(rootView, id);
      if (trimmingModeToolbar == null) {
        break missingId;
      }

      // The root is cast again for the rootView argument, so rootView and layout refer to the same
      // object.
      return new ActivityPhotoEditorBinding((LinearLayout) rootView, binding__coloPickerButton,
          binding__crop, binding__cropFinish, customCropImageView, layout, mainMenu,
          binding__numberPlate, binding__numberPlateAdd, binding__numberPlateDelete,
          binding__numberPlateEditCancel, binding__numberPlateEditFinish, numberPlateEditModeToolbar,
          numberPlateMenu, binding__pencil, pencilColorButton, binding__pencilEditCancel,
          binding__pencilFinish, pencilMenu, pencilModeToolbar, pencilWidthSeekBar, progressBar,
          binding__rotateRight, textPencilColor, textPencilWidth, binding__toolBarLayout,
          toolbarSpacer, binding__trimmingEditCancel, trimmingMenu, trimmingModeToolbar);
    }
    // Turns the numeric id into its full resource name in package:type/entry form; for example, a
    // missing R.id.crop produces a name ending in id/crop.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException carrying that resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
