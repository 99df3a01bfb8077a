/*
 * Gives typed access to the seven required children of R.layout.layout_color_picker: a
 * ColorPickerView, an AlphaSlideBar, an AlphaTileView, three Buttons and a TextView under a
 * LinearLayout root. Either inflate overload hands the inflated root to bind. bind checks the
 * children one by one and throws at the first missing one, so a returned binding never holds a
 * null field.
 */
package me.vellafen.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.skydoves.colorpickerview.AlphaTileView;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.sliders.AlphaSlideBar;

import me.vellafen.android.R;

public final class LayoutColorPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AlphaSlideBar alphaSlideBar;

  @NonNull
  public final AlphaTileView alphaView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnDropper;

  @NonNull
  public final Button btnHSV;

  @NonNull
  public final ColorPickerView colorPickerView;

  @NonNull
  public final TextView tvTittle;

  private LayoutColorPickerBinding(@NonNull LinearLayout rootView,
      @NonNull AlphaSlideBar alphaSlideBar, @NonNull AlphaTileView alphaView,
      @NonNull Button btnClose, @NonNull Button btnDropper, @NonNull Button btnHSV,
      @NonNull ColorPickerView colorPickerView, @NonNull TextView tvTittle) {
    this.rootView = rootView;
    this.alphaSlideBar = alphaSlideBar;
    this.alphaView = alphaView;
    this.btnClose = btnClose;
    this.btnDropper = btnDropper;
    this.btnHSV = btnHSV;
    this.colorPickerView = colorPickerView;
    this.tvTittle = tvTittle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout attributes in the XML get no layout params until
   * the view is added somewhere.
   */
  @NonNull
  public static LayoutColorPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent requires a non-null parent; the root is then added with the params that
   * inflate built from that parent.
   */
  @NonNull
  public static LayoutColorPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_color_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutColorPickerBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, after a break, it identifies the missing view for the
    // message.
    int id;
    // Lookups run in a fixed order and stop at the first null; the views after it are not
    // searched.
    missingId: {
      id = R.id.alphaSlideBar;
      AlphaSlideBar alphaSlideBar = ViewBindings.findChildViewById(rootView, id);
      if (alphaSlideBar == null) {
        break missingId;
      }

      id = R.id.alphaView;
      AlphaTileView alphaView = ViewBindings.findChildViewById(rootView, id);
      if (alphaView == null) {
        break missingId;
      }

      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnDropper;
      Button btnDropper = ViewBindings.findChildViewById(rootView, id);
      if (btnDropper == null) {
        break missingId;
      }

      id = R.id.btnHSV;
      Button btnHSV = ViewBindings.findChildViewById(rootView, id);
      if (btnHSV == null) {
        break missingId;
      }

      id = R.id.colorPickerView;
      ColorPickerView colorPickerView = ViewBindings.findChildViewById(rootView, id);
      if (colorPickerView == null) {
        break missingId;
      }

      id = R.id.tvTittle;
      TextView tvTittle = ViewBindings.findChildViewById(rootView, id);
      if (tvTittle == null) {
        break missingId;
      }

      // bind accepts any View, but a root that is not a LinearLayout fails here with
      // ClassCastException.
      return new LayoutColorPickerBinding((LinearLayout) rootView, alphaSlideBar, alphaView,
          btnClose, btnDropper, btnHSV, colorPickerView, tvTittle);
    }
    // Turns the numeric id into its resource name, so the NullPointerException message reads like
    // ...:id/btnClose rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
