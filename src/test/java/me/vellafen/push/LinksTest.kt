/*
 * Tests how MainActivity turns incoming intents into links for Dart: notification extras, dynamic
 * links, the launch URI and invite links. open builds MainActivity with the given intent
 * redirected to that class. dynamicLink places an encoded deep link in the link query parameter of
 * an invite.example URL. Several tests build a second intent on the same controller to check
 * per-intent behaviour.
 */
package me.vellafen.push

import android.content.Intent
import android.net.Uri
import me.vellafen.android.MainActivity
import me.vellafen.android.call
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Links into the app: notification extras, dynamic links, the launch URI, invite links. */
@RunWith(RobolectricTestRunner::class)
class LinksTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(intent: Intent) =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()

    private fun dynamicLink(deepLink: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/?link=" + Uri.encode(deepLink)))

    @Test
    fun notificationExtrasStartTheirTarget() {
        val controller = open(Intent().putExtra("note_id", "5"))
        val shadow = shadowOf(controller.get())
        val note = shadow.nextStartedActivity
        assertEquals("vellafen://note/5", note.dataString)
        // The target re-enters this singleTop activity, and Dart reads it as the launch URI.
        controller.newIntent(note)
        assertEquals("vellafen://note/5", controller.get().call("app_event", "getLaunchUri").value)
        controller.newIntent(Intent().putExtra("trend_tab", "week"))
        assertEquals("vellafen://trend_tab", shadow.nextStartedActivity.dataString)
        controller.newIntent(Intent())
        // An intent without these extras starts nothing.
        assertNull(shadow.nextStartedActivity)
    }

    @Test
    fun installLinkKeepsTheFirstDynamicLink() {
        val first = open(dynamicLink("https://vellafen.me/note/1")).get()
        idle()
        assertEquals("https://vellafen.me/note/1", first.call("app_event", "install_link").value)
        // A second activity opened with another dynamic link still answers the first link.
        val second = open(dynamicLink("https://vellafen.me/note/2")).get()
        idle()
        assertEquals("https://vellafen.me/note/1", second.call("app_event", "install_link").value)
    }

    @Test
    fun installLinkIsEmptyWithoutDynamicLink() {
        val activity = open(Intent()).get()
        idle()
        // With no dynamic link, install_link answers an empty string rather than null.
        assertEquals("", activity.call("app_event", "install_link").value)
    }

    @Test
    fun launchUriIsAnsweredOncePerIntent() {
        val controller = open(Intent(Intent.ACTION_VIEW, Uri.parse("vellafen://note/3")))
        val activity = controller.get()
        assertEquals("vellafen://note/3", activity.call("app_event", "getLaunchUri").value)
        // The launch URI is answered once. A second ask answers null until a new intent arrives.
        assertNull(activity.call("app_event", "getLaunchUri").value)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("vellafen://tag/cats")))
        assertEquals("vellafen://tag/cats", activity.call("app_event", "getLaunchUri").value)
    }

    @Test
    fun inviteLinkAnswersShortLinkAndNullWithoutUrl() {
        val activity = open(Intent()).get()
        // Waits until the reply is answered, since the short link is not ready on return.
        fun invite(vararg args: Pair<String, String>) = activity.call("app_event", "invite_link", mapOf(*args)).also { idleUntil { it.answered } }
        val args = arrayOf("url" to "https://vellafen.me/invite/9", "title" to "Join", "description" to "d", "image_url" to "https://vellafen.me/i.png")
        val short = invite(*args).value as String
        // The short link is on the invite.example host and has no query string.
        assertTrue(short, short.startsWith("https://invite.example/") && Uri.parse(short).query == null)
        // Changing only the title gives a different short link.
        assertNotEquals(short, invite(*args, "title" to "Other").value)
        // An empty url answers null.
        invite("url" to "").let { assertTrue(it.answered); assertNull(it.value) }
    }
}
