/*
 * Runs MainActivity's video editing end to end under Robolectric, with a real mp4 copied from the
 * test resources and the media shadows standing in for the device. A test calls the image_picker
 * channel and catches the VideoTrimmerActivity that MainActivity starts for result. It then builds
 * that activity itself from the captured intent, drives its views and hands its result back to
 * MainActivity, which answers the pending Reply. The duration and frame fields set what the
 * shadows report, so each test sets them before calling edit(). waitFor steps the main looper and
 * re-registers every mp4 under files/, so files written during the run are known before the next
 * task reads them.
 */
package me.vellafen.videotrimmer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import java.io.File
import java.time.Duration
import life.knowledge4.videotrimmer.view.RangeSeekBarView
import me.vellafen.android.MainActivity
import me.vellafen.android.R
import me.vellafen.android.Reply
import me.vellafen.android.call
import me.vellafen.ui.videotrimmer.VideoTrimmerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** editVideo and pick with a video, through MainActivity's image_picker channel and the trimmer it opens. */
@RunWith(RobolectricTestRunner::class)
class VideoTrimmerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets its own MainActivity, built
     * before device() copies the source file.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val src = File(app.cacheDir, "in.mp4") // 10 s, 32x24, 10 frames a second, each a key frame
    private lateinit var started: Intent
    /**
     * Duration in ms that the shadows report for every source; it can differ from the real 10 s
     * file, as the 50000 and 5000000 cases do.
     */
    private var duration = 10000
    /**
     * Null makes know register no frames, which is how the failure test makes saving fail.
     */
    private var frame: Bitmap? = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888)

    @Before
    fun device() {
        javaClass.getResourceAsStream("/videotrimmer/in.mp4")!!.use { src.outputStream().use(it::copyTo) }
        // The shadow asks this provider each time a MediaPlayer gets a source, so the retriever
        // learns the same source's metadata there too; the 0 is the preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { know(it); ShadowMediaPlayer.MediaInfo(duration, 0) }
    }

    /** The device's part: the duration and frames of a video. */
    private fun know(ds: DataSource) {
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_DURATION, "$duration")
        // Registers the one bitmap at times -1, 0 and 1; -1 is the time the no-argument
        // getFrameAtTime asks for.
        frame?.let { for (t in -1L..1L) ShadowMediaMetadataRetriever.addFrame(ds, t, it) }
    }

    /** Runs the main thread's tasks one by one; before each, the device knows every mp4 in files/ (trimmed ones too). */
    private fun waitFor(done: () -> Boolean) {
        // A 30 s cap, so a condition that never comes true fails the test instead of hanging it.
        val end = System.currentTimeMillis() + 30000
        val looper = shadowOf(Looper.getMainLooper())
        while (!done()) {
            assertTrue(System.currentTimeMillis() < end)
            // When idle it sleeps 5 ms so work off the main thread can post tasks or meet the
            // condition; before each task it registers every mp4, so a file written by an earlier
            // step is known to the shadows before the task that reads it.
            if (looper.isIdle) Thread.sleep(5) else {
                app.filesDir.walk().filter { it.extension == "mp4" }.forEach { know(DataSource.toDataSource(app, Uri.fromFile(it))) }
                looper.runOneTask()
            }
        }
    }

    private fun trimmer(code: Int): VideoTrimmerActivity {
        // The request code tells which path opened the trimmer: 12 for editVideo, 8 after a pick.
        waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        val next = shadowOf(main).nextStartedActivityForResult
        assertEquals(code, next.requestCode)
        started = next.intent
        // The shadow only records the start, so the trimmer is built here from the captured
        // intent; it counts as ready once its time label has text.
        val a = Robolectric.buildActivity(VideoTrimmerActivity::class.java, started).setup().get()
        waitFor { a.findViewById<TextView?>(R.id.textTimeSelection)?.text?.isNotEmpty() == true }
        return a
    }

    /**
     * Directory d ends up as vellafen/d under filesDir in the saved paths.
     */
    private fun edit(): Pair<Reply, VideoTrimmerActivity> =
        main.call("image_picker", "editVideo", mapOf("videoFilePath" to src.path, "directoryName" to "d")) to trimmer(12)

    private inline fun <reified T : View> Activity.v(id: Int): T = findViewById<T>(id)!!

    private fun Activity.text() = v<TextView>(R.id.textTimeSelection).text.toString()

    private fun save(a: VideoTrimmerActivity, reply: Reply): Map<*, *>? {
        // Submitting saves in the background; the trimmer finishes when done, and receiveResult
        // then delivers its result to MainActivity, which answers the Reply.
        a.v<Toolbar>(R.id.toolBarLayout).menu.performIdentifierAction(R.id.menu_submit, 0)
        waitFor { a.isFinishing }
        shadowOf(main).receiveResult(started, shadowOf(a).resultCode, shadowOf(a).resultIntent)
        assertTrue(reply.answered)
        // Null means cancelled; otherwise the map holds the video and image paths.
        return reply.value as Map<*, *>?
    }

    /** Drags a thumb of the range bar from one percent to another, as a finger would. */
    private fun drag(a: Activity, from: Float, to: Float) {
        val bar = a.v<RangeSeekBarView>(R.id.timeLineBar)
        val w = bar.thumbs[0].widthBitmap
        // Maps a percent to pixels with one thumb width of margin on each side: with a 20 px thumb
        // on a 440 px bar, 25.5 % gives 20 + 25.5 * 400 / 100 = 122.
        val x = { p: Float -> w + p * (bar.width - 2f * w) / 100 }
        for ((action, p) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to))
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x(p), 10f, 0))
    }

    /** Where the mp4 at path starts and ends in the source, in ms (frames are 100 ms and all differ). */
    private fun cut(path: Any?): List<Long> {
        // The trimmed file's first sample is looked up by content among the source's samples; a
        // match at index 25 with 51 samples gives [2500, 7600].
        val out = MovieCreator.build(path as String).tracks[0].samples
        val start = MovieCreator.build(src.path).tracks[0].samples.map { it.asByteBuffer() }.indexOf(out[0].asByteBuffer()) * 100L
        return listOf(start, start + 100L * out.size)
    }

    @Test
    fun editVideoPlaysAndSavesTheWholeVideoWithAThumbnail() {
        val (reply, a) = edit()
        assertEquals("00:00 - 00:10", a.text())
        val video = a.v<VideoView>(R.id.videoView)
        video.performClick()
        assertTrue(video.isPlaying)
        video.performClick()
        val result = save(a, reply)!!
        val copy = File(result["video"] as String)
        assertEquals(File(app.filesDir, "vellafen/d"), copy.parentFile)
        // Keeping the whole range saves a byte-for-byte copy of the source.
        assertTrue(copy.readBytes().contentEquals(src.readBytes()))
        assertEquals(File(app.filesDir, "vellafen/d"), File(result["image"] as String).parentFile)
        // The thumbnail comes from the registered 32x24 frame.
        assertEquals(32, BitmapFactory.decodeFile(result["image"] as String).width)
    }

    @Test
    fun editVideoWithAShorterRangeAnswersANewMp4OfIt() {
        val (reply, a) = edit()
        drag(a, 0f, 25.5f)
        drag(a, 100f, 75.5f)
        // Thumbs at 25.5 % and 75.5 % of 10000 ms are 2550 and 7550 ms, shown as whole seconds.
        assertEquals("00:02 - 00:07", a.text())
        // Played from 2.5 s for 6 s, it went round at the range end, the indicator following it.
        val player = a.v<VideoView>(R.id.videoView)
        player.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(player.currentPosition < 7600)
        // For a 10000 ms video the per-mille progress equals the position / 10; the 2 allows for
        // the label and the player being a step apart.
        assertEquals(player.currentPosition / 10f, a.v<SeekBar>(R.id.handlerTop).progress.toFloat(), 2f)
        val video = save(a, reply)!!["video"]
        // 2550 ms starts at the frame at 2500, and 7550 ms ends after its frame, at 7600.
        assertEquals(listOf(2500L, 7600L), cut(video))
        assertEquals(File(app.filesDir, "vellafen/d"), File(video as String).parentFile)
    }

    @Test
    fun editVideoCancelledAnswersNull() {
        val (reply, a) = edit()
        val toolbar = a.v<Toolbar>(R.id.toolBarLayout)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(a.isFinishing)
        shadowOf(main).receiveResult(started, shadowOf(a).resultCode, shadowOf(a).resultIntent)
        assertTrue(reply.answered)
        assertNull(reply.value)
    }

    @Test
    fun pickedVideoGoesThroughTheTrimmer() {
        val reply = main.call("image_picker", "pick", mapOf("video" to true, "directoryName" to "d"))
        val picker = shadowOf(main).nextStartedActivityForResult
        // 7 is the picker's code; returning a video from it leads MainActivity to open the trimmer
        // with code 8.
        assertEquals(7, picker.requestCode)
        // The pick result is delivered by hand, carrying the source file's Uri.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(src)))
        val result = save(trimmer(8), reply)!!
        assertTrue(File(result["video"] as String).readBytes().contentEquals(src.readBytes()))
        assertTrue(File(result["image"] as String).length() > 0)
    }

    @Test
    fun aVideoWithoutFramesShowsTheFailure() {
        frame = null
        val (reply, a) = edit()
        // With no frame to save, the activity stays open and the Reply stays unanswered, so
        // waiting for it to finish would only time out.
        a.v<Toolbar>(R.id.toolBarLayout).menu.performIdentifierAction(R.id.menu_submit, 0)
        assertEquals(app.getString(R.string.video_trimmer_failed), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        assertFalse(reply.answered)
    }

    @Test
    fun aLongVideoGetsA30sWindowInTheMiddleAndTheIndicatorStaysInIt() {
        duration = 50000
        val a = edit().second
        // A 50 s video gets a centred 30 s window: (50 - 30) / 2 = 10 s to 40 s, and the indicator
        // starts at 10000 / 50000 = 200 per mille.
        assertEquals("00:10 - 00:40", a.text())
        val seek = a.v<SeekBar>(R.id.handlerTop)
        assertEquals(200, seek.progress)
        fun SeekBar.tap(p: Float) {
            val x = paddingLeft + p * (width - paddingLeft - paddingRight)
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10f, 0))
        }
        // Taps outside the window snap to its edges: 5 % goes to the 10 s start (200), 95 % to the
        // 40 s end (800), and 50 % stays at 500.
        for ((p, snapped) in listOf(0.05f to 200, 0.5f to 500, 0.95f to 800)) {
            seek.tap(p)
            assertEquals(snapped, seek.progress)
        }
        // Dragging the start thumb from 20 % to 0 pulls the end along, keeping 30 s.
        drag(a, 20f, 0f)
        assertEquals("00:00 - 00:30", a.text())

        // Over 71 minutes, the duration times the indicator's per-mille passes an Int.
        duration = 5_000_000
        val long = edit().second
        drag(long, 50f, 95f) // the window, 1 % at most, moves up to 94 %, the indicator to its start
        long.v<SeekBar>(R.id.handlerTop).run {
            // Each per mille is 5000 ms here, so 940 per mille is 4,700,000 ms; the product is
            // taken as a Long.
            tap(progress / 1000f)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(progress * 5000L, long.v<VideoView>(R.id.videoView).currentPosition)
        }
    }

    @Test
    fun aRangeUnder1sIsStretchedWhereTheVideoHasRoom() {
        // (device's duration, thumb 0, thumb 1) -> the new mp4's start and end; cuts begin at a frame and end after one
        for ((case, expected) in listOf(Triple(10000, 40.5f, 44.5f) to listOf(4000L, 5100L),
                Triple(10000, 95.5f, 100f) to listOf(9000L, 10000L), Triple(1000, 30.5f, 70.5f) to listOf(300L, 800L))) {
            // Thumbs at 40.5 % and 44.5 % of 10000 ms (4050 to 4450 ms) cut 4000 to 5100; 95.5 %
            // to 100 % cuts 9000 to 10000; 30.5 % to 70.5 % of 1000 ms (305 to 705) cuts 300 to
            // 800.
            duration = case.first
            val (reply, a) = edit()
            drag(a, 100f, case.third)
            drag(a, 0f, case.second)
            assertEquals(expected, cut(save(a, reply)!!["video"]))
        }
    }
}
