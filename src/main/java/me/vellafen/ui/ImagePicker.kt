/*
 * Starts media picking and carries each picked item on to editing or trimming before it reaches
 * the callback. The companion builds the intent that opens a picker: a plain GET_CONTENT intent
 * from Android Q on, and below Q a chooser over each gallery activity found. handlePickImageResult
 * finds a picked URI's MIME type and opens the photo editor or the video trimmer.
 * startVideoTrimmer and callbackPickImage take the results from those screens. pickPhotos,
 * videoTrimmingIndex and callback are shared across these calls, and the single-thread executor
 * runs background jobs in the order they are submitted.
 */
package me.vellafen.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast

import com.isseiaoki.simplecropview.util.Utils

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import me.vellafen.android.R
import me.vellafen.ui.photoeditor.PhotoEditorActivity
import me.vellafen.ui.videotrimmer.VideoTrimmerActivity
import me.vellafen.util.Constants
import me.vellafen.util.createAppFilesDirTempFile
import me.vellafen.util.saveJpegFile
import me.vellafen.util.toast

import timber.log.Timber

/**
 * Sends a picked item to the photo editor or the video trimmer, each under its own request code.
 * Results go to callback at most once, because every delivery path sets it to null afterwards.
 */
class ImagePicker(
    private val activity: Activity,
    val includeVideo: Boolean,
    private val fixedAspectRatio: String?,
    private val directoryName: String?,
    private var callback: Callback?
) {

    /**
     * Work submitted here runs one job at a time, so a later pick's task waits until earlier
     * thumbnail jobs finish.
     */
    private val mExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Its size decides in startVideoTrimmer whether a trimmed result is collected into the list or
     * delivered as a single pick.
     */
    private var pickPhotos: ArrayList<PickPhoto> = ArrayList()
    /**
     * Records which slot is being trimmed, so runVideoTrimmer knows which entry to fill when the
     * trimmer's result comes back.
     */
    private var videoTrimmingIndex = 0

    fun handlePickImageResult(uri: Uri) {
        // Replaces any earlier selection with a single entry that holds the URI's path.
        pickPhotos = ArrayList(1)
        pickPhotos.add(PickPhoto(uri.path, null, null))

        val progress = CustomProgressBar(activity)
        progress.show()
        mExecutor.submit {
            // The task posts straight back to the UI thread, so the type lookup and the activity
            // launch both run on the main thread, after any queued executor jobs.
            activity.runOnUiThread {
                var type = activity.contentResolver.getType(uri)
                if (type == null) {
                    val ext = uri.path?.substringAfterLast(".")
                    if (ext != null && ext.contains("mp4")) {
                        type = "video/*"
                    }
                }
                progress.hide()
                if (type.isNullOrEmpty() || type.startsWith("image/")) {
                    activity.startActivityForResult(PhotoEditorActivity.newIntent(
                        activity,
                        uri,
                        true,
                        fixedAspectRatio,
                        directoryName
                    ), Constants.REQUEST_CODE_PHOTO_EDITOR_ACTIVITY_FROM_IMAGE_PICKER)

                } else if (type.startsWith("video/")) {
                    startVideoTrimmerActivity(uri)
                } else {
                    activity.toast(R.string.image_pick_failed, Toast.LENGTH_SHORT)
                }
            }
        }
    }

    fun startVideoTrimmer(videoUri: Uri, videoThumbnailUri: Uri) {
        // With two or more entries, trimming goes on through the list. Otherwise the result goes
        // out as a single pick, with the thumbnail path as its image path.
        if (pickPhotos.size >= 2) {
            runVideoTrimmer(videoUri, videoThumbnailUri)
        } else {
            callbackPickVideo(videoThumbnailUri, videoUri)
        }
    }

    private fun runVideoTrimmer(videoUri: Uri?, imageUri: Uri?) {
        if (imageUri != null && videoUri != null) {
            // Filling imageFilePath marks this slot as done, so the loop below skips it.
            pickPhotos[videoTrimmingIndex] = PickPhoto(imageUri.path, null, videoUri)
        }
        // Only the first untrimmed video is started, and the return means one trimmer runs at a
        // time. For example, with [video, image, video], slot 0 is trimmed first, then slot 2, and
        // after that the whole list is delivered.
        for (i in pickPhotos.indices) {
            val photo = pickPhotos[i]
            val uri = photo.videoUri
            if (uri != null && photo.imageFilePath == null) {
                videoTrimmingIndex = i
                startVideoTrimmerActivity(uri)
                return
            }
        }
        callbackPickList(pickPhotos)
    }

    private fun startVideoTrimmerActivity(videoUri: Uri) {
        activity.startActivityForResult(
            VideoTrimmerActivity.newIntent(activity, videoUri, directoryName), Constants.REQUEST_CODE_VIDEO_TRIMMER_ACTIVITY
        )
    }

    private fun callbackPickList(pickPhotos: MutableList<PickPhoto>) {
        if (callback != null) {
            callback?.onPickImageList(pickPhotos)
            callback = null
        }
    }

    fun callbackPickVideo(imageUri: Uri, videoUri: Uri) {
        if (callback != null) {
            callback?.onPickImage(PickPhoto(imageUri.path, null, videoUri))
            callback = null
        }
    }

    fun callbackPickImage(imagePath: String) {
        // If the callback was already used, this returns before any background work starts.
        if (callback == null) return
        val progress = CustomProgressBar(activity)
        progress.show()
        mExecutor.submit {
            val uri: Uri = Uri.fromFile(File(imagePath))
            // The sampled copy becomes thumbFilePath, which is null if decoding or saving failed.
            val file: File? = createSampledBitmapFromUri(uri)
            activity.runOnUiThread {
                progress.hide()
                // The callback is checked again because it may have been cleared while the
                // background job ran.
                if (callback != null) {
                    callback?.onPickImage(PickPhoto(imagePath, file?.path, null))
                    callback = null
                }
            }
        }
    }

    private fun createSampledBitmapFromUri(imageUri: Uri): File? {
        // Any exception while creating the temp file, decoding or saving is logged, and the method
        // returns null instead of throwing.
        try {
            val imageFile = activity.createAppFilesDirTempFile(directoryName, Constants.FILE_JPG_SUFFIX)
            val bitmap = Utils.decodeSampledBitmapFromUri(activity, imageUri, 750)
            bitmap.saveJpegFile(imageFile, 99)
            return imageFile
        } catch (e: Exception) {
            Timber.w(e)
        }
        return null
    }

    /**
     * onPickImage gets a single item and onPickImageList gets the trimmed list. onCancel does
     * nothing unless overridden.
     */
    abstract class Callback {
        abstract fun onPickImage(pickPhoto: PickPhoto)

        abstract fun onPickImageList(pickPhotos: MutableList<PickPhoto>)
        open fun onCancel() {}
    }

    /**
     * For video picks, imageFilePath holds the thumbnail path and videoUri holds the video. For
     * image picks, videoUri is null.
     */
    class PickPhoto(
        val imageFilePath: String?,
        val thumbFilePath: String?,
        val videoUri: Uri?
    )

    companion object {

        private const val CHOOSER_INTENT_TITLE = "Photo"

        fun getPickImageChooserIntent(context: Context, includeVideo: Boolean): Intent {
            val ret: Intent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ret = Intent(Intent.ACTION_GET_CONTENT)
                if (includeVideo) {
                    ret.type = "*/*"
                    ret.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                } else {
                    ret.type = "image/*"
                }
                return ret
            } else {
                val packageManager = context.packageManager
                var listGallery = getGalleryIntents(packageManager, Intent.ACTION_GET_CONTENT, includeVideo)
                // Falls back to ACTION_PICK only when no activity handles GET_CONTENT.
                if (listGallery.isEmpty()) {
                    listGallery = getGalleryIntents(packageManager, Intent.ACTION_PICK, includeVideo)
                }
                val allIntents = ArrayList(listGallery)
                // The last intent found becomes the chooser's main target, and the rest become
                // initial intents. For example, with three found, the third is main and the first
                // two are extras. With none found, an empty Intent is used.
                val mainIntent = if (allIntents.isEmpty()) {
                    Intent()
                } else {
                    val last = allIntents[allIntents.size - 1]
                    allIntents.removeAt(allIntents.size - 1)
                    last
                }

                ret = Intent.createChooser(mainIntent, CHOOSER_INTENT_TITLE)
                ret.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    allIntents.toTypedArray()
                )
            }
            return ret
        }

        fun createPickVisualMediaIntent(context: Context, includeVideo: Boolean) : Intent {
            val content: MediaContent = when (includeVideo) {
                true -> MediaContent.ImageAndVideo
                false -> MediaContent.ImageOnly
            }
            // The empty input string never reaches the returned intent, because GetMediaContent
            // builds its own.
            return GetMediaContent(content).createIntent(context, "")
        }

        private fun getGalleryIntents(
            packageManager: PackageManager,
            intentAction: String,
            includeVideo: Boolean
        ): List<Intent> {
            val intents: MutableList<Intent> = ArrayList()
            // ACTION_PICK needs the MediaStore images URI as data; GET_CONTENT takes no data. The
            // type is set with the data, because setting it alone clears the data.
            val galleryIntent = if (Intent.ACTION_GET_CONTENT == intentAction) {
                Intent(intentAction)
            } else {
                Intent(intentAction, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            }
            if (includeVideo) {
                // Below KitKat, both types go in one space-separated string. From KitKat on, a
                // wildcard type plus EXTRA_MIME_TYPES is used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    galleryIntent.setDataAndType(galleryIntent.data, "image/* video/*")
                } else {
                    galleryIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    galleryIntent.setDataAndType(galleryIntent.data, "*/*")
                    galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                }
            } else {
                galleryIntent.setDataAndType(galleryIntent.data, "image/*")
            }

            val listGallery = packageManager.queryIntentActivities(galleryIntent, 0)
            for (res in listGallery) {
                // Each copy is pinned to one resolved activity by component and package, so
                // choosing it opens that app directly.
                val intent = Intent(galleryIntent)
                intent.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name)
                intent.setPackage(res.activityInfo.packageName)
                intents.add(intent)
            }

            // remove documents intent
            for (intent in intents) {
                // Only the first match is removed. The break leaves the loop before the iterator
                // advances over the changed list, which would otherwise throw
                // ConcurrentModificationException.
                if (intent.component?.className == "com.android.documentsui.DocumentsActivity") {
                    intents.remove(intent)
                    break
                }
            }
            return intents
        }
    }
}
