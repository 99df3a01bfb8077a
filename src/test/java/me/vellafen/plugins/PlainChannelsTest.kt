/*
 * Tests the simpler method channels through MainActivity's call helper. Each test checks the reply
 * the channel gives and the intents or screens it starts. Screens opened for a result are followed
 * with openScreen, which checks their class and request code and builds the activity from the same
 * intent. returnResult then hands the finished screen's result code and data back to main, and
 * only at that point is a pending reply answered. The last test detaches each plugin from the
 * activity and checks that every call still answers null and starts nothing.
 */
package me.vellafen.plugins

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import java.awt.Font
import me.vellafen.android.MainActivity
import me.vellafen.android.R
import me.vellafen.android.TextEditActivity
import me.vellafen.android.call
import me.vellafen.ui.webview.AppleSignInWebViewActivity
import me.vellafen.webview.WebviewActivity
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

/** The app_event, app_review, line, twitter, webview and apple_sign_in channels and the screens they open. */
@RunWith(RobolectricTestRunner::class)
class PlainChannelsTest {
    /**
     * JUnit creates a new test instance for each test, so every test gets a fresh MainActivity.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun appEvent(method: String, args: Any? = null) = main.call("app_event", method, args)

    /**
     * Consumes the next intent started for a result. The function fails if that intent targets
     * another class or uses another request code.
     */
    private fun <A : Activity> openScreen(screen: Class<A>, requestCode: Int): Pair<Intent, A> {
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(screen.name, started.intent.component?.className)
        assertEquals(requestCode, started.requestCode)
        return started.intent to Robolectric.buildActivity(screen, started.intent).setup().get()
    }

    /**
     * Returns the still pending reply together with the TextEditActivity that the call opened.
     */
    private fun textEdit(args: Map<String, String>) =
        appEvent("text_edit", args) to openScreen(TextEditActivity::class.java, AppEventPlugin.REQUEST_TEXT_EDIT)

