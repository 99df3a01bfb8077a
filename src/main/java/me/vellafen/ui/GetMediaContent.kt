/*
 * Builds an ACTION_GET_CONTENT intent for openable documents, limited to the MIME types that the
 * given MediaContent choice maps to.
 */
package me.vellafen.ui

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts

class GetMediaContent(private val mediaContent: MediaContent) : ActivityResultContracts.GetContent() {
    override fun createIntent(context: Context, input: String): Intent {
        val types = when (mediaContent) {
             MediaContent.ImageAndVideo -> arrayOf("image/*", "video/*")
             MediaContent.ImageOnly -> arrayOf("image/*")
         }
       super.createIntent(context, input)
       // The wildcard type accepts any kind, and EXTRA_MIME_TYPES then narrows the picker to the
       // chosen list.
       return Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, types)
                .setType("*/*")
    }
}
