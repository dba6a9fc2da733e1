package jp.co.dradania.gzeye.transcode

import android.app.AlertDialog
import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.widget.TextView
import jp.co.dradania.exilimcore.media.service.MovTranscodeJobIntentService
import jp.co.dradania.exilimcore.media.service.MovTranscodeService
import jp.co.dradania.exilimcore.util.AlertDialogFragment
import jp.co.dradania.gzeye.AppTestRunner
import jp.co.dradania.gzeye.Phone
import jp.co.dradania.gzeye.R
import jp.co.dradania.gzeye.receivephoto.LegacyMediaStore
import jp.co.dradania.gzeye.receivephoto.alert
import jp.co.dradania.gzeye.receivephoto.connectInPushMode
import jp.co.dradania.gzeye.pairing.endProcess
import jp.co.dradania.gzeye.receivephoto.hud
import jp.co.dradania.gzeye.receivephoto.pushRows
import jp.co.dradania.gzeye.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowJobScheduler
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaStore
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.nio.ByteBuffer

/** Received movies are converted from MOV to MP4. */
@RunWith(AppTestRunner::class)
@Config(shadows = [TranscodeTest.JobSchedulerWithWork::class, TranscodeTest.MediaExtractorWithEnd::class])
class TranscodeTest {
    private val phone = Phone()
    private val camera = phone.camera
    private val mediaStore = Robolectric.setupContentProvider(LegacyMediaStore::class.java, MediaStore.AUTHORITY)
    /** The PCM samples the phone's AAC encoder was given. */
    private val encoded = mutableListOf<Short>()

