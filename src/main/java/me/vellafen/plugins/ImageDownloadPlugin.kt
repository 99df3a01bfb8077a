/*
 * Saves an image from a URL passed over the Flutter "image_download" channel into the shared
 * pictures collection through MediaStore. onMethodCall stores the URL in downloadImageUrl. From
 * Android 11 (R) on, it downloads at once. On older versions, downloadImage checks storage
 * permission first and requests it if missing, and onRequestPermissionsResult then resumes the
 * download with the stored URL. downloadImageUrl() does the work in a coroutine. Both it and the
 * permission path read the shared currentActivity and downloadImageUrl fields, so an activity must
 * be attached while they run.
 */
package me.vellafen.plugins

import android.app.Activity
import android.os.Build
import android.provider.MediaStore
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.vellafen.adapters.gateways.permission.ReadAndWriteStoragePermissionsDelegate
import me.vellafen.util.getDirectoryPicturesContentValues
import me.vellafen.util.getExternalPrimaryContentUri
import me.vellafen.util.getImageDisplayName
import me.vellafen.util.toast

class ImageDownloadPlugin : MethodChannel.MethodCallHandler, PluginRegistry.RequestPermissionsResultListener, FlutterPlugin,
    ActivityAware {
    private lateinit var channel: MethodChannel
    internal var currentActivity: Activity? = null
    internal var downloadImageUrl: String? = null
    /**
     * The delegate is built at each use with the activity attached at that moment, so it needs a
     * non-null currentActivity then.
     */
    private val readAndWriteStoragePermissionsDelegate
        get() = ReadAndWriteStoragePermissionsDelegate(
            currentActivity!!
        )
    /**
     * The Main dispatcher lets the coroutine show toasts on the UI thread, while the network and
     * file work is moved to Dispatchers.IO below.
     */
    private val uiCoroutineScope = CoroutineScope(Dispatchers.Main)
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (currentActivity == null) {
            result.success(null)
            return
        }

        if (call.method == "download_image") {
            downloadImageUrl = PluginUtils.argString(call, "image_url", null)

            // From API 30 the permission check is skipped and the MediaStore insert runs directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                downloadImageUrl()
            } else {
                downloadImage()
            }

            // Dart is answered before the download ends, so the user learns of success or failure
            // only through a toast.
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    private fun downloadImage() {
        if (!readAndWriteStoragePermissionsDelegate.hasPermission()) {
            readAndWriteStoragePermissionsDelegate.requestPermission()
        } else {
            downloadImageUrl()
        }
    }

    private fun downloadImageUrl() {
        uiCoroutineScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // If the activity has been detached, this throws, and the outer catch turns
                    // the error into the failure toast.
                    val resolver = currentActivity?.contentResolver!!
                    val contentValues = getDirectoryPicturesContentValues(getImageDisplayName())
                    val uri = resolver.insert(getExternalPrimaryContentUri(), contentValues) ?: return@withContext
                    // A failed download deletes the row, so no empty entry stays in the gallery.
                    try {
                        downloadImageUrl?.let {
                            URL(it).openStream().use { inputStream ->
                                resolver.openFileDescriptor(uri, "w", null)?.use { fileStream ->
                                    FileOutputStream(fileStream.fileDescriptor).use { outputStream ->
                                        inputStream.copyTo(outputStream)
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        resolver.delete(uri, null, null)
                        // Rethrowing sends the error to the outer catch so that the failure toast
                        // is shown.
                        throw e
                    }

                    // IS_PENDING only exists from API 29. Setting it to 0 after writing marks the
                    // item as finished so other apps can see it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // クリア
                        contentValues.clear()
                        // IS_PENDING無効
                        contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                        resolver.update(uri, contentValues, null, null)
                    }
                }
                currentActivity?.toast("画像を保存しました")
            } catch (e: Exception) {
                currentActivity?.toast("画像の保存に失敗しました")
            }
            // This runs after both outcomes, so no URL is left behind for a later permission
            // callback to reuse.
            downloadImageUrl = null
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        // When the delegate reports the storage request as granted, the download resumes with the
        // URL kept from onMethodCall and returning true claims the callback. Otherwise, returning
        // false leaves the callback for other listeners.
        return if (readAndWriteStoragePermissionsDelegate.resultGranted(requestCode, permissions, grantResults)) {
            downloadImageUrl()
            true
        } else {
            false
        }
    }

    private fun registerWith(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, "image_download")
        channel.setMethodCallHandler(this)
    }

    private fun registerActivity(binding: ActivityPluginBinding) {
        currentActivity = binding.activity
        // Registering on every attach, including after configuration changes, lets permission
        // results reach this plugin for whichever activity is current.
        binding.addRequestPermissionsResultListener(this)
    }

    private fun destroyCurrentActivity() {
        currentActivity = null
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) = registerWith(binding.binaryMessenger)

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) = registerActivity(binding)

    override fun onDetachedFromActivity() = destroyCurrentActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = registerActivity(binding)

    override fun onDetachedFromActivityForConfigChanges() = destroyCurrentActivity()
}
