/*
 * Checks and requests only the read external storage permission for an activity. From Android 13
 * (TIRAMISU) on it treats the permission as granted and makes no request.
 */
package me.vellafen.adapters.gateways.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

internal class ReadStoragePermissionsDelegate(private val activity: Activity) {
    fun hasPermission(): Boolean {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> true
            else -> ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun requestPermission() {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> return
            else -> ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                REQUEST_CODE
            )
        }
    }

    fun resultGranted(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        // On Android 13 and later any result counts as granted. Below that, the result must carry
        // this request code and exactly one granted read permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || (
            requestCode == REQUEST_CODE &&
                permissions.size == 1 &&
                permissions[0] == Manifest.permission.READ_EXTERNAL_STORAGE &&
                grantResults.size == 1 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            )
    }

    companion object {
        /**
         * This differs from the 1000 used by ReadAndWriteStoragePermissionsDelegate, so the
         * results of the two requests can be told apart.
         */
        internal const val REQUEST_CODE = 2
    }
}
