/*
 * Lets the user pick a time range of a video and returns either a copy of the whole clip or a
 * trimmed copy, plus a JPEG thumbnail path, as the activity result. onCreate copies the incoming
 * video to an app file off the main thread, then wires the toolbar, player, range bar and
 * indicator seek bar, and loads the copy. While the player is playing, a Handler loop pushes the
 * current position to the progress listeners every 10 ms, and reaching mEndPosition rewinds
 * playback. All views share mDuration, mStartPosition and mEndPosition in milliseconds, and saving
 * trims on a background executor that reports back through this activity's OnTrimVideoListener
 * methods.
 */
package me.vellafen.ui.videotrimmer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import com.devbrackets.android.exomedia.core.state.PlaybackState
import com.devbrackets.android.exomedia.listener.OnCompletionListener
import com.devbrackets.android.exomedia.listener.OnErrorListener
import java.io.File
import java.lang.ref.WeakReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import life.knowledge4.videotrimmer.interfaces.OnProgressVideoListener
import life.knowledge4.videotrimmer.interfaces.OnRangeSeekBarListener
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener
import life.knowledge4.videotrimmer.utils.BackgroundExecutor
import life.knowledge4.videotrimmer.utils.TrimVideoUtils
import life.knowledge4.videotrimmer.utils.UiThreadExecutor
import life.knowledge4.videotrimmer.view.RangeSeekBarView
import me.vellafen.android.R
import me.vellafen.android.databinding.ActivityVideoTrimmerBinding
import me.vellafen.util.Constants
import me.vellafen.util.MediaMetadataRetrieverException
import me.vellafen.util.ThumbnailUtils
import me.vellafen.util.copyOutputFileUri
import me.vellafen.util.createAppFilesDirTempFile
import me.vellafen.util.saveJpegFile
import me.vellafen.util.toast
import timber.log.Timber

class VideoTrimmerActivity : AppCompatActivity(), OnTrimVideoListener, CoroutineScope {

    private lateinit var binding: ActivityVideoTrimmerBinding

    /**
     * Stops playback before cancelAction cancels pending executor work and finishes the activity.
     */
    private fun onCancelClicked() {
        binding.videoView.stop()
        cancelAction()
    }

    /**
     * to prevent memory leak use this callback
     */
    private class MessageHandler(view: VideoTrimmerActivity) : Handler() {

        private val mView: WeakReference<VideoTrimmerActivity> = WeakReference(view)

        override fun handleMessage(msg: Message) {
            // Drops the message once the activity has been collected.
            val view = mView.get() ?: return
            if (view.binding.videoView == null) {
                return
            }
            // Feeds every progress listener, so updateVideoProgress may call onVideoCompleted
            // here, which removes pending SHOW_PROGRESS messages.
            view.notifyProgressUpdate(true)
            // Posted as SHOW_PROGRESS, so removing that message stops the loop. A restart at the
            // range end has already posted the next one.
            if (view.binding.videoView.isPlaying && !hasMessages(SHOW_PROGRESS)) {
                sendEmptyMessageDelayed(SHOW_PROGRESS, 10)
            }
        }
    }

    /**
     * Cancelled in onDestroy, so the copy coroutine started in onCreate stops if the activity goes
     * away mid-copy; coroutines resume on the main thread.
     */
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * Lazy because binding exists only after onCreate. Order matters: notifyProgressUpdate(false)
     * updates only index 1, the timeVideoView, and leaves out the indicator and end-of-range check
     * at index 0.
     */
    private val onProgressVideoListeners: List<OnProgressVideoListener> by lazy {
        listOf(OnProgressVideoListener { current, total, _ ->
            updateVideoProgress(
                current
            )
        }, binding.timeVideoView)
    }

    /**
     * The !! throws if the intent has no extras; newIntent always puts this extra.
     */
    internal val videoFileDirectoryName: String? by lazy {
        intent.extras!!.getString(EXTRA_VIDEO_FILE_DIRECTORY_NAME)
    }

