/*
 * Exercises image_picker's editPhoto, pick, query and clean jobs, and the photo editor activity
 * they start, down to the crop view's frame, strokes and plates. Each test calls the channel on a
 * lazily built MainActivity, builds the PhotoEditorActivity from the intent it started, and waits
 * until the picture has loaded. Touches and pinches are sent straight to the crop view, while
 * private fields are read through reflection to check the frame, strokes and plates in image
 * pixels. Submitting finishes the editor, and back() passes its result to MainActivity so the
 * original Reply gets answered.
 */
package me.vellafen.ui.photoeditor

import android.app.Activity.RESULT_OK
import android.content.*
import android.graphics.*
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper.getMainLooper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.AUTHORITY
import android.provider.MediaStore.MediaColumns.*
import android.view.*
import android.view.MotionEvent.*
import androidx.appcompat.app.AlertDialog
import com.skydoves.colorpickerview.ColorPickerView
import java.io.File
import java.time.Duration
import me.vellafen.android.*
import me.vellafen.android.databinding.PhotoEditorMenuButtonBinding
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers.*

/** image_picker's photo jobs, the photo editor's modes, and the crop view's rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class PhotoEditorTest {
    // Lazy, so a test builds the activity on first use and Robolectric's application already
    // exists.
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    // Runs at least 8 passes, each advancing looper time by 50 ms; after those it goes on only
    // while done is false, up to 400 passes, then asserts done.
    private fun idle(done: () -> Boolean = { true }) {
        var n = 0
        // && binds tighter than ||, so this reads n++ < 8 || (!done() && n < 400).
        while (n++ < 8 || !done() && n < 400) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        assertTrue(done())
    }

    /** A JPEG in quadrants red, green / blue, white, with the given Exif orientation. */
    private fun picture(w: Int, h: Int, orientation: Int = 1) = File(main.cacheDir, "p$w.jpg").apply {
        // The quadrant colours in index order: top left, top right, bottom left, bottom right.
        val q = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.WHITE)
        // Column half is x*2/w and row half is y*2/h; with w=4 and h=2, pixel 5 has x=1 and y=1,
        // giving 0 + 1*2 = 2, so blue.
        val b = Bitmap.createBitmap(IntArray(w * h) { q[it % w * 2 / w + it / w * 2 / h * 2] }, w, h, Bitmap.Config.ARGB_8888)
        outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // The Exif orientation is written after the JPEG is saved, so the pixels themselves are
        // never turned.
        ExifInterface(path).run { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
    }

    // Each channel at 128 or above sets one bit: red 1, green 2, blue 4; pure green gives 0+2+0 =
    // 2, which is 'G'.
    private fun name(c: Int) = "KRGYBMCW"[Color.red(c) / 128 + Color.green(c) / 128 * 2 + Color.blue(c) / 128 * 4]

    private fun edit(path: String, plates: Boolean = false) =
        main.call("image_picker", "editPhoto", mapOf("imageFilePath" to path, "directoryName" to "d", "enabledNumberPlateEdit" to plates))

    /** The editor the plugin started, loaded, plates looked for; [early]: loaded into the whole screen before the window's passes resize it. */
    private fun editor(code: Int = 5, early: Boolean = false): PhotoEditorActivity {
        // The request code is 5 for editPhoto and 4 when pick or query start the editor.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(code, started.requestCode)
        // Built without visible(), so the early case can lay out the decor view before the
        // window's own passes.
        val c = Robolectric.buildActivity(PhotoEditorActivity::class.java, started.intent).create().start().postCreate(null).resume()
        if (early) c.get().window.decorView.run {
            val (w, h) = resources.displayMetrics.run { widthPixels to heightPixels }
            // Measures and lays out the decor view at full display size, so the picture first
            // loads into the whole screen.
            measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
            layout(0, 0, w, h)
            idle { c.get().binding.customCropImageView.drawable != null }
        }
        val ed = c.visible().get()
        // Loaded means a drawable in the crop view and the progress bar gone.
        idle { ed.binding.customCropImageView.drawable != null && ed.binding.progressBar.visibility == View.GONE }
        return ed
    }

    private fun back(ed: PhotoEditorActivity, reply: Reply): Any? {
        // Hands the editor's result code and intent to MainActivity, as a returning activity
        // would.
        shadowOf(main).receiveResult(ed.intent, shadowOf(ed).resultCode, shadowOf(ed).resultIntent)
        idle { reply.answered }
        return reply.value
    }

    private fun submit(ed: PhotoEditorActivity, reply: Reply): Map<*, *> {
        // menu_submit saves, sets the result and finishes; the wait ends once the editor is
        // finishing.
        ed.binding.toolBarLayout.toolbar.menu.performIdentifierAction(R.id.menu_submit, 0)
        idle { ed.isFinishing }
        return back(ed, reply) as Map<*, *>
    }

    private fun image(out: Map<*, *>) = BitmapFactory.decodeFile(out["image"] as String)
    // Each click is followed by idling, so the mode change has settled before the next step.
    private fun PhotoEditorMenuButtonBinding.click() = imageButton.performClick().also { idle() }

    // A copy, so later moves of the frame do not change a value the test has already read.
    private val CustomCropImageView.frame get() = RectF(getField<RectF>(this, "mFrameRect"))
    /** Pencil strokes: colour, width, bounds in image px. */
    private val CustomCropImageView.strokes get() = getField<List<Paint>>(this, "pencilPaintList").zip(getField<List<List<Path>>>(this, "pencilPathList"))
        .flatMap { (p, paths) -> paths.map { listOf(p.color, p.strokeWidth.toInt(), Rect().also { r -> RectF().also { f -> it.computeBounds(f, true) }.round(r) }) } }
    /** Plates: corners in image px, fill colour. */
    private val CustomCropImageView.plates get() = getField<List<Any>>(this, "numberPlateMaskArray").map {
        getField<Array<PointF>>(it, "numberPlatePoints").map { p -> Point(Math.round(p.x), Math.round(p.y)) } to getField<Paint>(it, "numberPlatePaint").color
    }

    /** One finger: down at the first point, up at the last. */
    private fun View.touch(vararg p: Float) = p.indices.step(2).forEach { i ->
        dispatchTouchEvent(MotionEvent.obtain(0, 0, if (i == 0) ACTION_DOWN else if (i == p.size - 2) ACTION_UP else ACTION_MOVE, p[i], p[i + 1], 0))
    }
    // Repeating the end point puts a MOVE there before the UP.
    private fun View.drag(x0: Float, y0: Float, x1: Float, y1: Float) = touch(x0, y0, x1, y1, x1, y1)

    /** Two fingers on (160, 200), from one half distance apart to another. */
    private fun View.pinch(from: Float, to: Float) {
        val props = Array(2) { PointerProperties().apply { id = it; toolType = TOOL_TYPE_FINGER } }
        // Pointer 0 sits at 160 - d and pointer 1 at 160 + d, so the fingers are 2d apart.
        fun send(action: Int, n: Int, d: Float) = dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props,
            Array(n) { PointerCoords().apply { x = 160 + (2 * it - 1) * d; y = 200f } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
        send(ACTION_DOWN, 1, from)
        send(ACTION_POINTER_2_DOWN, 2, from)
        // Five even steps; from 100 to 150 the half distances are 110, 120, 130, 140 and 150.
        for (i in 1..5) send(ACTION_MOVE, 2, from + (to - from) * i / 5)
        send(ACTION_POINTER_2_UP, 2, to)
        send(ACTION_UP, 1, to)
        idle()
    }

    @Test
    fun editPhotoAnswersTheUprightCropAndASampledCopy() {
        // A 1600 by 1200 picture tagged as turned 90 degrees.
        val reply = edit(picture(1600, 1200, ExifInterface.ORIENTATION_ROTATE_90).path)
        val out = submit(editor(), reply)
        // The output lands in filesDir/vellafen under the directoryName given to editPhoto.
        assertEquals(File(main.filesDir, "vellafen/d"), File(out["image"] as String).parentFile)
        val thumb = BitmapFactory.decodeFile(out["thumb"] as String)
        // Loaded sampled by 2 for the screen, and upright, its Exif unturned.
        assertEquals(listOf(600, 800, 600, 800), image(out).run { listOf(width, height, thumb.width, thumb.height) })
        assertEquals(1, ExifInterface(out["image"] as String).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
    }

    @Test
    fun backLeavesEachModeFirstThenAnswersNull() {
        val reply = edit(picture(400, 300).path, plates = true)
        val ed = editor()
        val v = ed.binding.customCropImageView
        // Each mode button sets one of the view's three mode flags.
        for (mode in ed.binding.run { listOf(crop, pencil, numberPlate) }) {
            mode.click()
            assertTrue(v.cropMode || v.pencilMode || v.numberPlateMode)
            ed.onBackPressed()
            idle()
            // Back only leaves the mode; the editor stays open.
            assertFalse(v.cropMode || v.pencilMode || v.numberPlateMode || ed.isFinishing)
        }
        ed.onBackPressed()
        // Back outside any mode finishes the editor, and the reply is null.
        assertNull(back(ed, reply))
    }

    @Test
    fun trimmingTakesTheShapesRatioDropsACancelAndCropsTheTurnedPicture() = edit(picture(180, 400).path).let { reply ->
        val ed = editor()
        with(ed.binding) {
            val v = customCropImageView
            // Before any editing the crop is the centred 180 by 380 rectangle, not the whole
            // picture.
            assertEquals(Rect(0, 10, 180, 390), v.cropRect)
            crop.click()
            v.frame.run { v.drag(left, top, centerX(), centerY()) }
            trimmingEditCancel.click()
            // After the cancel the crop is the whole 180 by 400 picture, neither the dragged frame
            // nor the starting rectangle.
            assertEquals(Rect(0, 0, 180, 400), v.cropRect)
            crop.click()
            rotateRight.click()
            v.frame.run { v.drag(left, top, left + width() / 4, top + height() / 4) }
            cropFinish.click()
            // The turned picture's lower right 3/4: the original's right and top 3/4.
            assertEquals(listOf(90f, Rect(45, 0, 180, 300)), listOf(v.mAngle, v.cropRect))
        }
        val out = image(submit(ed, reply))
        // The turned crop is 300 by 135; scaled to 180 wide it is 81 high, since 135 × 180 / 300 =
        // 81.
        assertEquals(listOf(180, 81), listOf(out.width, out.height))
    }

    @Test
    fun aPictureLaidOutBeforeTheSpacersPassKeepsAWholeOrFixedRatioCrop() {
        val reply = edit(picture(1200, 800).path)
        val ed = editor(early = true)
        ed.binding.run { crop.click(); cropFinish.click() }
        // The 1200 by 800 picture loads sampled by 2, so finishing the crop with no drag keeps all
        // 600 by 400.
        assertEquals(Rect(0, 0, 600, 400), ed.binding.customCropImageView.cropRect)
        assertEquals(listOf(600, 400), image(submit(ed, reply)).run { listOf(width, height) })

        val square = main.call("image_picker", "pick", mapOf("fixedAspectRatio" to "FixedAspectRatio.square"))
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, RESULT_OK, Intent().setData(Uri.fromFile(picture(600, 400))))
        // pick hands the picked URI to the editor through queued work, so the test waits until an
        // activity has been started.
        idle { shadowOf(main).peekNextStartedActivityForResult() != null }
        val sq = editor(4, early = true)
        with(sq.binding) {
            crop.click()
            customCropImageView.run { frame.run { drag(left, top, left + 20, top + 10) } }
            cropFinish.click()
        }
        // Even after a small drag, the square setting keeps the output within 1% of square.
        assertEquals(1f, image(submit(sq, square)).run { width / height.toFloat() }, .01f)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // drawn pixels
    fun pencilStrokesInTheChosenColourAndWidthStayOnApplyOnly() = edit(picture(400, 300).path).let { reply ->
        val ed = editor()
        with(ed.binding) {
            val v = customCropImageView
            // Draws one horizontal stroke across the whole frame at fraction fy of its height.
            val strokeAt = { fy: Float -> v.frame.run { v.drag(left, top + height() * fy, right, top + height() * fy) } }
            pencil.click()
            strokeAt(.25f)
            assertEquals(1, v.strokes.size)
            // Cancelling drops the stroke just drawn.
            pencilEditCancel.click()
            pencil.click()
            pencilColorButton.performClick()
            (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ViewGroup).getChildAt(1).performClick()
            // The width is applied on stop-tracking, so the test calls the listener itself after
            // setting the progress.
            pencilWidthSeekBar.run { progress = 45; shadowOf(this).onSeekBarChangeListener.onStopTrackingTouch(this) }
            strokeAt(.75f)
            // The first frame after the stroke shows it.
            val shown = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
            v.frame.run { assertEquals(Color.BLACK, shown.getPixel(centerX().toInt(), (top + height() * .75f).toInt())) }
            pencilFinish.click()
        }
        // Applying the pencil keeps the picture at full width.
        assertEquals(400, image(submit(ed, reply)).width)
        // Black, 50 px wide along y = 225; the cancelled stroke along y = 75 is gone.
        assertEquals(listOf(listOf(Color.BLACK, 50, Rect(0, 225, 400, 225))), ed.binding.customCropImageView.strokes)
    }

    @Test
    fun numberPlatesAreAddedSelectedDraggedColouredAndDeleted() {
        edit(picture(400, 300).path, plates = true)
        val ed = editor()
        with(ed.binding) {
            val v = customCropImageView
            // The new plate, (136, 118) to (264, 182) about the crop centre.
            val corners = listOf(Point(136, 118), Point(136, 182), Point(264, 182), Point(264, 118))
            numberPlate.click()
            numberPlateAdd.click()
            assertEquals(listOf(corners), v.plates.map { it.first })
            val f = v.frame
            // View pixels per image pixel: the frame's width divided by the picture's 400 px.
            val s = f.width() / 400
            // A tap at the centre selects the new plate, which enables delete and colour.
            v.touch(f.centerX(), f.centerY(), f.centerX(), f.centerY())
            assertTrue(numberPlateDelete.imageButton.isEnabled && coloPickerButton.imageButton.isEnabled)
            // Dragging from the first corner's screen position moves only that corner, from (136,
            // 118) to (86, 68).
            v.drag(f.left + 136 * s, f.top + 118 * s, f.left + 86 * s, f.top + 68 * s)
            assertEquals(listOf(Point(86, 68)) + corners.drop(1), v.plates.single().first)

            // Opens the colour sheet, optionally switches to the dropper, touches the picker,
            // closes the sheet, and checks that the plate took the picker's colour.
            fun pick(dropper: Boolean, x: Float, y: Float): Int {
                coloPickerButton.click()
                val sheet = ShadowDialog.getLatestDialog()
                if (dropper) sheet.findViewById<View>(R.id.btnDropper)!!.performClick().also { idle() }
                val picker = sheet.findViewById<ColorPickerView>(R.id.colorPickerView)!!
                picker.touch(x, y, x, y)
                sheet.findViewById<View>(R.id.btnClose)!!.performClick().also { idle() }
                assertEquals(picker.color, v.plates.single().second)
                return picker.color
            }
            pick(false, 100f, 100f)
            // The picture fills the 320 px square picker at 0.8, (240, 100) on its green quadrant.
            assertEquals('G', name(pick(true, 240f, 100f)))

            numberPlateDelete.click()
            // With no plate selected, delete is disabled again.
            assertFalse(numberPlateDelete.imageButton.isEnabled)
            assertTrue(v.plates.isEmpty())
        }
    }

    @Test
    fun saveToGalleryWritesANewMediaStoreImageAfterTheQuestion() {
        // The test provider is registered under MediaStore's authority, so the editor's gallery
        // writes land in it.
        val gallery = Robolectric.setupContentProvider(Gallery::class.java, AUTHORITY)
        edit(picture(400, 300).path)
        editor().binding.toolBarLayout.toolbar.menu.performIdentifierAction(R.id.menu_download, 0)
        // Nothing is written until the question dialog is answered.
        assertEquals(0, gallery.values.size())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("画像を保存しました", ShadowToast.getTextOfLatestToast())
        // The final IS_PENDING of 0 is the last value written, since insert and update both add to
        // the same ContentValues.
        assertEquals(listOf<Any>("Pictures", 0), listOf(gallery.values[RELATIVE_PATH], gallery.values[IS_PENDING]))
        // The gallery copy keeps the full 400 by 300 size.
        assertEquals(listOf(400, 300), BitmapFactory.decodeFile(gallery.file.path).run { listOf(width, height) })
    }

    @Test
    fun pickSendsAnImageThroughTheEditorAndNoUriAnswersNull() {
        val reply = main.call("image_picker", "pick", mapOf("fixedAspectRatio" to "FixedAspectRatio.ratio_16_9"))
        val picker = shadowOf(main).nextStartedActivityForResult
        // pick opens ACTION_GET_CONTENT with request code 7, limited to image types.
        assertEquals(listOf<Any?>(7, Intent.ACTION_GET_CONTENT), listOf(picker.requestCode, picker.intent.action))
        assertArrayEquals(arrayOf("image/*"), picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        shadowOf(main).receiveResult(picker.intent, RESULT_OK, Intent().setData(Uri.fromFile(picture(400, 300))))
        idle { shadowOf(main).peekNextStartedActivityForResult() != null }
        val out = image(submit(editor(4), reply))
        assertEquals(400, out.width)
        // At 16:9 the 400 px wide output is 225 px high.
        assertEquals(16 / 9f, out.width / out.height.toFloat(), .01f)

        val empty = main.call("image_picker", "pick", mapOf<String, Any>())
        // A result with no data URI answers null without starting the editor.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, RESULT_OK, Intent())
        assertTrue(empty.answered && empty.value == null)
    }

    @Test
    fun queryTreatsTheIdentifierAsAPickedUri() {
        val uri = Uri.fromFile(picture(400, 300))
        // The identifier string is parsed and sent to the editor as if it had been picked.
        val reply = main.call("image_picker", "query", mapOf("identifier" to uri.toString()))
        idle { shadowOf(main).peekNextStartedActivityForResult() != null }
        val ed = editor(4)
        assertEquals(uri, ed.intent.data)
        assertEquals(setOf("image", "thumb"), submit(ed, reply).keys)
    }

    @Test
    fun cleanDeletesTheNamedFolderOrEveryPictureFolder() {
        val root = File(main.filesDir, "vellafen")
        val (named, other) = listOf("d", "0").map { File(root, "$it/a.jpg").apply { parentFile!!.mkdirs(); createNewFile() } }
        assertTrue(main.call("image_picker", "clean", mapOf("directoryName" to "d")).answered)
        // Only the named folder is deleted; the other folder stays.
        assertEquals(listOf(false, true), listOf(named.exists(), other.exists()))
        assertTrue(main.call("image_picker", "clean", mapOf<String, Any>()).answered)
        // With no directoryName the whole vellafen folder goes.
        assertFalse(root.exists())
    }

    @Test
    fun atEveryTurnAPlateSitsAtTheCropCentreAndIsHitInsideItsShapeOnly() {
        edit(picture(400, 300).path, plates = true)
        with(editor().binding) {
            val v = customCropImageView
            for (turn in 1..3) {
                // Crops the lower right quarter of the turned picture: another quadrant each turn.
                crop.click()
                rotateRight.click()
                v.frame.run { v.drag(left, top, centerX(), centerY()) }
                cropFinish.click()
                numberPlate.click()
                numberPlateAdd.click()
                // Seen 128 by 64 image px, whatever the turn.
                val s = 32 * getField<Float>(v, "mScale")
                val f = v.frame
                // 1.6 × 32 = 51.2 px sideways lies inside the 64 px half-width and hits; 1.5 × 32
                // = 48 px down lies past the 32 px half-height and misses.
                for ((dx, dy, hit) in listOf(Triple(1.6f, 0f, true), Triple(0f, 1.5f, false))) {
                    val (x, y) = f.centerX() + dx * s to f.centerY() + dy * s
                    v.drag(x, y, x, y)
                    assertEquals("turn $turn", hit, numberPlateDelete.imageButton.isEnabled)
                }
                numberPlateEditFinish.click()
            }
        }
    }

    @Test
    fun zoomInAModeSpringsBackToTheModesScaleAndCentre() {
        edit(picture(400, 300).path, plates = true)
        with(editor().binding) {
            val v = customCropImageView
            val whole = Rect(0, 0, 400, 300)
            pencil.click()
            // Spreading the fingers from 100 to 150 half distance zooms in, so the visible crop
            // shrinks.
            v.pinch(100f, 150f)
            assertNotEquals(whole, v.cropRect)
            pencilFinish.click()
            // Finishing the pencil springs the view back to the whole picture.
            assertEquals(whole, v.cropRect)

            numberPlate.click()
            v.pinch(100f, 150f)
            // While zoomed in plate mode, adding a plate is disabled.
            assertFalse(numberPlateAdd.imageButton.isEnabled)
            val zoomed = v.cropRect
            // A one-finger drag pans the zoomed view.
            v.drag(160f, 200f, 100f, 150f)
            assertNotEquals(zoomed, v.cropRect)
            // Pinching in to 90 half distance springs back to the mode's scale and centre, which
            // enables add again.
            v.pinch(150f, 90f)
            assertTrue(numberPlateAdd.imageButton.isEnabled)
            assertEquals(whole, v.cropRect)
        }
    }
}

/** MediaStore's provider for one image: its values, its file in the cache dir. */
class Gallery : ContentProvider() {
    /**
     * Insert and update both add to these values, so a later update overwrites keys set at insert.
     */
    val values = ContentValues()
    val file by lazy { File(context!!.cacheDir, "media") }
    /**
     * Every insert is given id 1 under the requested URI.
     */
    override fun insert(uri: Uri, v: ContentValues?) = ContentUris.withAppendedId(uri, 1).also { values.putAll(v) }
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 1.also { values.putAll(v) }
    /**
     * Every open, whatever the URI, reaches the same cache file.
     */
    override fun openFile(uri: Uri, mode: String) = ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    override fun onCreate() = true
    override fun getType(uri: Uri) = null
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
}
