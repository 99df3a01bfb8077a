/*
 * Hosts a one-screen editor that loads the image at the launching Intent's data URI into
 * customCropImageView. The user can crop and rotate it, draw on it with a pencil, or mask number
 * plates, which are either detected or added by hand. The edited JPEG's path is then returned as
 * the activity result, or the image is saved to the gallery. A main toolbar and menu trade places
 * with one mode's toolbar and menu through height animations, and the apply, cancel and back
 * actions swap them back and clear the view's mode flag. When number-plate editing is enabled,
 * each loaded image goes to a single-thread executor for detection, and the results are posted
 * back to the UI thread.
 */
package me.vellafen.ui.photoeditor

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.SeekBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.isseiaoki.simplecropview.CropImageView
import com.isseiaoki.simplecropview.callback.CropCallback
import com.isseiaoki.simplecropview.callback.LoadCallback
import com.isseiaoki.simplecropview.util.Utils
import com.skydoves.colorpickerview.ActionMode
import com.skydoves.colorpickerview.flag.BubbleFlag
import com.skydoves.colorpickerview.flag.FlagMode
import com.skydoves.colorpickerview.listeners.ColorListener

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.Executors

import kotlin.coroutines.CoroutineContext
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.vellafen.adapters.gateways.permission.ReadAndWriteStoragePermissionsDelegate
import me.vellafen.android.R
import me.vellafen.android.databinding.ActivityPhotoEditorBinding
import me.vellafen.android.databinding.LayoutColorPickerBinding
import me.vellafen.imagepicker.NumberPlateDetector
import me.vellafen.util.Constants
import me.vellafen.util.createAppFilesDirTempFile
import me.vellafen.util.saveJpegFile
import me.vellafen.util.toast

import petrov.kristiyan.colorpicker.ColorPicker

import timber.log.Timber

/**
 * Implements CoroutineScope so that launch inside the activity runs on the main dispatcher tied to
 * job, which onCreate must create before any launch and which onDestroy cancels.
 */
class PhotoEditorActivity : AppCompatActivity(), CoroutineScope {
    /**
     * requireNotNull throws on first access if the Intent carries no data; onCreate reads it right
     * away through loadAsync.
     */
    private val imageUri by lazy { requireNotNull(intent.data) }
    /**
     * Throws on first access when the Intent has no extras; newIntent always puts three of them.
     */
    private val extras by lazy { requireNotNull(intent.extras) }
    private val enabledNumberPlateEdit by lazy { extras.getBoolean(EXTRA_ENABLED_NUMBER_PLATE_EDIT) }
    /**
     * Null means no fixed ratio, and onImageLoad then picks a mode from the image's shape. A
     * non-null value is compared against FixedAspectRatio.string.
     */
    private val fixedAspectRatio by lazy { extras.getString(EXTRA_FIXED_ASPECT_RATIO) }
    /**
     * Passed unchanged, possibly null, to createAppFilesDirTempFile in saveToFile.
     */
    private val imageFileDirectoryName by lazy { extras.getString(EXTRA_IMAGE_FILE_DIRECTORY_NAME) }
    private val readAndWriteStoragePermissionsDelegate by lazy { ReadAndWriteStoragePermissionsDelegate(this) }
    /**
     * One worker thread, so detections submitted from onImageLoad run one at a time in submission
     * order.
     */
    private val executorService by lazy { Executors.newSingleThreadExecutor() }
    /**
     * Read before layout, the width is 0 and the result is minus the padding, which is why
     * onImageLoad checks for values below zero.
     */
    private val imageViewWidth get() = binding.customCropImageView.width - binding.customCropImageView.paddingLeft - binding.customCropImageView.paddingRight
    private val imageViewHeight get() = binding.customCropImageView.height - binding.customCropImageView.paddingTop - binding.customCropImageView.paddingBottom
    /**
     * lazy reads the view's bitmap once, at the first access from a button guard or from
     * onImageLoad.onSuccess, and keeps returning that reference afterwards.
     */
    private val bitmap by lazy { binding.customCropImageView.imageBitmap }
    /**
     * The menu height in pixels, used as the distance of the menu expand and collapse animations.
     */
    private val menuHeight by lazy { resources.getDimension(R.dimen.photo_edit_menu_height).toInt() }
    /**
     * Stays 0 until the toolbar's first layout pass with a nonzero height. setModeToolbar and
     * setMainToolbar use it as the toolbar animation distance.
     */
    private var toolbarHeight: Int = 0
    lateinit var binding: ActivityPhotoEditorBinding
    private lateinit var colorPickerBinding: LayoutColorPickerBinding

    /**
     * The colour and selector point last picked on the HSV palette are stored apart from the
     * eye-dropper pair below, so each picker mode restores its own selection when it is reopened.
     */
    private var maskSelectedColorPalette = Color.WHITE
    /**
     * The pencil colour, which is also the colour the ColorPicker dialog highlights as its default
     * button.
     */
    var selectedColor: Int = PencilColor.WHITE.colorInt
    private var maskSelectedColorImage = Color.WHITE
    /**
     * Chooses which colour and point pair the picker's listener writes, and which colour is
     * applied to the selected mask when the dialog closes. It outlives each dialog, so the next
     * dialog opens in the last mode used.
     */
    private var isHSV = true

