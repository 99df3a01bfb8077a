/*
 * Runs the facebook and google sign-in channels against the real SDKs and feeds each SDK's sign-in
 * screen a result built as the service would return it. For Facebook, the login request is read
 * from the started intent and a LoginClient.Result is made from it by reflection, then handed back
 * as the activity result. For Google, the started SignInHubActivity is answered with an account or
 * status extra. The replies are checked for their value maps, for null on cancels and for the
 * error codes "facebook" and "google".
 */
package me.vellafen.signin

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.internal.WebDialog
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.api.Status
import me.vellafen.android.MainActivity
import me.vellafen.android.Reply
import me.vellafen.android.call
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Date

/** The facebook and google channels with the real SDKs; each test answers the SDK's sign-in screen as the service would. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Set in start() before every test, so each test gets its own MainActivity.
     */
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // INTERNET is granted before MainActivity is built, because the tests run the SDKs' own
        // sign-in and share paths.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Expiry and refresh dates carry 999 extra milliseconds; the reply reports whole seconds, so
     * 2_000_000_000_999 ms comes back as 2_000_000_000.
     */
    private fun token(id: String) = AccessToken("tok-$id", FacebookSdk.getApplicationId(), id, listOf("email"), null, null,
        AccessTokenSource.WEB_VIEW, Date(2_000_000_000_999), Date(1_500_000_000_999), null)

    /** Signs in on the facebook channel; FacebookActivity answers with the LoginClient.Result that `make` builds from the request. */
    private fun facebookSignIn(code: Int, make: String, vararg args: Any?): Pair<Reply, Parcelable> {
        val reply = activity.call("facebook", "signIn", hashMapOf("permissions" to listOf("email")))
        val started = shadowOf(activity).nextStartedActivityForResult
        // The login request travels as a Parcelable inside a bundle under the LoginFragment
        // request key.
        val request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        // Picks the static factory named make whose parameter count is one more than args, because
        // the request is passed first; isAccessible lets reflection call it whatever its
        // visibility.
        val result = Class.forName("com.facebook.login.LoginClient\$Result").declaredMethods
            .first { it.name == make && it.parameterCount == args.size + 1 }.apply { isAccessible = true }.invoke(null, request, *args)
        // The result goes back under the LoginFragment result key with the given result code, as
        // FacebookActivity would return it.
        shadowOf(activity).receiveResult(started.intent, code, Intent().putExtra("com.facebook.LoginFragment:Result", result as Parcelable))
        return reply to request
    }

    @Test
    fun facebookSignInAnswersTheToken() {
        val (reply, request) = facebookSignIn(Activity.RESULT_OK, "createTokenResult", token("u1"))
        // The permissions passed to signIn must reach the SDK's login request.
        assertTrue((request.javaClass.getDeclaredMethod("getPermissions").apply { isAccessible = true }.invoke(request) as Set<*>).contains("email"))
        assertEquals(mapOf("id" to "u1", "token" to "tok-u1", "app" to FacebookSdk.getApplicationId(), "expires" to 2_000_000_000L, "lastRefresh" to 1_500_000_000L), reply.value)
    }

    @Test
    fun facebookSignInLogsOutFirstThenCancelAnswersNullAndAnErrorAnswersFacebook() {
        // An existing "old" token is set first; its absence after the cancel shows that signIn
        // logged out before starting.
        AccessToken.setCurrentAccessToken(token("old"))
        val (cancel) = facebookSignIn(Activity.RESULT_CANCELED, "createCancelResult", "User canceled log in.")
        // A cancel still answers, with null and no error.
        assertEquals(true to null, cancel.answered to cancel.value)
        assertNull(AccessToken.getCurrentAccessToken())
        // An error result arrives with RESULT_OK yet still answers with the error code "facebook".
        val (failed) = facebookSignIn(Activity.RESULT_OK, "createErrorResult", "Login failed", null)
        assertEquals("facebook", failed.error)
    }

    @Test
    fun facebookSignOutLogsOut() {
        AccessToken.setCurrentAccessToken(token("u1"))
        assertTrue(activity.call("facebook", "signOut").answered)
        assertNull(AccessToken.getCurrentAccessToken())
    }

    @Test
    fun facebookShareMethodsShowTheShareDialog() {
        for (method in listOf("share", "userShare", "invite")) {
            // Each share method answers at once and starts a share activity whose params carry the
            // url as "link".
            assertTrue(activity.call("facebook", method, hashMapOf("url" to "https://example.com/$method")).answered)
            val started = shadowOf(activity).nextStartedActivityForResult.intent
            val args = started.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")!!
            assertEquals("https://example.com/$method", args.getBundle("params")!!.getString("link"))
            if (method == "share") {
                // Only for share, running FacebookActivity on that intent is checked to show a
                // WebDialog.
                Robolectric.buildActivity(FacebookActivity::class.java, started).setup()
                assertTrue(ShadowDialog.getLatestDialog() is WebDialog)
            }
        }
        // invite without a url answers but starts no activity.
        assertTrue(activity.call("facebook", "invite", hashMapOf<String, Any>()).answered)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    private fun googleSignIn(): Pair<Reply, Intent> {
        val reply = activity.call("google", "signIn")
        val started = shadowOf(activity).nextStartedActivityForResult
        // Every google sign-in must start SignInHubActivity with request code 53293.
        assertEquals(53293 to SignInHubActivity::class.java.name, started.requestCode to started.intent.component!!.className)
        return reply to started.intent
    }

    private fun account(photo: Uri?) = GoogleSignInAccount.zaa("g1", "id-token", "ana@example.com", "Ana", null, null, photo, 0L, "obf", emptySet())

    @Test
    fun googleSignInAnswersTheAccount() {
        val (reply, intent) = googleSignIn()
        // The signed-in account goes back under the "googleSignInAccount" extra.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account(Uri.parse("https://example.com/a.png"))))
        assertEquals(mapOf("name" to "Ana", "email" to "ana@example.com", "id" to "g1", "token" to "id-token", "photoUrl" to "https://example.com/a.png"), reply.value)
    }

    @Test
    fun googleSignInFailuresAndASecondSignIn() {
        // Status codes 12501 and 4 answer null with no error; 7, or no status extra at all,
        // answers the error code "google".
        for ((status, error) in listOf(12501 to null, 4 to null, 7 to "google", null to "google")) {
            val (reply, intent) = googleSignIn()
            shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, status?.let { Intent().putExtra("googleSignInStatus", Status(it)) })
            assertEquals(Triple(true, null, error), Triple(reply.answered, reply.value, reply.error))
        }
        val (first) = googleSignIn()
        // Starting a second sign-in while the first is still open answers the first with null.
        val (second, intent) = googleSignIn()
        assertEquals(true to null, first.answered to first.value)
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account(null)))
        // With no photo, the photoUrl key is left out of the answer.
        assertEquals(setOf("name", "email", "id", "token"), (second.value as Map<*, *>).keys)
    }
}
