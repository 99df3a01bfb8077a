/*
 * Shared constants: the default JPEG quality, distinct request codes for telling activity results
 * apart, and the file suffixes used when naming images and videos.
 */
package me.vellafen.util

object Constants {

    /**
     * On Bitmap.compress's 0–100 scale; saveJpegFile uses this when no quality is given.
     */
    const val JPEG_COMPRESS_QUALITY = 95

    // Request Code
    const val REQUEST_CODE_PHOTO_EDITOR_ACTIVITY_FROM_IMAGE_PICKER = 4
    const val REQUEST_CODE_PHOTO_EDITOR_ACTIVITY = 5
    const val REQUEST_CODE_WEB_VIEW_ACTIVITY = 6
    const val REQUEST_CODE_IMAGE_PICKER = 7
    const val REQUEST_CODE_VIDEO_TRIMMER_ACTIVITY = 8
    const val REQUEST_CODE_NOTIFICATION_SETTING_INTENT = 9
    const val REQUEST_CODE_APPLE_SIGN_IN_WEB_VIEW_ACTIVITY = 10
    const val REQUEST_CODE_PARTNERS_SIGN_IN_WEB_VIEW_ACTIVITY = 11
    const val REQUEST_CODE_VIDEO_EDITOR_ACTIVITY = 12

    // extension
    const val FILE_JPG_SUFFIX = ".jpg"
    const val FILE_MP4_SUFFIX = ".mp4"

}
