/*
 * Tests number plate detection in the photo editor, started from MainActivity through the
 * image_picker channel's editPhoto call with enabledNumberPlateEdit set. Every test goes through
 * edit. It starts MainActivity, takes the intent that activity started for a result, builds
 * PhotoEditorActivity from that intent, and then polls the main looper until detection has ended.
 * The tests then read the masks by reflection from private fields of CustomCropImageView, so
 * renaming those fields breaks them. Test files are written into the application's cache
 * directory. One test first writes a cascade-002.xml there, then expects detection to fail.
 */
package me.vellafen.imagepicker

import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.os.Looper
import android.view.View
import me.vellafen.android.MainActivity
import me.vellafen.android.R
import me.vellafen.android.call
import me.vellafen.ui.photoeditor.CustomCropImageView
import me.vellafen.ui.photoeditor.PhotoEditorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.abs

/** Number plate detection when the photo editor opens with enabledNumberPlateEdit. */
@RunWith(RobolectricTestRunner::class)
class NumberPlateDetectionTest {
    /**
     * Holds a snapshot of one mask: its four corner points, its paint colour and its showMask
     * flag.
     */
    private class Mask(val points: List<PointF>, val color: Int, val shown: Boolean)

    /**
     * Opens the editor as the image_picker channel's editPhoto does and waits until detection has
     * ended (a toast or a recorded failure) with the progress bar hidden and the button enabled again.
     */
    private fun edit(image: File): PhotoEditorActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.call("image_picker", "editPhoto", mapOf("imageFilePath" to image.path, "enabledNumberPlateEdit" to true))
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        val editor = Robolectric.buildActivity(PhotoEditorActivity::class.java, intent).setup().get()
        /**
         * Each round runs the main looper's queued tasks and then sleeps 20 ms. The loop gives up
         * after 1000 rounds, which is about 20 s of sleeping in total.
         */
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            // Detection counts as over on either a toast or any log under the FirebaseCrashlytics
            // tag. The function also waits for the progress bar to be gone and the button to be
            // enabled, so the assertions see the settled UI.
            val ended = ShadowToast.shownToastCount() > 0 || ShadowLog.getLogsForTag("FirebaseCrashlytics").isNotEmpty()
            if (ended && editor.binding.progressBar.visibility == View.GONE && editor.binding.numberPlate.imageButton.isEnabled) return editor
            Thread.sleep(20)
        }
        throw AssertionError("detection did not end")
    }

    /**
     * Reads the view's numberPlateMaskArray list. For each element it reads numberPlatePoints,
     * numberPlatePaint and showMask. A null element fails at it!!.
     */
    private fun masks(view: CustomCropImageView) = (field(view, "numberPlateMaskArray") as List<*>).map {
        @Suppress("UNCHECKED_CAST")
        Mask((field(it!!, "numberPlatePoints") as Array<PointF>).toList(), (field(it, "numberPlatePaint") as Paint).color, field(it, "showMask") as Boolean)
    }

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones.
     */
    private fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    private fun file(name: String) = File(RuntimeEnvironment.getApplication().cacheDir, name)

    /**
     * Copies the test resource into the cache directory, because editPhoto takes a file path. A
     * missing resource fails at !!.
     */
    private fun plates() = file("plates.jpg").also { it.writeBytes(javaClass.getResourceAsStream("/imagepicker/plates.jpg")!!.readBytes()) }

    @Test
    fun platesAreFoundMaskedInTheirColourAndTheButtonHighlighted() {
        // The plates image must end with the detected toast, a lime green button label and full
        // alpha on the button.
        val editor = edit(plates())
        assertEquals(editor.getString(R.string.toast_message_number_plate_detected), ShadowToast.getTextOfLatestToast())
        editor.binding.numberPlate.run {
            assertEquals(editor.getColor(R.color.light_lime_green), text.currentTextColor)
            assertEquals(1f, root.alpha)
            imageButton.performClick()
        }
        // The yellow plates are 130x28 with their centres at (80, 84) and (230, 184).
        val masks = masks(editor.binding.customCropImageView).sortedBy { it.points[0].x }
        assertEquals(2, masks.size)
        for ((mask, centre) in masks.zip(listOf(PointF(80f, 84f), PointF(230f, 184f)))) {
            // The points are destructured in the order top-left, bottom-left, bottom-right,
            // top-right.
            val (tl, bl, br, tr) = mask.points
            // These equalities hold only for an axis-aligned rectangle.
            assertTrue(mask.shown && tl.x == bl.x && tl.y == tr.y && br.x == tr.x && br.y == bl.y)
            // Each centre must be within 12 px of the plate centre on both axes. The width must
            // fall in 110..200 around the plate's 130 px.
            assertTrue("${mask.points}", abs((tl.x + br.x) / 2 - centre.x) < 12 && abs((tl.y + br.y) / 2 - centre.y) < 12 && br.x - tl.x in 110f..200f)
            val c = mask.color
            // Red above 235, green within 180..220 and blue below 40 is a yellow, matching the
            // plates' colour.
            assertTrue(Integer.toHexString(c), Color.red(c) > 235 && Color.green(c) in 180..220 && Color.blue(c) < 40)
        }
    }

    @Test
    fun aPictureWithoutPlatesSaysSo() {
        // A uniformly grey 320x240 JPEG that contains nothing to detect.
        val image = file("plain.jpg").apply {
            ImageIO.write(BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB).apply {
                createGraphics().run { color = java.awt.Color.GRAY; fillRect(0, 0, 320, 240) }
            }, "jpg", this)
        }
        val editor = edit(image)
        assertEquals(editor.getString(R.string.toast_message_number_plate_not_detected), ShadowToast.getTextOfLatestToast())
        assertEquals(1f, editor.binding.numberPlate.root.alpha)
        assertTrue(masks(editor.binding.customCropImageView).isEmpty())
    }

    @Test
    fun aBrokenModelEndsDetectionWithoutAToast() {
        // Writes a truncated XML document under cascade-002.xml in the cache directory before the
        // editor opens. Detection must then end with exactly one Crashlytics log carrying an
        // IllegalArgumentException, no toast and no masks.
        file("cascade-002.xml").writeText("<opencv_storage>")
        val editor = edit(plates())
        assertEquals(0, ShadowToast.shownToastCount())
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").single().throwable is IllegalArgumentException)
        assertEquals(1f, editor.binding.numberPlate.root.alpha)
        assertTrue(masks(editor.binding.customCropImageView).isEmpty())
    }
}