    /**
     * Delivers the screen's result to main as the system would after finish(). The screen must
     * already be finishing.
     */
    private fun returnResult(intent: Intent, screen: Activity) {
        assertTrue(screen.isFinishing)
        shadowOf(main).receiveResult(intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    private fun clickDialog(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Idling runs any work the button click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A minimal main-frame GET request with a user gesture, enough to pass to
     * shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun openUrlStartsTheViewIntentAndAnEmptyUrlAnswersFalse() {
        assertEquals(true, appEvent("openUrl", "https://example.com/a").value)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/a", started.action to started.dataString)
        // An empty URL answers false and starts no activity.
        assertEquals(false, appEvent("openUrl", "").value)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun keepScreenSetsAndClearsTheFlag() {
        appEvent("keep_screen", mapOf("flag" to true))
        // Masking with the flag checks only the keep-screen-on bit.
        assertEquals(FLAG_KEEP_SCREEN_ON, main.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        appEvent("keep_screen", mapOf("flag" to false))
        assertEquals(0, main.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun setOrientationFollowsPortraitLandscapeAndResetAndIgnoresOthers() {
        // Traced mapping: portrait gives PORTRAIT, landscape and upside_down both give SENSOR, and
        // reset gives UNSPECIFIED.
        for ((value, expected) in listOf(
            "portrait" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, "landscape" to ActivityInfo.SCREEN_ORIENTATION_SENSOR,
            "upside_down" to ActivityInfo.SCREEN_ORIENTATION_SENSOR, "reset" to ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
        )) {
            assertTrue(appEvent("set_orientation", mapOf("orientation" to value)).answered)
            assertEquals(value, expected, main.requestedOrientation)
        }
    }

    @Test
    fun notificationKeychainAndUnknownMethodsAnswer() {
        assertTrue(appEvent("registerForRemoteNotifications").answered)
        assertEquals(true, appEvent("getRemoteNotificationsEnabled").value)
        for (method in listOf("getUserIdFromKeychain", "setApiSessionToKeychain", "getApiSessionFromKeychain",
            "clearKeychain", "getAccessTokenFromKeychain", "setAccessTokenToKeychain")) {
            val reply = appEvent(method, mapOf("value" to "v"))
            // Each keychain method answers with a null success value, not with an error or
            // notImplemented.
            assertTrue(method, reply.answered && reply.value == null && reply.error == null && !reply.notImplemented)
        }
        assertTrue(appEvent("no_such_method").notImplemented)
    }

    @Test
    fun textEditOpensWithItsStringsAndSubmitAnswersTheEditedText() {
        // The four strings become the edit text, its hint, the toolbar title and the button label.
        val (reply, opened) = textEdit(mapOf("input_text" to "hello", "hint_text" to "Say it", "title_text" to "Comment", "button_text" to "Post"))
        val (intent, screen) = opened
        val edit = screen.requireViewById<EditText>(R.id.edit_text)
        val submit = screen.requireViewById<Button>(R.id.submit_button)
        assertEquals("hello" to "Say it", edit.text.toString() to edit.hint)
        assertEquals("Comment" to "Post", screen.requireViewById<Toolbar>(R.id.toolbar).title to submit.text)
        // Without comment arguments, the layout has no comment body view.
        assertNull(screen.findViewById(R.id.comment_body_text))
        edit.setText("hello world")
        submit.performClick()
        returnResult(intent, screen)
        // The reply is answered only after the screen's result has reached main.
        assertEquals("hello world", reply.value)
    }

    @Test
    fun backAnswersNullAndChangedTextAsksBeforeDiscarding() {
        val (kept, unchanged) = textEdit(mapOf("input_text" to "draft"))
        // Back with unchanged text finishes at once and answers null.
        unchanged.second.onBackPressed()
        returnResult(unchanged.first, unchanged.second)
        assertTrue(kept.answered && kept.value == null)

        val (reply, opened) = textEdit(mapOf("input_text" to "draft"))
        val (intent, screen) = opened
        screen.requireViewById<EditText>(R.id.edit_text).setText("draft 2")
        screen.onBackPressed()
        // Changed text makes back ask first. The negative button keeps the screen open, and the
        // positive button discards the text and answers null.
        clickDialog(BUTTON_NEGATIVE)
        assertFalse(screen.isFinishing)
        screen.onBackPressed()
        clickDialog(BUTTON_POSITIVE)
        returnResult(intent, screen)
        assertTrue(reply.answered && reply.value == null)
    }

    @Test
    fun replyLayoutShowsTheCommentAndTheReplyIconInTheIconFont() {
        // Passing comment_user_text and comment_body_text selects the reply layout.
        val screen = textEdit(mapOf("comment_user_text" to "alice", "comment_body_text" to "a long comment")).second.second
        assertEquals("alice", screen.requireViewById<TextView>(R.id.comment_user_text).text.toString())
        val body = screen.requireViewById<TextView>(R.id.comment_body_text)
        assertEquals("a long comment", body.text.toString())
        // Each click on the body toggles it between 3 and 10 lines.
        assertEquals(3, body.maxLines)
        body.performClick()
        assertEquals(10, body.maxLines)
        body.performClick()
        assertEquals(3, body.maxLines)

        val icon = screen.requireViewById<TextView>(R.id.comment_reply_icon)
        val asset = "flutter_assets/fonts/MaterialIcons-Regular.otf"
        // The icon's typeface comes from the Flutter asset font.
        assertEquals(asset, shadowOf(icon.typeface).fontDescription.familyName)
        val font = screen.assets.open(asset).use { Font.createFont(Font.TRUETYPE_FONT, it) }
        assertEquals("MaterialIcons-Regular", font.psName)
        // The test reads that font with java.awt. canDisplayUpTo returns -1 only if every
        // character of the icon text has a glyph.
        assertEquals(-1, font.canDisplayUpTo(icon.text.toString()))
    }

    @Test
    fun aSecondTextEditAnswersTheFirstWithNull() {
        val first = textEdit(mapOf("input_text" to "a")).first
        // Opening a second editor answers the first reply with null, while the second reply stays
        // pending.
        val second = textEdit(mapOf("input_text" to "b")).first
        assertTrue(first.answered && first.value == null)
        assertFalse(second.answered)
    }

    @Test
    fun appReviewInitOpensTheMarketPage() {
        assertTrue(main.call("app_review", "init").answered)
        val started = shadowOf(main).nextStartedActivity
        // The market URL carries the app's package name.
        assertEquals(Intent.ACTION_VIEW to "market://details?id=me.vellafen.android", started.action to started.dataString)
    }

    @Test
    fun lineAndTwitterShareUserShareAndInviteStartTheirIntentsWithTheUrl() {
        val url = "https://example.com/notes/7"
        // share, userShare and invite all behave the same way for both channels.
        for (method in listOf("share", "userShare", "invite")) {
            assertTrue(main.call("line", method, mapOf("url" to url, "noteId" to 7)).answered)
            assertEquals("line://msg/text/$url", shadowOf(main).nextStartedActivity.dataString)
            assertTrue(main.call("twitter", method, mapOf("url" to url, "noteId" to 7)).answered)
            val tweet = shadowOf(main).nextStartedActivity.data!!
            assertEquals("twitter.com", tweet.host)
            // The tweet text is three newlines, the URL, a newline and the hashtag.
            assertEquals("\n\n\n$url\n#VELLAFEN", tweet.getQueryParameter("text"))
        }
    }

    @Test
    fun webviewLaunchOpensTheUrlWithItsOptionsAndAnswersTrueWhenClosed() {
        // A cookie is set first so that the effect of clearCookies can be observed.
        CookieManager.getInstance().setCookie("https://example.com", "session=1")
        val reply = main.call("webview", "launch", hashMapOf(
            "url" to "https://example.com/help", "title" to "Help", "javaScriptEnabled" to false,
            "clearCookies" to true, "clearCache" to true, "headers" to hashMapOf("X-Token" to "t"), "domains" to "example.com"))
        // WebView screens use request code 6.
        val (intent, screen) = openScreen(WebviewActivity::class.java, 6)
        val webView = screen.requireViewById<WebView>(R.id.webView)
        val web = shadowOf(webView)
        assertEquals("Help", screen.requireViewById<Toolbar>(R.id.toolbar).title)
        assertFalse(webView.settings.javaScriptEnabled)
        assertNull(CookieManager.getInstance().getCookie("https://example.com"))
        assertTrue(web.wasClearCacheCalled() && web.wasClearFormDataCalled())
        assertEquals("https://example.com/help", web.lastLoadedUrl)
        // The first load already carries the headers, because its host example.com is in domains.
        assertEquals(mapOf("X-Token" to "t"), web.lastAdditionalHttpHeaders)
        // The reply stays pending until the screen closes. Closing it with back answers true.
        assertFalse(reply.answered)
        screen.onBackPressed()
        returnResult(intent, screen)
        assertEquals(true, reply.value)
    }

    @Test
    fun webviewSendsHeadersOnlyToListedHostsAndHandsOtherSchemesToTheSystem() {
        // Here domains is a list and the start URL's host is not in it, so the first load has no
        // headers.
        val reply = main.call("webview", "launch", hashMapOf("url" to "https://other.org/",
            "headers" to hashMapOf("X-Token" to "t"), "domains" to arrayListOf("example.com", ".example.net")))
        val (intent, screen) = openScreen(WebviewActivity::class.java, 6)
        val webView = screen.requireViewById<WebView>(R.id.webView)
        val web = shadowOf(webView)
        // JavaScript stays enabled when javaScriptEnabled is not given.
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals("https://other.org/", web.lastLoadedUrl)
        assertTrue(web.lastAdditionalHttpHeaders.isNullOrEmpty())
        val client = web.webViewClient
        // Traced matching: "example.com" matches api.example.com but not badexample.com.
        // ".example.net" matches m.example.net but not example.net itself. A matching URL is
        // intercepted and reloaded with the headers.
        for ((url, headers) in listOf("https://api.example.com/a" to true, "https://badexample.com/" to false,
            "https://example.net/" to false, "https://m.example.net/" to true)) {
            assertEquals(url, headers, client.shouldOverrideUrlLoading(webView, request(url)))
            if (headers) assertEquals(url to mapOf("X-Token" to "t"), web.lastLoadedUrl to web.lastAdditionalHttpHeaders)
        }
        // A mailto URL is handed to the system as an ACTION_VIEW intent started from the screen.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:help@example.com")))
        val mail = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "mailto:help@example.com", mail.action to mail.dataString)
        // After the mailto handoff, the screen is already finishing.
        returnResult(intent, screen)
        assertEquals(true, reply.value)
    }

    @Test
    fun appleSignInAnswersTheIdTokenOfTheRedirectAndNullOnCancel() {
        val reply = main.call("apple_sign_in", "signIn")
        // Apple sign-in uses request code 10. Its page is the authorize endpoint with the app's
        // redirect_uri.
        val (intent, screen) = openScreen(AppleSignInWebViewActivity::class.java, 10)
        val webView = screen.requireViewById<WebView>(R.id.webView)
        val page = Uri.parse(shadowOf(webView).lastLoadedUrl)
        assertEquals("https://appleid.apple.com/auth/authorize", page.buildUpon().clearQuery().build().toString())
        assertEquals("https://app.example/apple_sign_in_return", page.getQueryParameter("redirect_uri"))
        val client = shadowOf(webView).webViewClient
        // A redirect without id_token is still intercepted, but the screen stays open.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://app.example/apple_sign_in_return#code=c")))
        assertFalse(screen.isFinishing)
        // A redirect whose fragment has id_token finishes the screen and answers a map holding the
        // token.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://app.example/apple_sign_in_return#code=c&id_token=tok")))
        returnResult(intent, screen)
        assertEquals(mapOf("idToken" to "tok"), reply.value)

        val cancelled = main.call("apple_sign_in", "signIn")
        val (again, page2) = openScreen(AppleSignInWebViewActivity::class.java, 10)
        // Back answers null.
        page2.onBackPressed()
        returnResult(again, page2)
        assertTrue(cancelled.answered && cancelled.value == null)
    }

    @Test
    fun withNoActivityAttachedEachChannelAnswersNullAndStartsNothing() {
        val url = "https://example.com/"
        for ((plugin, call) in listOf(
            AppEventPlugin::class.java to Triple("app_event", "openUrl", url),
            AppReviewPlugin::class.java to Triple("app_review", "init", null),
            LinePlugin::class.java to Triple("line", "share", mapOf("url" to url)),
            TwitterPlugin::class.java to Triple("twitter", "share", mapOf("url" to url)),
            WebViewPlugin::class.java to Triple("webview", "launch", mapOf("url" to url)),
            AppleSignInPlugin::class.java to Triple("apple_sign_in", "signIn", null),
        )) {
            (main.flutterEngine.plugins.get(plugin as Class<out FlutterPlugin>) as ActivityAware).onDetachedFromActivityForConfigChanges()
            val reply = main.call(call.first, call.second, call.third)
            assertTrue(call.first, reply.answered && reply.value == null && reply.error == null)
        }
        // None of the channels started an activity.
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
