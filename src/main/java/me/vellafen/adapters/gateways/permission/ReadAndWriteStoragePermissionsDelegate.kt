/*
 * Checks and requests the read and write external storage permissions together for an activity. On
 * Android 13 (TIRAMISU) and later, hasPermission reports true and requestPermission does nothing.
 * Below that, requestPermission asks for both permissions under REQUEST_CODE, and resultGranted
 * reads the activity's permission result.
 */
package me.vellafen.adapters.gateways.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

internal class ReadAndWriteStoragePermissionsDelegate(
    private val activity: Activity
) {

    fun hasPermission(): Boolean {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> true
            // Read is checked first, and only when it is granted does the write check decide the
            // result.
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            -> {
                ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            }
            else -> false
        }
    }

    fun requestPermission() {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> return
            else -> ActivityCompat.requestPermissions(
                activity,
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                REQUEST_CODE
            )
        }
    }

    fun resultGranted(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        // True only for this delegate's request code with exactly two results, both granted,
        // naming read and then write in that order.
        return requestCode == REQUEST_CODE &&
            grantResults.size == 2 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED &&
            permissions[0] == Manifest.permission.READ_EXTERNAL_STORAGE &&
            grantResults[1] == PackageManager.PERMISSION_GRANTED &&
            permissions[1] == Manifest.permission.WRITE_EXTERNAL_STORAGE
    }

    companion object {
        private const val REQUEST_CODE = 1000
    }
}