    init {
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888))
        work.clear()
    }

    @After
    fun tearDown() {
        camera.stop()
        phone.endProcess()
    }

    /** The OS's job scheduler, keeping the work it is given (Robolectric's drops it) to run it later. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    class JobSchedulerWithWork : ShadowJobScheduler.ShadowJobSchedulerImpl() {
        @Implementation
        override fun enqueue(job: JobInfo, item: JobWorkItem): Int {
            work.add(item.intent)
            return super.enqueue(job, item)
        }
    }

    /** The OS's extractor tells the end of the samples as Android does (-1; Robolectric's keeps the track). */
    @Implements(MediaExtractor::class)
    class MediaExtractorWithEnd : ShadowMediaExtractor() {
        @Implementation
        override fun getSampleTrackIndex(): Int {
            val track = super.getSampleTrackIndex()
            val data = if (track < 0) null else ReflectionHelpers.getField<ByteArray>(ReflectionHelpers.getField<List<Any>>(this, "tracks")[track], "sampleData")
            return if (data != null && ReflectionHelpers.getField<IntArray>(this, "trackSampleReadPositions")[track] < data.size) track else -1
        }
    }

    /** A phone with an AAC encoder (Robolectric's fake codec passes the PCM through, as recorded). */
    private fun withAacEncoder() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, AAC) }).build()).build())
        ShadowMediaCodec.addEncoder(AAC, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output ->
            val pcm = input.duplicate().order(java.nio.ByteOrder.nativeOrder()).asShortBuffer()
            while (pcm.hasRemaining()) encoded.add(pcm.get())
            output.put(input)
        })
    }

    /**
     * The phone's media framework on the received movie: its size for the retriever, and a video track
     * for the extractor (Robolectric's extractor hands out the bytes it is given in buffer-sized samples).
     */
    private fun mediaFrameworkReads(mov: String, width: Int, height: Int) {
        val source = DataSource.toDataSource(mov)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$width")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$height")
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/mjpeg", width, height)
                .apply { setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096) }, File(mov).readBytes())
    }

    /** The OS runs the enqueued work: the service is created and handed the intent on its worker thread. */
    private fun runEnqueuedWork(): Thread {
        phone.waitUntil { work.isNotEmpty() }
        val service = Robolectric.buildService(MovTranscodeJobIntentService::class.java).create().get()
        return Thread {
            ReflectionHelpers.callInstanceMethod<Unit>(service, "onHandleWork", ClassParameter.from(Intent::class.java, work.single()))
        }.apply { start() }
    }

    /** Connects in push mode and receives a 2 s movie; returns the main screen and the received MOV's path. */
    private fun receiveMovie(): Pair<MainActivity, String> {
        val movie = camera.addMovie(2)
        val main = phone.connectInPushMode("usersel")
        camera.startPush(movie)
        phone.waitUntil { work.isNotEmpty() && camera.commands.contains("disconnect") }
        return main to work.single().getStringExtra(MovTranscodeService.EXTRA_PATH)!!
    }

    private fun MainActivity.alerts() = supportFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().map { it.dialog as AlertDialog }

    @Test
    fun receivedMovieBecomesMp4() {
        withAacEncoder()
        val (main, mov) = receiveMovie()
        assertTrue(mov.endsWith("CIMG0001.MOV"))
        // the camera stamped the movie (QuickTime seconds since 1904 in mvhd, first of the time atoms)
        val bytes = File(mov).readBytes()
        val at = String(bytes, Charsets.ISO_8859_1).indexOf("mvhd") + 8
        val recorded = (ByteBuffer.wrap(bytes, at, 4).int.toLong() and 0xFFFFFFFFL) - 2082844800L

        mediaFrameworkReads(mov, 160, 120)
        val job = runEnqueuedWork()
        phone.waitUntil { !job.isAlive && main.alert() != null }

        // the HUD waited for the conversion, which decoded the whole IMA sound track for the encoder
        assertEquals(main.getString(R.string.transcode_progress_title), main.hud()!!.dialog!!.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(8 * 4 * 505, encoded.size)
        // the MP4 takes the MOV's place: on storage, in MediaStore (capture time kept) and in the push list
        val mp4 = File(File(mov).parentFile, "CIMG0001.mp4")
        assertEquals(listOf(mp4.name), File(mov).parentFile!!.list()!!.toList())
        val (uri, values) = mediaStore.rows.entries.single { it.value.getAsString(MediaStore.MediaColumns.MIME_TYPE) == "video/mp4" }
        assertEquals(mp4.path, values.getAsString(MediaStore.MediaColumns.DATA))
        assertEquals(recorded * 1000, values.getAsLong(MediaStore.Images.ImageColumns.DATE_TAKEN))
        val row = phone.pushRows().single()
        assertEquals(mp4.path, row.getAsString("file_path"))
        assertEquals(uri.toString(), row.getAsString("uri"))
        // what the panel sends on is the MP4
        shadowOf(main.alert()).clickOnItem(0)
        phone.idle(100)
        val send = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("video/mp4", send.type)
        assertEquals(uri, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    /** A 4K movie is refused (the retriever's size): the user is told, and the MOV stays as received. */
    @Test
    fun movieIn4kStaysMov() {
        withAacEncoder()
        val (main, mov) = receiveMovie()
        mediaFrameworkReads(mov, 3840, 2160)
        val job = runEnqueuedWork()
        phone.waitUntil { !job.isAlive && main.alerts().size == 2 }

        val error = main.alerts().single { shadowOf(it).title == "CIMG0001.MOV" }
        assertEquals(main.getString(R.string.cannot_convert_4k_or_fhd60_movie), shadowOf(error).message.toString())
        assertEquals(listOf("CIMG0001.MOV"), File(mov).parentFile!!.list()!!.toList())
        assertTrue(mediaStore.rows.isEmpty())
        assertEquals(mov, phone.pushRows().single().getAsString("file_path"))
        assertTrue(encoded.isEmpty())
        // sent on, the MOV goes by the app's own content URI, since MediaStore holds none for it
        shadowOf(main.alerts().single { it !== error }).clickOnItem(0)
        phone.idle(100)
        val send = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(File(mov).readBytes().toList(), main.contentResolver.openInputStream(stream)!!.use { it.readBytes() }.toList())
    }

    @Test
    fun phoneWithoutAacEncoderKeepsMov() {
        val (main, mov) = receiveMovie()
        mediaFrameworkReads(mov, 160, 120)
        val job = runEnqueuedWork()
        phone.waitUntil { !job.isAlive && main.alerts().size == 2 }

        val error = main.alerts().single { shadowOf(it).title == "CIMG0001.MOV" }
        assertEquals(main.getString(R.string.cannot_convert_movie_no_encoder), shadowOf(error).message.toString())
        assertEquals(listOf("CIMG0001.MOV"), File(mov).parentFile!!.list()!!.toList())
        assertTrue(mediaStore.rows.isEmpty())
    }

    companion object {
        private const val AAC = "audio/mp4a-latm"
        private val work = mutableListOf<Intent>()
    }
}
