package me.vellafen.plugins

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import java.awt.Font
import me.vellafen.android.MainActivity
import me.vellafen.android.R
import me.vellafen.android.Reply
import me.vellafen.android.TextEditActivity
import me.vellafen.android.call
import me.vellafen.logger.ActionLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppEventChannelTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun call(method: String, args: Any? = null) = main.call("app_event", method, args)

    private fun openTextEdit(args: Map<String, String>): Triple<Reply, Intent, TextEditActivity> {
        val reply = call("text_edit", args)
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(AppEventPlugin.REQUEST_TEXT_EDIT, started.requestCode)
        return Triple(reply, started.intent, Robolectric.buildActivity(TextEditActivity::class.java, started.intent).setup().get())
    }

    private fun returnResult(intent: Intent, screen: Activity) {
        assertTrue(screen.isFinishing)
        shadowOf(main).receiveResult(intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    @Test
    fun openUrlStartsTheViewIntentAndAnEmptyUrlAnswersFalse() {
        assertEquals(true, call("openUrl", "https://example.com/a").value)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/a", started.dataString)
        assertEquals(false, call("openUrl", "").value)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun keepScreenSetsAndClearsTheFlag() {
        call("keep_screen", mapOf("flag" to true))
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        call("keep_screen", mapOf("flag" to false))
        assertEquals(0, main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun setOrientationFollowsPortraitLandscapeAndResetAndIgnoresOthers() {
        for ((value, expected) in listOf(
            "portrait" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, "landscape" to ActivityInfo.SCREEN_ORIENTATION_SENSOR,
            "upside_down" to ActivityInfo.SCREEN_ORIENTATION_SENSOR, "reset" to ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
        )) {
            assertTrue(call("set_orientation", mapOf("orientation" to value)).answered)
            assertEquals(value, expected, main.requestedOrientation)
        }
    }

    @Test
    fun notificationAdvertisingKeychainAndUnknownMethodsAnswer() {
        assertTrue(call("registerForRemoteNotifications").answered)
        assertEquals(true, call("getRemoteNotificationsEnabled").value)
        ActionLog.googleAdId = "ad-1"
        try {
            assertEquals("ad-1", call("getAdvertisingIdentifier").value)
        } finally {
            ActionLog.googleAdId = null
        }
        for (method in listOf("getUserIdFromKeychain", "setApiSessionToKeychain", "getApiSessionFromKeychain",
            "clearKeychain", "getAccessTokenFromKeychain", "setAccessTokenToKeychain")) {
            val reply = call(method, mapOf("value" to "v"))
            assertTrue(method, reply.answered && reply.value == null && reply.error == null && !reply.notImplemented)
        }
        assertTrue(call("no_such_method").notImplemented)
    }

    @Test
    fun textEditOpensWithItsStringsAndSubmitAnswersTheEditedText() {
        val (reply, intent, screen) = openTextEdit(mapOf(
            "input_text" to "hello", "hint_text" to "Say it", "title_text" to "Comment", "button_text" to "Post"))
        val edit = screen.requireViewById<EditText>(R.id.edit_text)
        val submit = screen.requireViewById<Button>(R.id.submit_button)
        assertEquals("hello", edit.text.toString())
        assertEquals("Say it", edit.hint)
        assertEquals("Comment", screen.requireViewById<Toolbar>(R.id.toolbar).title)
        assertEquals("Post", submit.text)
        assertNull(screen.findViewById(R.id.comment_body_text))
        edit.setText("hello world")
        submit.performClick()
        returnResult(intent, screen)
        assertEquals("hello world", reply.value)
    }

    @Test
    fun backAnswersNullAndChangedTextAsksBeforeDiscarding() {
        val (kept, keptIntent, unchanged) = openTextEdit(mapOf("input_text" to "draft"))
        unchanged.onBackPressed()
        returnResult(keptIntent, unchanged)
        assertTrue(kept.answered && kept.value == null)

        val (reply, intent, screen) = openTextEdit(mapOf("input_text" to "draft"))
        screen.requireViewById<EditText>(R.id.edit_text).setText("draft 2")
        screen.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(screen.isFinishing)
        screen.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        returnResult(intent, screen)
        assertTrue(reply.answered && reply.value == null)
    }

    @Test
    fun replyLayoutShowsTheCommentAndTheReplyIconInTheIconFont() {
        val (_, _, screen) = openTextEdit(mapOf("comment_user_text" to "alice", "comment_body_text" to "a long comment"))
        assertEquals("alice", screen.requireViewById<TextView>(R.id.comment_user_text).text.toString())
        val body = screen.requireViewById<TextView>(R.id.comment_body_text)
        assertEquals("a long comment", body.text.toString())
        assertEquals(3, body.maxLines)
        body.performClick()
        assertEquals(10, body.maxLines)
        body.performClick()
        assertEquals(3, body.maxLines)

        val icon = screen.requireViewById<TextView>(R.id.comment_reply_icon)
        val asset = "flutter_assets/fonts/MaterialIcons-Regular.otf"
        assertEquals(asset, shadowOf(icon.typeface).fontDescription.familyName)
        val font = screen.assets.open(asset).use { Font.createFont(Font.TRUETYPE_FONT, it) }
        assertEquals("MaterialIcons-Regular", font.psName)
        assertEquals(-1, font.canDisplayUpTo(icon.text.toString()))
    }

    @Test
    fun aSecondTextEditAnswersTheFirstWithNull() {
        val (first, _, _) = openTextEdit(mapOf("input_text" to "a"))
        val (second, _, _) = openTextEdit(mapOf("input_text" to "b"))
        assertTrue(first.answered && first.value == null)
        assertFalse(second.answered)
    }
}