    private val mMessageHandler = MessageHandler(this)

    /**
     * mDuration stays 0 until the player is prepared, and the progress helpers do nothing while it
     * is 0.
     */
    private var mDuration: Int = 0
    /**
     * Selected length in ms, checked against MIN_TIME_FRAME when saving.
     */
    private var mTimeVideo: Int = 0
    private var mStartPosition: Int = 0
    private var mEndPosition: Int = 0
    /**
     * Longest initial selection in ms, set in onCreate before the video loads.
     */
    private var mMaxDuration: Int = 0
    /**
     * Set when playback completes, so the next PAUSED state seeks back to the range start.
     */
    private var mResetSeekBar = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The binding is inflated before super.onCreate, and the orientation is fixed to portrait.
        binding = ActivityVideoTrimmerBinding.inflate(layoutInflater)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        launch {
            // The copy runs on the IO dispatcher; uri is null when the intent carries no data.
            val uri = withContext(Dispatchers.IO) {
                intent.data?.let { uri ->
                    uri.copyOutputFileUri(
                            this@VideoTrimmerActivity.createAppFilesDirTempFile(videoFileDirectoryName, Constants.FILE_MP4_SUFFIX),
                            this@VideoTrimmerActivity
                    )
                }
            }
            // The layout is shown only after the copy has finished.
            setContentView(binding.root)
            val toolbar = binding.toolBarLayout.toolbar
            toolbar.inflateMenu(R.menu.video_trimmer)
            toolbar.title = "動画の編集"
            toolbar.setNavigationOnClickListener {
                onCancelClicked()
            }
            toolbar.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.menu_submit -> {
                        if (uri != null) {
                            onSaveClicked(uri)
                        }
                    }
                }
                // Returning false leaves the item click unconsumed.
                false
            }
            setUpListeners()
            setUpMargins()
            // Must be set before setVideoURI, because setSeekBarPosition reads it when the player
            // becomes prepared.
            mMaxDuration = 30000
            if (uri != null) {
                setVideoURI(uri)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
        if (binding.videoView != null) {
            binding.videoView.release()
        }
    }

    private fun setUpListeners() {
        binding.videoView.setOnErrorListener(object : OnErrorListener {
            override fun onError(e: Exception?): Boolean {
                binding.progressBar.visibility = View.GONE
                toast("動画を読み込むことが出来ませんでした")
                return false
            }
        })
        binding.videoView.setPlaybackStateListener { state -> onClickVideoPlayPause(state) }
        binding.videoView.setOnPreparedListener { onVideoPrepared() }
        binding.videoView.setOnCompletionListener(object : OnCompletionListener {
            override fun onCompletion() {
                onVideoCompleted()
            }
        })
        binding.timeLineBar.addOnRangeSeekBarListener(object : OnRangeSeekBarListener {
            override fun onCreate(rangeSeekBarView: RangeSeekBarView, index: Int, value: Float) {
            }

            override fun onSeek(rangeSeekBarView: RangeSeekBarView, index: Int, value: Float) {
                onSeekThumbs(index, value)
            }

            override fun onSeekStart(
                rangeSeekBarView: RangeSeekBarView,
                index: Int,
                value: Float
            ) {
            }

            override fun onSeekStop(rangeSeekBarView: RangeSeekBarView, index: Int, value: Float) {
                onStopSeekThumbs()
            }
        })
        // The time view also follows range thumb moves.
        binding.timeLineBar.addOnRangeSeekBarListener(binding.timeVideoView)
        binding.handlerTop.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                onPlayerIndicatorSeekChanged(progress, fromUser)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                onPlayerIndicatorSeekStart()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                onPlayerIndicatorSeekStop(seekBar)
            }

        })
    }

    private fun setUpMargins() {
        // The indicator is inset by the range thumb width minus half its own thumb width, so its
        // centre lines up with the range thumbs. Example: thumb bitmap 40 and seek thumb 20 give
        // side margins of 30.
        val marge = binding.timeLineBar.thumbs[0].widthBitmap
        val widthSeek = binding.handlerTop.thumb.minimumWidth / 2
        var lp: RelativeLayout.LayoutParams
        lp = binding.handlerTop.layoutParams as RelativeLayout.LayoutParams
        lp.setMargins(marge - widthSeek, 0, marge - widthSeek, 0)
        binding.handlerTop.layoutParams = lp

        lp = binding.timeLineView.layoutParams as RelativeLayout.LayoutParams
        lp.setMargins(marge, 0, marge, 0)
        binding.timeLineView.layoutParams = lp

        lp = binding.timeVideoView.layoutParams as RelativeLayout.LayoutParams
        lp.setMargins(marge, 0, marge, 0)
        binding.timeVideoView.layoutParams = lp
    }

    private fun onSaveClicked(uri: Uri) {
        // When the whole video is selected, no trimming happens and the copied file is returned
        // directly.
        if (mStartPosition <= 0 && mEndPosition >= mDuration) {
            getResult(uri)
        } else {
            binding.videoView.pause()
            val metadataRetriever = MediaMetadataRetriever()
            metadataRetriever.setDataSource(this, uri)
            val metaDuration =
                metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            metadataRetriever.release()
            // A missing duration tag counts as 0.
            val videoFileDuration = metaDuration?.toLong() ?: 0
            val srcPath = uri.path
            // Treats the uri path as a local file; the !! throws if the uri has no path.
            val src = File(srcPath!!)

            // stretch a too short selection to the minimum length
            if (mTimeVideo < MIN_TIME_FRAME) {

                // Example: a 400 ms selection lacks 600 ms. If more than 600 ms follow the end,
                // the end moves 600 ms later; otherwise, if the start is past 600 ms, the start
                // moves 600 ms earlier; otherwise the selection stays short.
                if (videoFileDuration - mEndPosition > MIN_TIME_FRAME - mTimeVideo) {
                    mEndPosition += (MIN_TIME_FRAME - mTimeVideo)
                } else if (mStartPosition > MIN_TIME_FRAME - mTimeVideo) {
                    mStartPosition -= MIN_TIME_FRAME - mTimeVideo
                }
            }

            // Shows the progress bar; trimming runs on the background executor, and any failure is
            // logged and shown as a toast on the UI thread.
            onTrimStarted()
            BackgroundExecutor.execute(
                    object : BackgroundExecutor.Task("", 0L, "") {
                        override fun execute() {
                            try {
                                val dst = this@VideoTrimmerActivity.createAppFilesDirTempFile(
                                        videoFileDirectoryName,
                                        Constants.FILE_MP4_SUFFIX
                                )
                                // Passes this activity as the OnTrimVideoListener for the trimmed
                                // output.
                                TrimVideoUtils.genVideoUsingMp4Parser(
                                        src,
                                        dst,
                                        mStartPosition,
                                        mEndPosition,
                                        this@VideoTrimmerActivity
                                )
                            } catch (e: Throwable) {
                                Timber.w(e)
                                runOnUiThread {
                                    toast("編集できませんでした")
                                }
                            }
                        }
                    }
            )
        }
    }

    private fun onClickVideoPlayPause(state: PlaybackState) {
        when (state) {
            PlaybackState.PAUSED -> {
                if (mResetSeekBar) {
                    mResetSeekBar = false
                    // Rewinds to the range start after a completion.
                    binding.videoView.seekTo(mStartPosition)
                }
                mMessageHandler.removeMessages(SHOW_PROGRESS)
            }
            // The progress loop runs while the video plays, moving the indicator and ending the
            // range.
            PlaybackState.PLAYING -> mMessageHandler.sendEmptyMessage(SHOW_PROGRESS)
        }
    }

    private fun onPlayerIndicatorSeekChanged(progress: Int, fromUser: Boolean) {

        // The indicator works in per-mille of the duration. The duration is widened to Long first,
        // so large durations don't overflow. Example: progress 250 of a 60000 ms video gives 15000.
        val duration = (mDuration.toLong() * progress / 1000L).toInt()

        if (fromUser) {
            // A user drag outside the range snaps the indicator to the nearer bound, e.g. 15000
            // with start 20000 jumps back to 20000.
            if (duration < mStartPosition) {
                setProgressBarPosition(mStartPosition.toLong())
            } else if (duration > mEndPosition) {
                setProgressBarPosition(mEndPosition.toLong())
            }
        }
    }

    /**
     * Stops the loop and pauses while the user drags, updating only the time view.
     */
    private fun onPlayerIndicatorSeekStart() {
        mMessageHandler.removeMessages(SHOW_PROGRESS)
        binding.videoView.pause()
        notifyProgressUpdate(false)
    }

    private fun onPlayerIndicatorSeekStop(seekBar: SeekBar) {
        mMessageHandler.removeMessages(SHOW_PROGRESS)
        binding.videoView.pause()

        // Converts the released per-mille position back to ms and seeks there.
        val duration = (mDuration.toLong() * seekBar.progress / 1000L).toInt()
        binding.videoView.seekTo(duration)
        notifyProgressUpdate(false)
    }

    private fun onVideoPrepared() {
        // The duration is known only once prepared, so the range and labels are set up here.
        mDuration = binding.videoView.duration.toInt()
        setSeekBarPosition()
        setTimeFrames()
    }

    private fun setSeekBarPosition() {
        if (mDuration >= mMaxDuration) {
            // The default range is centred on the middle of the video. Example: a 90000 ms video
            // with a 30000 cap gives 30000 to 60000 ms and thumb values 33 and 66 in integer
            // percent.
            mStartPosition = mDuration / 2 - mMaxDuration / 2
            mEndPosition = mDuration / 2 + mMaxDuration / 2

            binding.timeLineBar.setThumbValue(0, mStartPosition * 100 / mDuration)
            binding.timeLineBar.setThumbValue(1, mEndPosition * 100 / mDuration)

        } else {
            // A video shorter than the cap is selected whole, and the thumbs are left where they
            // are.
            mStartPosition = 0
            mEndPosition = mDuration
        }

        setProgressBarPosition(mStartPosition.toLong())
        binding.videoView.seekTo(mStartPosition)

        mTimeVideo = mDuration
        binding.timeLineBar.initMaxWidth()
    }

    private fun setTimeFrames() {
        val seconds = String.format(
                "%s - %s",
                TrimVideoUtils.stringForTime(mStartPosition),
                TrimVideoUtils.stringForTime(mEndPosition)
        )
        binding.textTimeSelection.text = seconds
    }

    private fun onSeekThumbs(index: Int, value: Float) {
        when (index) {
            0 -> {
                // value is a percent from 0 to 100, e.g. 25 of 60000 ms gives 15000. Only moving
                // the start thumb seeks the player, but both thumbs reset the indicator to the
                // start.
                mStartPosition = (mDuration * value / 100L).toInt()
                binding.videoView.seekTo(mStartPosition)
            }
            1 -> mEndPosition = (mDuration * value / 100L).toInt()
        }
        setProgressBarPosition(mStartPosition.toLong())

        setTimeFrames()
        // Recomputed after every thumb move; onSaveClicked reads it.
        mTimeVideo = mEndPosition - mStartPosition
    }

    private fun onStopSeekThumbs() {
        // Stops the loop and pauses when a thumb drag ends.
        mMessageHandler.removeMessages(SHOW_PROGRESS)
        binding.videoView.pause()
    }

    /**
     * Reached from the player's completion callback and when progress passes mEndPosition; the
     * flag makes the next pause seek back to the range start.
     */
    private fun onVideoCompleted() {
        mMessageHandler.removeMessages(SHOW_PROGRESS)
        binding.videoView.pause()
        binding.videoView.restart()
        mResetSeekBar = true
    }

    private fun notifyProgressUpdate(all: Boolean) {
        // Avoids dividing by zero before the player is prepared.
        if (mDuration == 0) return

        val position = binding.videoView.currentPosition.toInt()
        if (all) {
            for (item in onProgressVideoListeners) {
                // The third argument is the position in percent of the duration.
                item.updateProgress(position, mDuration, position * 100 / mDuration)
            }
        } else {
            onProgressVideoListeners[1].updateProgress(
                    position,
                    mDuration,
                    position * 100 / mDuration
            )
        }
    }

    private fun updateVideoProgress(time: Int) {
        if (binding.videoView == null) {
            return
        }

        // Playback at or past the range end is handled as a completion, so play stays inside the
        // selection.
        if (time >= mEndPosition) {
            onVideoCompleted()
            return
        }

        if (binding.handlerTop != null) {
            // use long to avoid overflow
            setProgressBarPosition(time.toLong())
        }
    }

    private fun setProgressBarPosition(position: Long) {
        if (mDuration > 0) {
            // Converts ms to per-mille on a Long, e.g. 15000 of 60000 ms gives 250.
            val pos = 1000L * position / mDuration
            binding.handlerTop.progress = pos.toInt()
        }
    }

    private fun setVideoURI(uri: Uri) {
        binding.videoView.setMedia(uri)
        binding.videoView.requestFocus()
        // The timeline view is given the same uri as the player.
        binding.timeLineView.setVideo(uri)
    }

    override fun onTrimStarted() {
        binding.progressBar.visibility = View.VISIBLE
    }

    /**
     * Wrapped in runOnUiThread because it can be called from the background trim. It writes a JPEG
     * thumbnail, then returns the uri and the thumbnail path; if the thumbnail fails, a toast is
     * shown and the activity stays open.
     */
    override fun getResult(uri: Uri) {
        runOnUiThread {
            binding.progressBar.visibility = View.GONE
            val path = createAppFilesDirTempFile(videoFileDirectoryName, Constants.FILE_JPG_SUFFIX)
            try {
                ThumbnailUtils.createVideoThumbnail(this, uri).saveJpegFile(path)
                val intent = Intent()
                intent.data = uri
                intent.putExtra(EXTRA_VIDEO_THUMBNAIL_FILE_PATH, path.path)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } catch (e: MediaMetadataRetrieverException) {
                toast(R.string.video_trimmer_failed)
            }
        }
    }

    /**
     * Cancels pending background and UI executor tasks and finishes without setting a result.
     */
    override fun cancelAction() {
        binding.progressBar.visibility = View.GONE
        BackgroundExecutor.cancelAll("", true)
        UiThreadExecutor.cancelAll("")
        finish()
    }

    companion object {
        /**
         * Minimum saved length in ms, and the Handler message code for the progress loop.
         */
        private const val MIN_TIME_FRAME = 1000
        private const val SHOW_PROGRESS = 2
        const val EXTRA_VIDEO_THUMBNAIL_FILE_PATH = "extra_video_thumbnail_file_path"
        const val EXTRA_VIDEO_FILE_DIRECTORY_NAME = "extra_video_file_directory_name"

        /**
         * Carries the video as the intent data and the directory name that the copies, trimmed
         * files and thumbnails are created under.
         */
        fun newIntent(context: Context, videoUri: Uri, directoryName: String?) =
                Intent(context, VideoTrimmerActivity::class.java).apply {
                    data = videoUri
                    putExtra(EXTRA_VIDEO_FILE_DIRECTORY_NAME, directoryName)
                }
    }
}
