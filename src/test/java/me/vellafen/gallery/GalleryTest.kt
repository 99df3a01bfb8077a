/*
 * Downloads go through the image_download channel to a loopback HttpServer that serves a 4×3 JPEG
 * at /a.jpg and 404 everywhere else. Their rows and files land in a TestMediaStore registered
 * fresh before each test. Outcomes are read from Robolectric's toast shadow, which awaitToasts
 * polls while idling the main looper. The loaders are driven synchronously through
 * loadInBackground over rows added with addFile.
 */
package me.vellafen.gallery

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.contentValuesOf
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import me.vellafen.adapters.gateways.loader.AlbumLoader
import me.vellafen.adapters.gateways.loader.PhotoLoader
import me.vellafen.android.ImageUtil
import me.vellafen.android.MainActivity
import me.vellafen.android.R
import me.vellafen.android.call
import me.vellafen.models.Album
import me.vellafen.util.MediaMetadataRetrieverException
import me.vellafen.util.ThumbnailUtils
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** image_download, the gallery loaders, ImageUtil and ThumbnailUtils. */
@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    /**
     * Text of the success toast; the failure toast's text is written inline in
     * aFailedDownloadShowsTheFailedToast.
     */
    private val saved = "画像を保存しました"
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A blank 4×3 RGB image encoded by the JVM's ImageIO; the tests compare sizes and bytes, never
     * pixels.
     */
    private val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
    /**
     * Port 0 picks a free port. JUnit creates a new instance per test, so each test gets its own
     * started server, which tearDown stops.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = if (ex.requestURI.path == "/a.jpg") jpeg else null
            // A length of -1 tells HttpServer there is no body, which the 404 uses; closing the
            // body stream below ends the exchange.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { out -> body?.let { out.write(it) } }
        }
        start()
    }
    /**
     * Saved so that tearDown can undo the SDK_INT change made by the below-Android-11 test.
     */
    private val sdk = Build.VERSION.SDK_INT
    private lateinit var store: TestMediaStore

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * Runs pending main-looper tasks every 10 ms until count toasts have been shown or 10 s have
     * passed. It returns the latest toast text even on timeout, so a slow save surfaces as a
     * failed assertEquals rather than a hang.
     */
    private fun awaitToasts(count: Int): String? {
        val end = System.currentTimeMillis() + 10_000
        while (ShadowToast.shownToastCount() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * media is MediaStore's authority, so MediaStore URIs the app uses resolve to this in-memory
     * store.
     */
    @Before fun setUp() { store = Robolectric.setupContentProvider(TestMediaStore::class.java, "media") }

    @After fun tearDown() {
        server.stop(0)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }

    @Test fun downloadImageSavesTheJpegInTheGallery() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // answered must already be true when call returns; the toast is waited for separately.
        assertTrue(activity.call("image_download", "download_image", mapOf("image_url" to url("/a.jpg"))).answered)
        assertEquals(saved, awaitToasts(1))
        val row = store.rows.single()
        assertEquals(listOf("image/jpeg", "Pictures", 0), listOf(row["mime_type"], row["relative_path"], row["is_pending"]))
        assertArrayEquals(jpeg, store.file(row["_id"]).readBytes())
    }

    @Test fun aFailedDownloadShowsTheFailedToast() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.call("image_download", "download_image", mapOf("image_url" to url("/missing.jpg")))
        assertEquals("画像の保存に失敗しました", awaitToasts(1))
    }

    /** Below Android 11 (SDK_INT set to 29 here; Robolectric runs SDK 35) storage permissions come first. */
    @Test fun belowAndroid11TheDownloadWaitsForStoragePermissions() {
        // Forced to Q (29) before the activity is built; tearDown restores the real value.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val download = { activity.call("image_download", "download_image", mapOf("image_url" to url("/a.jpg"))) }
        download()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        // One of the two permissions is denied, so the download must not proceed: no toast and no
        // row.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, ShadowToast.shownToastCount())
        assertTrue(store.rows.isEmpty())

        download()
        val again = shadowOf(activity).lastRequestedPermission
        // Granting in the shadow application makes later permission checks pass, so the third
        // download proceeds without asking.
        shadowOf(context).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals(saved, awaitToasts(1))
        download()
        assertEquals(saved, awaitToasts(2))
        // The same request object as before shows that the third download did not ask for
        // permissions again.
        assertSame(again, shadowOf(activity).lastRequestedPermission)
        assertEquals(2, store.rows.size)
    }

    /**
     * Inserts into the Files collection with defaults the loaders accept: a 9-byte JPEG with
     * media_type 1, MediaStore's MEDIA_TYPE_IMAGE. The Files URI has no images segment, so
     * TestMediaStore keeps the given media_type.
     */
    private fun addFile(bucket: String?, name: String?, taken: Long, mime: String = "image/jpeg", size: Long = 9, type: Int = 1) =
        context.contentResolver.insert(
            MediaStore.Files.getContentUri("external"),
            contentValuesOf("bucket_id" to bucket, "bucket_display_name" to name, "datetaken" to taken, "mime_type" to mime, "_size" to size, "media_type" to type)
        )!!

    private fun albums() = (AlbumLoader.newInstance(context) as AlbumLoader).run { loadInBackground()!!.use { getAlbums(it) } }
    private fun photos(album: Album) = (PhotoLoader.newInstance(context, album) as PhotoLoader).run { loadInBackground()!!.use { getPhotos(it) } }

    @Test fun loadersListJpegAlbumsNewestFirstAndTheirPhotos() {
        val old = addFile("1", "Camera", 100)
        addFile("2", null, 300)
        val new = addFile("1", "Camera", 200)
        addFile("3", "Png", 400, mime = "image/png")
        addFile("4", "Empty", 500, size = 0)
        addFile("5", "Video", 600, type = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
        val albums = albums()
        // Bucket 2 (taken at 300) precedes bucket 1 (newest at 200), and its null name becomes
        // gallery_album_unknown. The PNG, zero-size and video rows give no album.
        assertEquals(listOf(Album("2", context.getString(R.string.gallery_album_unknown)), Album("1", "Camera")), albums)
        // Within Camera, the row taken at 200 comes before the one taken at 100.
        assertEquals(listOf(new, old), photos(albums[1]).map { it.uri })
    }

    @Test fun loadersSkipRowsTheyCannotReadAndGiveEmptyListsForAnEmptyGallery() {
        assertEquals(emptyList<Album>(), albums())
        assertEquals(0, photos(Album("1", "Camera")).size)
        // A row without a bucket_id still yields no album.
        addFile(null, "NoBucket", 100)
        assertEquals(emptyList<Album>(), albums())
    }

    @Test fun imageUtilDecodesTheImageAtTheUrlAndClosesTheConnection() {
        // A raw socket instead of HttpServer, so the test can see whether the client closes the
        // connection.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { listener ->
            // Answers one request, the JPEG and some bytes after it, then waits for the client to
            // close the connection.
            val closed = Executors.newSingleThreadExecutor().submit<Boolean> {
                listener.accept().use { s ->
                    s.soTimeout = 5000
                    s.getInputStream().read(ByteArray(4096))
                    // Trailing zeros after the JPEG mean that decoding the image does not by
                    // itself reach the end of the stream. read() below returns -1 only once the
                    // client has closed, and times out after 5 s otherwise.
                    val body = jpeg + ByteArray(16384)
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: ${body.size}\r\n\r\n".toByteArray() + body)
                    s.getInputStream().read() == -1
                }
            }
            val bitmap = ImageUtil.getBitmapfromUrl("http://127.0.0.1:${listener.localPort}/a.jpg")
            assertEquals(4 to 3, bitmap.width to bitmap.height)
            // get waits for the server thread; a socket timeout there fails the test with an
            // exception.
            assertTrue(closed.get())
        }
    }

    @Test fun createVideoThumbnailCapsTheWidthAt750() {
        val uri = Uri.parse("content://media/external/video/media/1")
        // Robolectric's retriever serves getFrameAtTime() from the frame added at time 1.
        ShadowMediaMetadataRetriever.addFrame(context, uri, 1, Bitmap.createBitmap(1500, 1000, Bitmap.Config.ARGB_8888))
        val thumbnail = ThumbnailUtils.createVideoThumbnail(context, uri)
        // Scaling 1500×1000 to width 750 keeps the 3:2 ratio: 1000 × 750 / 1500 = 500.
        assertEquals(750 to 500, thumbnail.width to thumbnail.height)
    }

    @Test fun imageUtilGivesNullAndThumbnailsThrowOnFailure() {
        assertNull(ImageUtil.getBitmapfromUrl(null))
        assertNull(ImageUtil.getBitmapfromUrl(url("/missing.jpg")))
        // No frame was added for media/2, so the retriever fails and the exception propagates out
        // of createVideoThumbnail.
        assertThrows(MediaMetadataRetrieverException::class.java) {
            ThumbnailUtils.createVideoThumbnail(context, Uri.parse("content://media/external/video/media/2"))
        }
    }
}
