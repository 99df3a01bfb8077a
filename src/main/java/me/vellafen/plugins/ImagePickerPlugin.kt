/*
 * Bridges the Dart "image_picker" method channel to Android screens for picking media, editing
 * photos, trimming videos and deleting app file directories. A channel call builds an ImagePicker
 * with an ImagePickerCallback. It then starts an activity for result or asks for read-storage
 * permission, and keeps the channel's Result in a field until a reply is ready. Replies come later
 * from onActivityResult, onRequestPermissionsResult or the callback, and each of these answers the
 * stored Result and then clears it. The activity comes from the ActivityAware hooks, so a call
 * made while no activity is attached is answered with null.
 */
package me.vellafen.plugins

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.net.toUri
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import me.vellafen.adapters.gateways.permission.ReadStoragePermissionsDelegate
import me.vellafen.android.R
import me.vellafen.ui.ImagePicker
import me.vellafen.ui.photoeditor.PhotoEditorActivity
import me.vellafen.ui.videotrimmer.VideoTrimmerActivity
import me.vellafen.util.Constants
import me.vellafen.util.getAppFilesDirPath
import me.vellafen.util.getAppRootFilesDirPath

class ImagePickerPlugin : MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener,
    PluginRegistry.RequestPermissionsResultListener, FlutterPlugin, ActivityAware {
    /**
     * Set from the activity binding and cleared on detach; while it is null, onMethodCall replies
     * null at once.
     */
    private var currentActivity: Activity? = null
    /**
     * Replaced by each editPhoto, editVideo, pick and query call, so activity results and
     * callbacks reach the picker built last.
     */
    private var imagePicker: ImagePicker? = null
    /**
     * The reply still owed to Dart for the flow in progress; every reply site sets it to null
     * afterwards, so a later result or callback replies nothing.
     */
    private var result: MethodChannel.Result? = null
    /**
     * Assigned in registerWith, so onDetachedFromEngine relies on onAttachedToEngine having run
     * first.
     */
    private lateinit var methodChannel: MethodChannel
    /**
     * Built at each use, with the activity attached at that moment.
     */
    private val readStoragePermissionsDelegate
        get() = ReadStoragePermissionsDelegate(currentActivity!!)

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = currentActivity
        if (activity == null) {
            result.success(null)
            return
        }

        when (call.method) {
            "editPhoto" -> {
                this.result = result
                // A missing path returns before any picker or activity is set up, with the Result
                // already stored in the field.
                val specifyImageFilePath = call.argument<String>("imageFilePath") ?: return
                imagePicker = ImagePicker(
                    activity, false, null, null, ImagePickerCallback()
                )
                val imageUri = File(specifyImageFilePath).toUri()
                // Defaults to false when Dart leaves the flag out.
                val enabledNumberPlateEdit = call.argument<Boolean>("enabledNumberPlateEdit") ?: false
                // The request code is matched in onActivityResult, where the edited image path is
                // handed to the picker callback.
                activity.startActivityForResult(PhotoEditorActivity.newIntent(activity, imageUri, enabledNumberPlateEdit, directoryName = call.argument("directoryName")), Constants.REQUEST_CODE_PHOTO_EDITOR_ACTIVITY)
            }

            "editVideo" -> {
                this.result = result
                val specifyVideoFilePath = call.argument<String>("videoFilePath") ?: return
                // The second argument is the same flag that the pick branch reads from the "video"
                // argument.
                imagePicker = ImagePicker(
                    activity, true, null, null, ImagePickerCallback()
                )
                val imageUri = File(specifyVideoFilePath).toUri()
                // The request code is matched in onActivityResult, where the trimmed video and its
                // thumbnail are returned.
                activity.startActivityForResult(VideoTrimmerActivity.newIntent(activity, imageUri, call.argument("directoryName")), Constants.REQUEST_CODE_VIDEO_EDITOR_ACTIVITY)
            }

            "pick" -> {
                this.result = result

                try {
                    // fixedAspectRatio and directoryName may be null, and the video flag defaults
                    // to false.
                    imagePicker = ImagePicker(
                        activity,
                        call.argument<Boolean>("video") ?: false,
                        call.argument<String>("fixedAspectRatio"),
                        call.argument<String>("directoryName"),
                        ImagePickerCallback(),
                    )
                    if (readStoragePermissionsDelegate.hasPermission()) {
                        startPickImageActivity()
                    } else {
                        // Without permission the Result stays pending until
                        // onRequestPermissionsResult answers it.
                        readStoragePermissionsDelegate.requestPermission()
                    }
                } catch (e: Exception) {
                    // Any exception from building the picker, checking permission or starting the
                    // request goes back to Dart as an error with code "pick".
                    result.error("pick", e.localizedMessage, null)
                }
            }

            "clean" -> {
                val directoryName = call.argument<String>("directoryName")
                if (directoryName != null) {
                    // With a name, only that subdirectory of the app files path is removed,
                    // together with everything under it.
                    File(activity.getAppFilesDirPath(directoryName)).deleteRecursively()
                    result.success(null)
                } else {
                    // Without a name, the app root files directory is removed recursively, and
                    // then each direct entry of the default app files directory goes through
                    // File.delete, which removes files and empty directories but not non-empty
                    // ones.
                    File(activity.getAppRootFilesDirPath()).deleteRecursively()
                    val subPaths = File(activity.getAppFilesDirPath()).listFiles()
                    // listFiles gives null when that directory is missing, and ?. then skips the
                    // deletion.
                    subPaths?.map { file -> file.delete() }
                    result.success(null)
                }
            }

            "query" -> {
                this.result = result
                val identifier = call.argument<String>("identifier") ?: return

                imagePicker = ImagePicker(
                    activity,
                    false,
                    null,
                    null,
                    ImagePickerCallback()
                )
                // The identifier is parsed as a URI string and handled like a picker result, so
                // the reply reaches Dart through ImagePickerCallback.
                val uri = Uri.parse(identifier)
                imagePicker?.handlePickImageResult(uri)
            }
            else -> result.notImplemented()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        // Another request's result, such as image_download's, is left to its own listener.
        if (requestCode != ReadStoragePermissionsDelegate.REQUEST_CODE) return false
        // Only the first permission and its grant result are checked.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // When the permission is denied and Android will no longer show a rationale, for
            // example after the user chose not to be asked again, a dialog pointing to the
            // settings screen is shown instead.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(currentActivity!!, permissions[0])) {
                showAllowPermissionAlertDialog()
            }
        }
        // Whether permission was granted or denied, the pending call gets null and is cleared, and
        // the picker is not started here.
        result?.success(null)
        result = null
        // Returning false lets other permission listeners see the same result.
        return false
    }

    private fun openOSSetting() {
        // Opens the app details settings screen for this fixed package name, started as a new
        // task.
        val uri = Uri.parse("package:me.vellafen.android")
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        currentActivity?.startActivity(intent)
    }

    private fun showAllowPermissionAlertDialog() {
        // The dialog can't be dismissed by tapping outside it; the positive button opens app
        // settings and the negative button only closes the dialog.
        val alertDialogBuilder = AlertDialog.Builder(currentActivity, R.style.Theme_MaterialComponents_Light_Dialog_Alert)
        alertDialogBuilder
            .setMessage("メディアへのアクセス許可がありません。設定の「権限」を開き、許可してください。")
            .setCancelable(false)
            .setPositiveButton("開く") { dialog: DialogInterface?, _: Int -> openOSSetting() }
            .setNegativeButton("キャンセル") { dialog: DialogInterface, _: Int -> dialog.cancel() }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        // Request codes are routed only for RESULT_OK. A cancelled result, an unknown code, or an
        // OK result that lacks the expected path or URI falls through and answers the pending call
        // with null.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.REQUEST_CODE_PHOTO_EDITOR_ACTIVITY_FROM_IMAGE_PICKER) {
                val bundle = intent?.extras

                // The edited image path goes to the picker, whose callback answers Dart; returning
                // true marks the result as handled.
                bundle?.getString(PhotoEditorActivity.EXTRA_RESULT_IMAGE_FILE_PATH)?.let {
                    imagePicker?.callbackPickImage(it)
                    return true
                }
            } else if (requestCode == Constants.REQUEST_CODE_PHOTO_EDITOR_ACTIVITY) {
                // Photo editor result
                val bundle = intent?.extras
                bundle?.getString(PhotoEditorActivity.EXTRA_RESULT_IMAGE_FILE_PATH)
                    ?.let {
                        imagePicker?.callbackPickImage(it)
                        return true
                    }
            } else if (requestCode == Constants.REQUEST_CODE_VIDEO_TRIMMER_ACTIVITY) {
                // Video thumbnail ready, continue with trimming
                val videoUri = intent?.data
                val thumbnailFilePath = intent?.extras?.getString(VideoTrimmerActivity.EXTRA_VIDEO_THUMBNAIL_FILE_PATH)
                val thumbnailUri = File(thumbnailFilePath!!).toUri()
                if (videoUri != null) {
                    // This branch sends no reply itself; it asks the picker to go on with trimming
                    // while the Result stays pending.
                    imagePicker?.startVideoTrimmer(videoUri, thumbnailUri)
                }
                return true
            } else if (requestCode == Constants.REQUEST_CODE_VIDEO_EDITOR_ACTIVITY) {
                // Video trimmer result
                val videoUri = intent?.data
                val thumbnailFilePath = intent?.extras?.getString(VideoTrimmerActivity.EXTRA_VIDEO_THUMBNAIL_FILE_PATH)
                val thumbnailUri = File(thumbnailFilePath!!).toUri()
                if (videoUri != null) {
                    // The trimmed video URI and its thumbnail go to the picker, which reports back
                    // through ImagePickerCallback.
                    imagePicker?.callbackPickVideo(thumbnailUri, videoUri)
                }
                return true
            } else if (requestCode == Constants.REQUEST_CODE_IMAGE_PICKER) {
                // Visual media picker result
                val photoUri = intent?.data
                if (photoUri != null) {
                    imagePicker?.handlePickImageResult(photoUri)
                    return true
                }
            }
        }
        result?.success(null)
        result = null
        // Returning false lets other activity-result listeners handle codes this plugin does not
        // match.
        return false
    }

    private fun startPickImageActivity() {
        // The request code is matched in onActivityResult as the visual media picker result.
        currentActivity?.startActivityForResult(
            ImagePicker.createPickVisualMediaIntent(currentActivity!!, imagePicker?.includeVideo ?: false),
            Constants.REQUEST_CODE_IMAGE_PICKER
        )
    }

    /**
     * Turns picker outcomes into channel replies. Each PickPhoto becomes a map with the keys
     * image, thumb and video, and any null value is left out; video holds the URI's path, not the
     * full URI string. For example, a photo with image and thumb paths and no video yields {image:
     * path, thumb: path}.
     */
    private inner class ImagePickerCallback : ImagePicker.Callback() {
        override fun onPickImage(pickPhoto: ImagePicker.PickPhoto) {
            result?.let {
                val map = hashMapOf<String, String?>()
                pickPhoto.imageFilePath?.let {
                    map["image"] = it
                }
                pickPhoto.thumbFilePath?.let {
                    map["thumb"] = it
                }
                pickPhoto.videoUri?.let {
                    map["video"] = it.path
                }
                result?.success(map)
            }
            // Cleared even when no call was pending, so a repeated callback replies nothing.
            result = null
        }

        /**
         * Applies the same mapping to each item and replies with one list in the picker's order;
         * an empty input list replies with an empty list.
         */
        override fun onPickImageList(pickPhotos: MutableList<ImagePicker.PickPhoto>) {
            result?.let {
                val resultList = arrayListOf<HashMap<String, String?>>()
                pickPhotos.forEach {
                    val map = hashMapOf<String, String?>()
                    it.imageFilePath?.let { path ->
                        map["image"] = path
                    }
                    it.thumbFilePath?.let { path ->
                        map["thumb"] = path
                    }
                    it.videoUri?.let { path ->
                        map["video"] = path.path
                    }
                    resultList.add(map)
                }
                result?.success(resultList)
            }
            result = null
        }

        /**
         * Cancellation answers Dart with null, as the fall-through in onActivityResult does.
         */
        override fun onCancel() {
            result?.success(null)
            result = null
        }
    }

    fun registerWith(messenger: BinaryMessenger) {
        // The channel name has to match the one the Dart side uses.
        methodChannel = MethodChannel(messenger, "image_picker")
        methodChannel.setMethodCallHandler(this)
    }

    private fun registerActivity(binding: ActivityPluginBinding) {
        // Registering here is what routes activity and permission results to this plugin; it runs
        // again with the new binding after a configuration change.
        this.currentActivity = binding.activity
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }

    private fun destroyCurrentActivity() {
        // Only the activity reference is cleared, so later method calls reply null, and any
        // pending Result stays stored.
        this.currentActivity = null
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        registerWith(binding.binaryMessenger)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Removing the handler stops new calls from reaching this plugin, while the channel field
        // stays assigned.
        methodChannel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        registerActivity(binding)
    }

    override fun onDetachedFromActivity() {
        destroyCurrentActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        registerActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        destroyCurrentActivity()
    }
}