    private var maskSelectedPointPalette: Point? = null

    private var maskSelectedPointImage: Point? = null

    private lateinit var job: Job

    /**
     * Main plus job: every coroutine launched from this activity runs on the UI thread and ends
     * when job is cancelled.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Leaves crop mode without applying it. The bars are swapped back, handles are hidden, and the
     * layout is rebuilt with setupLayout followed by setupLayoutForMain at the current measured
     * size.
     */
    private fun cancelTrimmingMode() {
        setMainToolbar(
            binding.trimmingModeToolbar,
            binding.trimmingMenu
        )
        binding.customCropImageView.run {
            if (imageBitmap == null) {
                toast("画像を読み込み出来ませんでした")
                return
            }
            isEnabled = false
            setHandleShowMode(CropImageView.ShowMode.NOT_SHOW)
            setupLayout(imageViewWidth, imageViewHeight)
            setupLayoutForMain(imageViewWidth, imageViewHeight)
            cropMode = false
        }
    }

    /**
     * Discards the strokes drawn in this session through resetPencilPath. pencilFinish, by
     * contrast, only clears the flag and keeps them.
     */
    private fun cancelPencilMode() {
        setMainToolbar(
            binding.pencilModeToolbar,
            binding.pencilMenu
        )
        binding.customCropImageView.run {
            resetPencilPath()
            pencilMode = false
        }
    }

    /**
     * Passes false to setMaskAllNumberPlate, the reverse of the true passed when the mode is
     * entered. numberPlateEditFinish instead only deselects the masks.
     */
    private fun cancelNumberPlateMode() {
        setMainToolbar(
            binding.numberPlateEditModeToolbar,
            binding.numberPlateMenu
        )
        binding.customCropImageView.run {
            setMaskAllNumberPlate(false)
            numberPlateMode = false
        }
    }

