/*
 * Turns incoming FCM messages into one system notification and passes refreshed registration
 * tokens on as a local broadcast. onMessageReceived merges the notification payload with the data
 * payload, where data values win when present. It then picks a big-text or big-picture style,
 * loads a large icon synchronously and posts the notification under a fixed id. The companion
 * object builds the tap target from the data keys. It also wraps token lookup and topic
 * subscription in callbacks that only log failures or drop them.
 */
package me.vellafen.adapters.gateways.fcm

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import coil.Coil
import coil.request.GetRequestBuilder

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.runBlocking

import me.vellafen.android.ImageUtil
import me.vellafen.android.MainActivity
import me.vellafen.android.R
import me.vellafen.webview.WebviewActivity

import timber.log.Timber

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.d("From: " + remoteMessage.from)

        // The builder is created first so the data branch can attach a content intent and a style
        // before the title and text are set. The channel id given to the constructor is replaced
        // by the string resource through setChannelId.
        val notificationBuilder = NotificationCompat.Builder(this@MyFirebaseMessagingService, "Messages")
            .setSmallIcon(R.drawable.ic_status_bar)
            .setColor(ContextCompat.getColor(this@MyFirebaseMessagingService, R.color.red))
            .setAutoCancel(true)
            .setChannelId(this.getString(R.string.notification_channel_id))

        var title: String? = null
        var body: String? = null
        var iconUri: Uri? = null
        var iconUrl: String? = null

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            Timber.d("Message Notification Body: " + remoteMessage.notification!!.body)
            title = remoteMessage.notification!!.title
            iconUri = remoteMessage.notification!!.imageUrl
            body = remoteMessage.notification!!.body
        }

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Timber.d("Message data payload: " + remoteMessage.data)

            // The Elvis operator keeps the notification-payload value when a data key is missing.
            // For example, a data map with only "body" keeps the notification title.
            title = remoteMessage.data["title"] ?: title
            body = remoteMessage.data["body"] ?: body
            iconUrl = remoteMessage.data["image_url"]

            // The tap target is only set when a data payload exists, so a notification-only
            // message gets no content intent.
            notificationBuilder.setContentIntent(
                newPendingIntent(
                    this,
                    remoteMessage.data[DATA_KEY_NOTE_ID],
                    remoteMessage.data[DATA_KEY_TAG],
                    remoteMessage.data[DATA_KEY_LINK],
                    remoteMessage.data[DATA_KEY_TREND_TAB],
                )
            )

            val bigImageUrl = remoteMessage.data["big_image_url"]
            // This blocks the message-handling thread while fetching. A null result falls back to
            // showing the body as expandable big text.
            val img = ImageUtil.getBitmapfromUrl(bigImageUrl)
            val style = if (img == null) {
                NotificationCompat.BigTextStyle().bigText(body)
            } else {
                NotificationCompat.BigPictureStyle().bigPicture(img)
            }
            notificationBuilder.setStyle(style)
        }

        // Without a title, a two-line body is split into title and text.
        if (title.isNullOrEmpty() && !body.isNullOrEmpty()) {
            // Trailing empty lines are dropped before counting. So "Sale\nToday only\n" gives
            // title "Sale" and body "Today only", while three or more lines leave the body
            // untouched.
            val lines = body!!.split("\n").dropLastWhile { it.isEmpty() }
            if (lines.size == 2) {
                title = lines[0]
                body = lines[1]
            }
        }

        notificationBuilder.setContentTitle(title).setContentText(body)

        // The data payload's image_url takes priority over the notification payload's image URI.
        // runBlocking makes the Coil fetch synchronous so the icon is ready before build. Any load
        // failure just leaves the notification without a large icon.
        val largeIcon = if (iconUrl != null) {
            try {
                runBlocking {
                    val loader = Coil.loader()
                    val req = GetRequestBuilder(loader.defaults).data(iconUrl).build()
                    loader.get(req).toBitmap()
                }
            } catch (e: Exception) {
                null
            }
        } else if (iconUri != null) {
            try {
                runBlocking {
                    val loader = Coil.loader()
                    val req = GetRequestBuilder(loader.defaults).data(iconUri!!).build()
                    loader.get(req).toBitmap()
                }
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }

        val notification = notificationBuilder.setLargeIcon(largeIcon).build()

        val manager = NotificationManagerCompat.from(this@MyFirebaseMessagingService)
        // Id 0 is reused for every message, so a new notification replaces the one still showing
        // instead of stacking beside it.
        manager.notify(0, notification)
    }

    private fun newPendingIntent(
        context: Context,
        noteId: String?,
        tag: String?,
        link: String?,
        trendTab: String?,
    ): PendingIntent {
        // Falls back to opening MainActivity when newIntent finds no usable data key.
        val intent = newIntent(context, noteId, tag, link, trendTab) ?: Intent(context, MainActivity::class.java)

        // From Android 12 a mutability flag must be given, so immutable is used there. Older
        // versions get one-shot, so the intent can fire only once.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_ONE_SHOT

        return PendingIntent.getActivity(
            context,
            0,
            intent,
            flags,
        )
    }

    override fun onNewToken(token: String) {
        Timber.d("Refreshed token: $token")

        // Receivers registered locally for ACTION_TOKEN get the new token under EXTRA_TOKEN.
        val intent = Intent(ACTION_TOKEN)
        intent.putExtra(EXTRA_TOKEN, token)

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    companion object {
        const val ACTION_TOKEN = "io.flutter.plugins.firebasemessaging.TOKEN"
        const val EXTRA_TOKEN = "token"

        const val DATA_KEY_NOTE_ID = "note_id"
        const val DATA_KEY_TREND_TAB = "trend_tab"
        const val DATA_KEY_TAG = "tag"
        const val DATA_KEY_LINK = "link"

        /**
         * Passes the token to the callback only on success. On failure the callback is never
         * called and nothing is logged.
         */
        fun getFcmToken(token: (String) -> Unit) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@addOnCompleteListener
                }

                token(task.result)
            }
        }

        /**
         * The completion listener only logs failures, and callers are never told whether the
         * subscription took effect.
         */
        fun subscribeToTopic(topicName: String) {
            FirebaseMessaging.getInstance().subscribeToTopic(topicName).addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Timber.w("failed: subscribe to topic $topicName")
                }
            }
        }

        /**
         * Same pattern as subscribing: a failure is logged and nothing else happens.
         */
        fun unsubscribeFromTopic(topicName: String) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName).addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Timber.w("failed: unsubscribe from topic $topicName")
                }
            }
        }

        fun newIntent(
            context: Context,
            noteId: String?,
            tag: String?,
            link: String?,
            trendTab: String?,
        ): Intent? {
            // Branches are checked in order, so a message with both note_id and link opens the
            // note. Blank strings count as absent for note_id, tag and link. trend_tab only needs
            // to be present, so even an empty value selects the trend tab, and that value never
            // reaches the URI.
            val rawIntent = when {
                !noteId.isNullOrBlank() -> Intent(Intent.ACTION_VIEW, Uri.parse("vellafen://note/$noteId"))
                !tag.isNullOrBlank() -> Intent(Intent.ACTION_VIEW, Uri.parse("vellafen://tag/$tag"))
                // Links are opened in the in-app web view.
                !link.isNullOrBlank() ->
                    Intent(context, WebviewActivity::class.java).apply {
                        data = Uri.parse(link)
                    }
                trendTab != null -> Intent(Intent.ACTION_VIEW, Uri.parse("vellafen://trend_tab"))
                else -> null
            }
            return rawIntent?.apply {
                // NEW_TASK lets the activity start from the service's non-activity context.
                // CLEAR_TOP closes activities above an existing instance of the target in its task
                // rather than leaving them on top of it.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        }
    }
}