    /**
     * Wires the main toolbar (back, save to gallery, submit) and the three mode buttons. Each mode
     * button first refuses with a toast when no image is loaded.
     */
    private fun setupMainMenu() {
        with(binding.toolBarLayout) {
            title = getString(R.string.photo_editor_title)
            // Navigating up finishes with RESULT_CANCELED and no crop.
            toolbar.setNavigationOnClickListener {
                setResult(RESULT_CANCELED)
                finish()
            }
            toolbar.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.menu_download -> {
                        // The dialog is built only while the activity is not finishing, since
                        // showing a dialog on a finishing window can fail.
                        if (!isFinishing) {
                            // Confirming crops the current source and passes the bitmap to
                            // onImageCropAndDownload, which handles the storage permission before
                            // writing.
                            AlertDialog.Builder(this@PhotoEditorActivity)
                                .setCancelable(false)
                                .setMessage("編集した画像をギャラリーに保存しますか？")
                                .setPositiveButton("保存") { di, i ->
                                    binding.customCropImageView.cropAsync(
                                        binding.customCropImageView.sourceUri,
                                        onImageCropAndDownload
                                    )
                                }
                                .setNegativeButton("キャンセル", null)
                                .setOnCancelListener { }
                                .show()
                        }
                    }
                    // Submitting crops and hands the bitmap to onImageCrop, which writes the file,
                    // sets RESULT_OK and finishes.
                    R.id.menu_submit -> {
                        binding.customCropImageView.run {
                            cropAsync(sourceUri, onImageCrop)
                        }
                    }
                }
                // Returning true marks every menu click as handled, including ids not matched
                // above.
                true
            }
            toolbar.inflateMenu(R.menu.photo_editor)
            // The listener is never removed and runs on every layout pass. The zero check limits
            // the work to passes before a nonzero height has been stored, and the spacer is sized
            // to match.
            toolbar.viewTreeObserver.addOnGlobalLayoutListener {
                if (toolbarHeight == 0) {
                    toolbarHeight = toolbar.height
                    binding.toolbarSpacer.layoutParams =
                        binding.toolbarSpacer.layoutParams.apply { height = toolbarHeight }
                }
            }
        }
        binding.crop.apply {
            text.text = getString(R.string.photo_editor_trimming)
            imageButton.setImageResource(R.drawable.ic_crop_white_24dp)
            imageButton.setOnClickListener {
                // Both the view's drawable and the cached bitmap must be present; otherwise no
                // mode is entered and the bars stay as they are.
                if (
                    binding.customCropImageView.drawable == null ||
                    bitmap == null
                ) {
                    toast("画像を読み込み出来ませんでした")
                    return@setOnClickListener
                }
                setModeToolbar(
                    binding.trimmingModeToolbar,
                    binding.trimmingMenu
                )
                binding.customCropImageView.run {
                    // Lays the view out for trimming at its current size, then shows the handles
                    // permanently and sets cropMode, which onBackPressed checks first.
                    setupLayoutForTrimBegin(imageViewWidth, imageViewHeight)
                    isEnabled = true
                    setHandleShowMode(CropImageView.ShowMode.SHOW_ALWAYS)
                    cropMode = true
                }
            }
        }
        binding.pencil.apply {
            text.text = getString(R.string.photo_editor_pencil_mode)
            imageButton.setImageResource(R.drawable.ic_create_white_24dp)
            imageButton.setOnClickListener {
                if (
                    binding.customCropImageView.drawable == null ||
                    bitmap == null
                ) {
                    toast("画像を読み込み出来ませんでした")
                    return@setOnClickListener
                }
                setModeToolbar(
                    binding.pencilModeToolbar,
                    binding.pencilMenu
                )
                binding.customCropImageView.pencilMode = true
            }
        }
        // When the extra disables plate editing, the whole button is removed from the layout with
        // GONE.
        binding.numberPlate.run {
            if (enabledNumberPlateEdit) {
                text.text = getString(R.string.photo_editor_number_plate_edit)
                imageButton.setImageResource(R.drawable.ic_looks_6_white_24dp)
                imageButton.setOnClickListener {
                    if (
                        binding.customCropImageView.drawable == null ||
                        bitmap == null
                    ) {
                        toast("画像を読み込み出来ませんでした")
                        return@setOnClickListener
                    }
                    // Restores the normal selector and white label, undoing the highlight that
                    // numberPlateDetector applies after a successful detection.
                    imageButton.setBackgroundResource(R.drawable.selector_photo_edit_image_button)
                    binding.numberPlate.text.setTextColor(
                        ContextCompat.getColor(imageButton.context, R.color.white)
                    )
                    setModeToolbar(
                        binding.numberPlateEditModeToolbar,
                        binding.numberPlateMenu
                    )
                    binding.customCropImageView.run {
                        // Masks every plate while the mode is active. cancelNumberPlateMode
                        // reverses this.
                        setMaskAllNumberPlate(true)
                        numberPlateMode = true
                    }
                }
            } else {
                root.visibility = View.GONE
            }
        }
    }

    /**
     * Configures the trimming toolbar and its rotate, cancel and apply buttons.
     */
    private fun setupCropMenu() {
        binding.trimmingModeToolbar.run {
            title = getString(R.string.photo_editor_trimming_mode)
            setBackgroundColor(ContextCompat.getColor(context, R.color.edit_toolbar_color))
        }
        binding.rotateRight.apply {
            text.text = getString(R.string.photo_editor_trimming_rotate)
            imageButton.setImageResource(R.drawable.ic_rotate_right_white_24dp)
            imageButton.setOnClickListener {
                // Each tap rotates by 90 degrees. The resulting mAngle is read by numberPlateAdd
                // to orient new plates.
                binding.customCropImageView.rotateImage(
                    CropImageView.RotateDegrees.ROTATE_90D
                )
            }
        }
        binding.trimmingEditCancel.apply {
            text.text = getString(R.string.photo_editor_cancel)
            imageButton.setImageResource(R.drawable.ic_clear_white_24dp)
            imageButton.setOnClickListener {
                cancelTrimmingMode()
            }
        }
        binding.cropFinish.apply {
            text.text = getString(R.string.photo_editor_apply)
            imageButton.setImageResource(R.drawable.ic_done_white_24dp)
            // Applying keeps the chosen crop frame. Unlike cancelTrimmingMode, it skips
            // setupLayout and only calls setupLayoutForMain.
            imageButton.setOnClickListener {
                setMainToolbar(binding.trimmingModeToolbar, binding.trimmingMenu)
                binding.customCropImageView.run {
                    setupLayoutForMain(imageViewWidth, imageViewHeight)
                    isEnabled = false
                    setHandleShowMode(CropImageView.ShowMode.NOT_SHOW)
                    cropMode = false
                }
            }
        }
    }

    /**
     * Configures the pencil toolbar, the cancel and apply buttons, the stroke width slider and the
     * colour chooser.
     */
    private fun setupPencilMenu() {
        binding.pencilModeToolbar.run {
            title = getString(R.string.photo_editor_pencil_mode)
            setBackgroundColor(ContextCompat.getColor(context, R.color.edit_toolbar_color))
        }
        binding.pencilEditCancel.apply {
            text.text = getString(R.string.photo_editor_cancel)
            imageButton.setImageResource(R.drawable.ic_clear_white_24dp)
            imageButton.setOnClickListener {
                cancelPencilMode()
            }
        }
        binding.pencilFinish.apply {
            text.text = getString(R.string.photo_editor_apply)
            imageButton.setImageResource(R.drawable.ic_done_white_24dp)
            imageButton.setOnClickListener {
                setMainToolbar(binding.pencilModeToolbar, binding.pencilMenu)
                binding.customCropImageView.pencilMode = false
            }
        }
        binding.pencilWidthSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            // The width changes only when the finger lifts, and it is offset by 5: progress 0
            // gives 5f and progress 20 gives 25f, so the stroke is never thinner than 5.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                binding.customCropImageView.setPaintWidth((seekBar.progress + 5).toFloat())
            }
        })
        binding.pencilColorButton.run {
            setBackgroundResource(R.drawable.selector_photo_editor_pencil_white)
            setOnClickListener {
                // A new ColorPicker is built on each tap, preselected with the current pencil
                // colour.
                ColorPicker(this@PhotoEditorActivity).run {
                    setOnFastChooseColorListener(object : ColorPicker.OnFastChooseColorListener {
                        // position indexes PencilColor.values() because setColors below passes the
                        // colours in the same enum order. If one order changes without the other,
                        // the button drawable no longer matches the painted colour.
                        override fun setOnFastChooseColorListener(position: Int, color: Int) {
                            selectedColor = color
                            binding.customCropImageView.setPaintColor(color)
                            binding.pencilColorButton.setBackgroundResource(PencilColor.values()[position].resId)
                        }

                        override fun onCancel() {}
                    })
                    setTitle(this@PhotoEditorActivity.getString(R.string.photo_editor_pencil_color))
                    setDefaultColorButton(selectedColor)
                    setColors(*PencilColor.values().map { it.colorInt }.toIntArray())
                    setColumns(3)
                    setRoundColorButton(true)
                    show()
                }
            }
            // Marked selected from the start so the white selector drawable shows in its selected
            // state.
            isSelected = true
        }
    }

    /**
     * Configures the number-plate toolbar and its add, delete, colour, cancel and apply buttons.
     */
    private fun setupNumberMenu() {
        binding.numberPlateEditModeToolbar.run {
            title = getString(R.string.photo_editor_number_plate_edit_mode)
            setBackgroundColor(ContextCompat.getColor(context, R.color.edit_toolbar_color))
        }
        binding.numberPlateAdd.apply {
            text.text = getString(R.string.photo_editor_number_plate_add)
            imageButton.setImageResource(R.drawable.ic_add_box_white_24dp)
            imageButton.setOnClickListener {
                // Nothing is added when the view has no crop rect.
                binding.customCropImageView.getCropRect()?.let {
                    val centerX = it.centerX().toDouble()
                    val centerY = it.centerY().toDouble()
                    // Half extents of the new plate, swapped when the image is rotated by 90 degrees
                    val (width, height) =
                        if (binding.customCropImageView.mAngle % 180 == 0f) {
                            Pair(64.0, 32.0)
                        } else {
                            Pair(32.0, 64.0)
                        }
                    // Corners are passed top-left, bottom-left, bottom-right, top-right. For
                    // example, a centre of (500, 400) at angle 0 gives (436, 368), (436, 432),
                    // (564, 432), (564, 368).
                    binding.customCropImageView.addCenterNumberPlateRects(
                        arrayOf(
                            PointF((centerX - width).toFloat(), (centerY - height).toFloat()),
                            PointF((centerX - width).toFloat(), (centerY + height).toFloat()),
                            PointF((centerX + width).toFloat(), (centerY + height).toFloat()),
                            PointF((centerX + width).toFloat(), (centerY - height).toFloat())
                        )
                    )
                }
            }
        }
        binding.numberPlateDelete.apply {
            text.text = getString(R.string.photo_editor_number_plate_delete)
            // Delete and colour start disabled and dimmed to 0.38 alpha. The selection listener
            // set in onCreate enables them while a plate is selected.
            imageButton.isEnabled = false
            imageButton.setImageResource(R.drawable.ic_delete_white_24dp)
            imageButton.setOnClickListener {
                // After a deletion nothing is selected, so both the delete and colour buttons go
                // back to disabled and dimmed.
                binding.customCropImageView.deleteNumberPlate()
                imageButton.isEnabled = false
                this.root.alpha = 0.38f
                binding.coloPickerButton.imageButton.isEnabled = false
                binding.coloPickerButton.root.alpha = 0.38f
            }
            this.root.alpha = 0.38f
        }

        binding.coloPickerButton.apply {
            text.text = getString(R.string.photo_editor_number_plate_color)
            imageButton.isEnabled = false
            imageButton.setBackgroundResource(R.mipmap.ic_color_picker)
            imageButton.setOnClickListener {
                // Opens the mask colour picker, whose chosen colour is applied to the selected
                // plate when the sheet is dismissed.
                showBottomSheetDialog()
            }
            this.root.alpha = 0.38f
        }
        binding.numberPlateEditCancel.apply {
            text.text = getString(R.string.photo_editor_cancel)
            imageButton.setImageResource(R.drawable.ic_clear_white_24dp)
            imageButton.setOnClickListener {
                cancelNumberPlateMode()
            }
        }
        binding.numberPlateEditFinish.apply {
            text.text = getString(R.string.photo_editor_apply)
            imageButton.setImageResource(R.drawable.ic_done_white_24dp)
            imageButton.setOnClickListener {
                // Applying only deselects the masks and keeps them on the image, unlike cancel,
                // which turns all masks off.
                setMainToolbar(binding.numberPlateEditModeToolbar, binding.numberPlateMenu)
                binding.customCropImageView.run {
                    setDeselectedAllMask()
                    numberPlateMode = false
                }
            }
        }
    }

    /**
     * Runs after loadAsync finishes. It sets up output size, crop ratio and layout, then starts
     * plate detection if that feature is enabled.
     */
    private val onImageLoad = object : LoadCallback {
        override fun onSuccess() {
            // Without a bitmap, only the load-failure toast is shown. Crop mode, layout and
            // detection are all left untouched.
            if (bitmap == null) {
                showFailedImageLoadingToast()
                return
            }
            binding.customCropImageView.run {
                setOriginalBitmap(bitmap!!)
                // Caps the output width at 2500 pixels: a 4000-pixel-wide image yields 2500, while
                // a 1200-pixel one stays at 1200.
                setOutputWidth(min(2500, bitmap!!.width))
                isEnabled = false
                setHandleShowMode(CropImageView.ShowMode.NOT_SHOW)
                pencilMode = false
                // A recognised ratio string picks SQUARE or RATIO_16_9. Any other non-null string
                // falls back to SQUARE.
                if (fixedAspectRatio != null) {
                    when (fixedAspectRatio) {
                        FixedAspectRatio.SQUARE.string -> {
                            setCropMode(CropImageView.CropMode.SQUARE)
                        }
                        FixedAspectRatio.RATIO_16_9.string -> {
                            setCropMode(CropImageView.CropMode.RATIO_16_9)
                        }
                        else -> setCropMode(CropImageView.CropMode.SQUARE)
                    }
                } else {
                    // The ratio tests use integer products to avoid division. For 900×2000, 17100
                    // < 18000 gives RATIO_9_19. For 2000×900, 18000 > 17100 gives RATIO_19_9. For
                    // 1080×1920 neither test holds, so FIT_IMAGE is used.
                    val isPortrait = bitmap?.let { it.width * 19 < it.height * 9 } ?: false
                    val isLandscape = bitmap?.let { it.width * 9 > it.height * 19 } ?: false
                    when {
                        isPortrait -> setCropMode(CropImageView.CropMode.RATIO_9_19)
                        isLandscape -> setCropMode(CropImageView.CropMode.RATIO_19_9)
                        else -> setCropMode(CropImageView.CropMode.FIT_IMAGE)
                    }
                }

                var viewWidth = imageViewWidth
                var viewHeight = imageViewHeight
                // The view is not laid out yet: estimate its size from the display
                if (viewWidth < 0 || viewHeight < 0) {
                    val displayWidth = context.resources.displayMetrics.widthPixels
                    val displayHeight = context.resources.displayMetrics.heightPixels
                    viewWidth = displayWidth - binding.customCropImageView.paddingLeft - binding.customCropImageView.paddingRight
                    // The two dimensions are added as floats before truncation. For example, with
                    // zero padding, a 1080×2280 display, a 200 px menu and a 168 px toolbar, the
                    // estimate is 1080×1912.
                    viewHeight = displayHeight - binding.customCropImageView.paddingTop - binding.customCropImageView.paddingBottom - resources.getDimension(R.dimen.photo_edit_menu_height).plus(resources.getDimension(R.dimen.photo_edit_toolbar_height)).toInt()
                }
                // Same order as cancelTrimmingMode: setupLayout first, then setupLayoutForMain,
                // both with the measured or estimated size.
                setupLayout(viewWidth, viewHeight)
                setupLayoutForMain(viewWidth, viewHeight)
                // With no fixed ratio, the layout is built under the shape-based mode above, and
                // the mode is then switched to FREE through setCropModeNoCalc.
                if (fixedAspectRatio == null) {
                    setCropModeNoCalc(CropImageView.CropMode.FREE)
                }
            }
            // The spinner shows and the plate button stays disabled and dimmed until
            // numberPlateDetector's last UI post re-enables it.
            if (enabledNumberPlateEdit) {
                binding.progressBar.visibility = View.VISIBLE
                binding.numberPlate.run {
                    imageButton.isEnabled = false
                    root.alpha = 0.38f
                }
                try {
                    // submit throws if the executor rejects the task. That is logged and reported
                    // to Crashlytics instead of failing the load.
                    executorService.submit(numberPlateDetector)
                } catch (e: Exception) {
                    Timber.w(e)
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }

        // Load errors are logged, and the same failure toast as a missing bitmap is shown.
        override fun onError(ex: Throwable) {
            Timber.e(ex)
            showFailedImageLoadingToast()
        }

        private fun showFailedImageLoadingToast() {
            toast("画像を読み込み出来ませんでした")
        }
    }

    /**
     * Handles a submit. A null crop does nothing, so the activity stays open. Otherwise the bitmap
     * is saved and the file path is returned with RESULT_OK.
     */
    private val onImageCrop = object : CropCallback {
        override fun onSuccess(cropped: Bitmap?) {
            cropped?.let {
                val saveUri = saveToFile(it)
                setResult(
                    RESULT_OK,
                    Intent()
                        .putExtra(EXTRA_RESULT_IMAGE_FILE_PATH, saveUri.path)
                        .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        .setAction(Intent.ACTION_CREATE_DOCUMENT)
                )
                finish()
            }
        }

        override fun onError(ex: Throwable) {
            Timber.e(ex)
        }
    }

    /**
     * Passes the crop to downloadImage. If permission has to be requested first, this bitmap is
     * dropped and onRequestPermissionsResult crops again.
     */
    private val onImageCropAndDownload = object : CropCallback {
        override fun onSuccess(cropped: Bitmap?) {
            cropped?.let {
                downloadImage(it)
            }
        }

        override fun onError(ex: Throwable) {
            Timber.e(ex)
        }
    }

    /**
     * Runs on the executor thread. Detection reads the cascade file path and the cached bitmap,
     * and every view change is posted through runOnUiThread.
     */
    private val numberPlateDetector = Runnable {
        try {
            val result = NumberPlateDetector.detect(cascadeFile(), bitmap)
            runOnUiThread {
                // Only a non-empty rects list counts as a detection. Both a null result and an
                // empty list show the not-detected toast.
                if (
                    !result?.rects.isNullOrEmpty()
                ) {
                    binding.customCropImageView.setNumberPlateRects(result?.rects)
                    val toast = Toast.makeText(
                        applicationContext,
                        R.string.toast_message_number_plate_detected,
                        Toast.LENGTH_SHORT
                    )
                    // getView is null for plain text toasts on recent Android versions, so the
                    // tint is skipped there and the toast still shows.
                    toast.view?.background?.colorFilter =
                        BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            ContextCompat.getColor(this, R.color.light_lime_green),
                            BlendModeCompat.SRC
                        )
                    toast.show()
                    binding.numberPlate.run {
                        imageButton.setBackgroundResource(R.drawable.selector_photo_edit_image_button_highlight)
                        text.setTextColor(
                            ContextCompat.getColor(applicationContext, R.color.light_lime_green)
                        )
                    }
                } else {
                    Toast.makeText(
                        applicationContext,
                        R.string.toast_message_number_plate_not_detected,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } catch (throwable: Throwable) {
            // Detection or asset-copy failures are logged and reported. They do not skip the UI
            // reset below.
            Timber.w(throwable)
            FirebaseCrashlytics.getInstance().recordException(throwable)
        }
        // Posted after the try whether detection succeeded, found nothing or threw, so the spinner
        // always hides and the plate button comes back.
        runOnUiThread {
            binding.progressBar.visibility = View.GONE
            binding.numberPlate.run {
                imageButton.isEnabled = true
                root.alpha = 1.0f
            }
        }
    }

    // Copies the bundled cascade asset into the cache directory once and returns its path
    private fun cascadeFile(): String {
        val cascadeFile = File(cacheDir, "cascade-002.xml")
        // An existing file is reused as is, so the asset is copied at most once per cache
        // lifetime.
        if (cascadeFile.exists()) {
            return cascadeFile.absolutePath
        }
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            // Copies in 4 KB chunks until read returns 0 or -1.
            val buffer = ByteArray(1024 * 4)
            inputStream = assets.open("cascade.xml")
            outputStream = FileOutputStream(cascadeFile)
            var read: Int
            while (true) {
                read = inputStream.read(buffer)
                if (read <= 0) break
                outputStream.write(buffer, 0, read)
            }
        } finally {
            inputStream?.close()
            outputStream?.close()
        }
        return cascadeFile.absolutePath
    }

    /**
     * Builds the binding and locks portrait before super.onCreate. All menus are wired before
     * loadAsync because the load callback touches the menu views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        binding = ActivityPhotoEditorBinding.inflate(layoutInflater)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Must precede any launch, since coroutineContext reads this lateinit job.
        job = Job()

        setupMainMenu()
        setupCropMenu()
        setupPencilMenu()
        setupNumberMenu()

        binding.customCropImageView.run {
            // JPEG at quality 100 is set on the view before loading, ahead of any later cropAsync
            // call.
            setCompressFormat(Bitmap.CompressFormat.JPEG)
            setCompressQuality(100)
            loadAsync(imageUri, onImageLoad)

            // While the listener reports true, adding a plate is disabled and dimmed; false
            // restores it.
            setScaleChangeListener {
                binding.numberPlateAdd.let { numberPlateAdd ->
                    numberPlateAdd.imageButton.isEnabled = !it
                    numberPlateAdd.root.alpha =  if (it) 0.38f else 1.0f
                }
            }
            // Selection drives delete and colour together: both are enabled at full alpha while a
            // plate is selected, and dimmed to 0.38 otherwise.
            setSelectedChangeListener {
                binding.numberPlateDelete.let { numberPlateDelete ->
                    numberPlateDelete.imageButton.isEnabled = it
                    numberPlateDelete.root.alpha = if (it) 1.0f else 0.38f
                }
                binding.coloPickerButton.let { colorButton ->
                    colorButton.imageButton.isEnabled = it
                    colorButton.root.alpha = if (it) 1.0f else 0.38f
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any gallery save still running in downloadImageImpl.
        job.cancel()
        // shutdownNow interrupts a running detection, and the executor can never accept work
        // again. Done at destroy, so a picture that loads while the screen is paused still gets
        // its detection.
        executorService.shutdownNow()
    }

    /**
     * Back leaves the active mode first, checked in the order crop, pencil, then plate, as if
     * cancel had been tapped. Only with no mode active does the default back behaviour run.
     */
    override fun onBackPressed() {
        binding.customCropImageView.run {
            if (cropMode) {
                cancelTrimmingMode()
            } else if (pencilMode) {
                cancelPencilMode()
            } else if (numberPlateMode) {
                cancelNumberPlateMode()
            } else {
                super.onBackPressed()
            }
        }
    }


    /**
     * When the delegate reports a grant, the source is cropped again and routed through
     * onImageCropAndDownload. downloadImage then finds the permission and saves.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (readAndWriteStoragePermissionsDelegate.resultGranted(requestCode, permissions, grantResults)) {
            binding.customCropImageView.run {
                cropAsync(sourceUri, onImageCropAndDownload)
            }
        }
    }

    /**
     * Without permission, only a request is made and the bitmap is not kept.
     */
    private fun downloadImage(saveBitmap: Bitmap) {
        if (!readAndWriteStoragePermissionsDelegate.hasPermission()) {
            readAndWriteStoragePermissionsDelegate.requestPermission()
        } else {
            downloadImageImpl(saveBitmap)
        }
    }

    /**
     * The write runs on the IO dispatcher, then the coroutine resumes on the main dispatcher for
     * the toast. Any Exception from saveBitmapToGallery leads to the failure toast instead.
     */
    private fun downloadImageImpl(saveBitmap: Bitmap) {
        launch {
            try {
                withContext(Dispatchers.IO) {
                    saveBitmapToGallery(this@PhotoEditorActivity, saveBitmap)
                }
                toast("画像を保存しました")
            } catch (e: Exception) {
                Timber.e(e)
                toast("画像の保存に失敗しました")
            }
        }
    }

    /**
     * Writes the crop as a JPEG to a new temp file in the app files directory. EXIF data is copied
     * from the source, adjusted to the crop's width and height, and the file URI is returned.
     */
    private fun saveToFile(bitmap: Bitmap): Uri {
        val file = applicationContext.createAppFilesDirTempFile(
            imageFileDirectoryName,
            Constants.FILE_JPG_SUFFIX
        )
        bitmap.saveJpegFile(file)
        val uri = Uri.fromFile(file)
        Utils.copyExifInfo(this, binding.customCropImageView.sourceUri, uri, bitmap.width, bitmap.height)
        return uri
    }

    /**
     * Grows the given mode toolbar and menu to full height while collapsing the main ones.
     */
    private fun setModeToolbar(showToolBar: Toolbar, showMenu: ConstraintLayout) {
        animationBar(showToolBar, binding.toolBarLayout.toolbar, toolbarHeight)
        animationBar(showMenu, binding.mainMenu, menuHeight)
    }

    /**
     * The reverse of setModeToolbar: the main bars grow back and the mode bars collapse.
     */
    private fun setMainToolbar(hideToolBar: Toolbar, hideMenu: ConstraintLayout) {
        animationBar(binding.toolBarLayout.toolbar, hideToolBar, toolbarHeight)
        animationBar(binding.mainMenu, hideMenu, menuHeight)
    }

    /**
     * The expanding bar goes from 0 to height and the closing bar from height to 0, each over 300
     * ms. With a height of 168 at a quarter of the way through, they measure 42 and 126.
     */
    private fun animationBar(expandBar: ViewGroup, closeBar: ViewGroup, height: Int) {
        val anim = ResizeAnimation(expandBar, height, 0)
        val anim2 = ResizeAnimation(closeBar, -height, height)
        anim.duration = 300
        anim2.duration = 300
        expandBar.run {
            // Any running animation is cleared first, so a quick toggle restarts from the fixed
            // start heights rather than the current height.
            clearAnimation()
            startAnimation(anim)
        }
        closeBar.run {
            clearAnimation()
            startAnimation(anim2)
        }
    }

    // Animates the view height from startHeight by addHeight
    inner class ResizeAnimation(
        internal var view: View,
        private val addHeight: Int,
        private var startHeight: Int
    ) : Animation() {

        /**
         * The height is truncated to Int on each frame. Reassigning layoutParams makes the view
         * lay out again at that height.
         */
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            val newHeight = (startHeight + addHeight * interpolatedTime).toInt()
            view.run {
                layoutParams = layoutParams.apply { height = newHeight }
            }
        }

        /**
         * Tells the framework that the animation changes the view's bounds, as the height change
         * above does.
         */
        override fun willChangeBounds(): Boolean = true
    }

    /**
     * Inflates a fresh picker layout on every call, and colorPickerBinding then points at the
     * newest sheet's views, which openEyeDropper and openHSV rely on.
     */
    private fun showBottomSheetDialog() {
        val bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog.also {
            colorPickerBinding = LayoutColorPickerBinding.inflate(layoutInflater)
            colorPickerBinding.also { binding ->
                binding.tvTittle.text = getString(R.string.photo_editor_number_plate_color)
                binding.btnDropper.setOnClickListener{ openEyeDropper() }
                binding.btnHSV.setOnClickListener{ openHSV() }
                binding.btnClose.setOnClickListener{ bottomSheetDialog.dismiss() }

                binding.colorPickerView.run {

                    selectCenter()

                    val bubbleFlag = BubbleFlag(context)
                    bubbleFlag.flagMode = FlagMode.FADE
                    attachAlphaSlider(binding.alphaSlideBar)
                    flagView = bubbleFlag
                    actionMode = ActionMode.ALWAYS
                    // The palette is made square, with its height set to the screen width.
                    layoutParams =
                        layoutParams.apply { height = resources.displayMetrics.widthPixels }

                    setColorListener(ColorListener { color, fromUser ->
                        if(fromUser) {
                            if (isHSV) {
                                maskSelectedColorPalette = color
                                maskSelectedPointPalette = selectedPoint
                                colorPickerBinding.alphaView.setPaintColor(color)
                            } else {
                                maskSelectedColorImage = color
                                maskSelectedPointImage = selectedPoint
                                colorPickerBinding.alphaView.setPaintColor(color)
                            }
                        }
                    })
                }
                // Reopens in whichever picker mode was active when the last sheet closed.
                if(isHSV) {
                    openHSV()
                } else {
                    openEyeDropper()
                }
            }
            it.setContentView(colorPickerBinding.root)
            // Peeks at full screen height and cannot be dragged.
            it.behavior.setPeekHeight(resources.displayMetrics.heightPixels, true)
            it.behavior.isDraggable = false
            // On dismiss, only the colour of the mode active at that moment is applied to the
            // selected mask, and the view is redrawn.
            it.setOnDismissListener { dialog ->
                binding.customCropImageView.apply {
                    if(isHSV) {
                        setSelectedMaskColor(maskSelectedColorPalette)
                    } else {
                        setSelectedMaskColor(maskSelectedColorImage)
                    }
                    invalidate()
                }
            }
            it.show()
        }
    }

    /**
     * Replaces the palette with the source image decoded from imageUri, so it shows the image as
     * loaded rather than the current edits. isHSV and the buttons switch even if decoding throws.
     */
    private fun openEyeDropper() {
        isHSV = false
        colorPickerBinding.btnDropper.visibility = View.GONE
        colorPickerBinding.btnHSV.visibility = View.VISIBLE
        try {
            val bitmap = BitmapUtils.getBitmapFromContentUri(contentResolver, imageUri)
            val myBitmap: Drawable = BitmapDrawable(resources, bitmap)
            colorPickerBinding.colorPickerView.run {
                setPaletteDrawable(myBitmap)
                // After 500 ms on the main looper, the stored eye-dropper colour and selector
                // point are restored, if a point was ever chosen.
                Handler().postDelayed({
                    colorPickerBinding.alphaView.setPaintColor(maskSelectedColorImage)
                    maskSelectedPointImage?.let {
                        this.moveSelectorPoint(
                            it.x,
                            it.y,
                            maskSelectedColorImage
                        )
                    }
                }, 500)
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the bundled HSV palette drawable, then restores the palette pair after the same 500 ms
     * delay.
     */
    private fun openHSV() {
        isHSV = true
        colorPickerBinding.btnDropper.visibility = View.VISIBLE
        colorPickerBinding.btnHSV.visibility = View.GONE
        colorPickerBinding.colorPickerView.run {
            setPaletteDrawable(ContextCompat.getDrawable(this@PhotoEditorActivity, R.drawable.ios_palette))
            Handler().postDelayed({
                colorPickerBinding.alphaView.setPaintColor(maskSelectedColorPalette)
                maskSelectedPointPalette?.let {
                    this.moveSelectorPoint(
                        it.x,
                        it.y,
                        maskSelectedColorPalette
                    )
                }
            }, 500)
        }
    }

    /**
     * Each entry pairs the painted colour with the button background. WHITE matches both the
     * default selectedColor and the initial background set in setupPencilMenu.
     */
    enum class PencilColor(
        val colorInt: Int,
        val resId: Int
    ) {
        WHITE(Color.WHITE, R.drawable.selector_photo_editor_pencil_white),
        BLACK(Color.BLACK, R.drawable.selector_photo_editor_pencil_black),
        RED(0xFFFF3B30.toInt(), R.drawable.selector_photo_editor_pencil_red),
        ORANGE(0xFFFF9500.toInt(), R.drawable.selector_photo_editor_pencil_orange),
        GREEN(0xFF4CD964.toInt(), R.drawable.selector_photo_editor_pencil_green),
        BLUE(0xFF007AFF.toInt(), R.drawable.selector_photo_editor_pencil_blue);
    }

    companion object {
        const val EXTRA_ENABLED_NUMBER_PLATE_EDIT = "extra_enabled_number_plate_edit"
        const val EXTRA_FIXED_ASPECT_RATIO = "extra_fixed_aspect_ratio"
        const val EXTRA_IMAGE_FILE_DIRECTORY_NAME = "extra_image_file_directory_name"
        const val EXTRA_RESULT_IMAGE_FILE_PATH = "extra_result_image_file_path"

        /**
         * Builds the launch Intent: the image goes in as data, and the options go in as extras
         * under the keys above.
         */
        fun newIntent(
            context: Context,
            uri: Uri,
            enabledNumberPlateEdit: Boolean,
            fixedAspectRatio: String? = null,
            directoryName: String?
        ): Intent {
            return Intent(context, PhotoEditorActivity::class.java).apply {
                data = uri
                putExtra(EXTRA_ENABLED_NUMBER_PLATE_EDIT, enabledNumberPlateEdit)
                putExtra(EXTRA_FIXED_ASPECT_RATIO, fixedAspectRatio)
                putExtra(EXTRA_IMAGE_FILE_DIRECTORY_NAME, directoryName)
                action = Intent.ACTION_OPEN_DOCUMENT
                addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                val authority = uri.authority
                // && binds before ||, so permissions are ensured when the URI has a non-empty
                // authority or a content scheme. A URI with neither skips the call.
                if (authority != null && authority.isNotEmpty() || uri.scheme == ContentResolver.SCHEME_CONTENT) {
                    Utils.ensureUriPermission(context, this)
                }
            }
        }
    }

    /**
     * The allowed values for EXTRA_FIXED_ASPECT_RATIO. Because this enum is private, callers must
     * pass these exact strings.
     */
    private enum class FixedAspectRatio(val string: String) {
        SQUARE("FixedAspectRatio.square"), RATIO_16_9("FixedAspectRatio.ratio_16_9")
    }
}
