/*
 * Runs CoroutineTask jobs by number under Robolectric and checks their outcomes: biometric
 * sign-in, image cropping and loading, contacts work, player ticks, scope hand-off and a
 * configuration gate. Most tests go through run, which builds a task from a kind, value and
 * argument and invokes it inside runOnMain; jobs that report through a listener are read back from
 * captured variables. Contacts tests work against ContactsProviderStub registered under
 * ContactsContract's authority, where each inserted raw contact is its own contact with the same
 * id. Image tests share one 100x60 source, red on its left half and blue on its right.
 */
package unnamed

import android.content.*
import android.content.res.Configuration
import android.graphics.*
import android.hardware.biometrics.BiometricManager.Authenticators
import android.media.ExifInterface
import android.net.Uri
import android.os.*
import android.provider.ContactsContract.*
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.audio.BaseAudioPlayer
import expo.modules.contacts.next.Contact
import expo.modules.contacts.next.domain.ContactRepository
import expo.modules.kotlin.exception.UnexpectedException
import java.io.*
import java.util.concurrent.Executor
import javax.crypto.Cipher
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.ContactsProviderStub

@RunWith(RobolectricTestRunner::class)
class CoroutineTaskTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Built fresh for each test, since JUnit creates a new test instance per method.
     */
    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    // The test thread is the paused main looper, idled while the block waits.
    private fun <T> runOnMain(block: suspend CoroutineScope.() -> T): T = runBlocking {
        val result = async { block() }
        // Idling runs work posted to the main thread, such as fragment transactions and prompt
        // callbacks, and delay(1) lets the async body go on between idles.
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            delay(1)
        }
        result.await()
    }

    /**
     * A null input is replaced by the coroutine scope, so run(2, null, task) invokes the task with
     * that scope.
     */
    private fun run(kind: Int, value: Any?, argument: Any?, input: Any? = null) =
        runOnMain { CoroutineTask(kind, value, argument).invoke(input ?: this) }

    // Job 0
    private val info = PromptInfo("Sign in", "Cancel", Authenticators.BIOMETRIC_STRONG)

    private fun signIn(executor: Executor?, sensor: () -> Unit) = runOnMain {
        val result = async { CoroutineTask(0, BiometricAuthenticator(activity, executor, info), Cipher.getInstance("AES")).invoke(null) }
        // Lets the task run until it suspends, by which point the prompt is expected to be
        // showing.
        yield()
        assertEquals("Sign in", ShadowBiometricPrompt.getCurrentPrompt()?.title)
        sensor()
        result.await()
    }

    @Test
    fun signInReturnsTheSensorResultAndReusesTheFragment() {
        repeat(2) {
            val result = signIn(activity.mainExecutor) { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
            assertTrue(result is AuthResult)
        }
        // Two sign-ins on one activity leave a single fragment, so the second reuses the first's.
        assertEquals(1, activity.fragmentManager.fragments.size)
    }

    @Test
    fun signInFailsOnAnErrorOrWhenItCannotStart() {
        val error = assertThrows(AuthenticationFailedException::class.java) {
            signIn(activity.mainExecutor) { ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Locked") }
        }
        assertEquals(7 to "Locked", error.code to error.message)
        val refused = assertThrows(IllegalArgumentException::class.java) { signIn(null) {} }
        assertEquals("Executor must not be null.", refused.message)
        // An activity whose state is already saved makes sign-in fail with
        // AuthenticationFailedException.
        val saved = Robolectric.buildActivity(HostActivity::class.java).setup().saveInstanceState(Bundle()).get()
        assertThrows(AuthenticationFailedException::class.java) { run(0, BiometricAuthenticator(saved, saved.mainExecutor, info), Cipher.getInstance("AES")) }
    }

    // Jobs 2, 3 and 13, on a 100x60 image, red on the left half, blue on the right, cropped to its right three quarters
    private val source = Bitmap.createBitmap(IntArray(6000) { if (it % 100 < 50) Color.RED else Color.BLUE }, 100, 60, Bitmap.Config.ARGB_8888)
    /**
     * One corner per pair, (25,0) and (100,60): a 75x60 box starting at column 25.
     */
    private val points = floatArrayOf(25f, 0f, 100f, 60f)
    private val text = Uri.fromFile(File(context.cacheDir, "note.txt").apply { writeText("not an image") })
    private val missing = Uri.fromFile(File(context.cacheDir, "missing.png"))

    private fun image(name: String, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): Uri =
        Uri.fromFile(File(context.cacheDir, name).apply { outputStream().use { source.compress(format, 100, it) } })

    /**
     * The one size is used for both requested width and height, and any rotation also turns on
     * flipVertically.
     */
    private fun crop(uri: Uri?, bitmap: Bitmap?, degrees: Int, size: Int, options: ResizeOptions): CropOutcome {
        var outcome: CropOutcome? = null
        val task = BitmapLoadTask(
            context, uri, bitmap, points, degrees, 100, 60, false, 1, 1, size, size, false, degrees != 0, options,
        ) { outcome = it }
        run(2, null, task)
        return outcome!!
    }

    @Test
    fun cropsABitmapRotatedFlippedAndResizedAndSavesIt() {
        val outcome = crop(null, source, 90, 30, ResizeOptions.RESIZE_INSIDE)
        val bitmap = outcome.bitmap!!
        // 75x60 turned to 60x75 with red at the top, flipped to the bottom, fitted into 30x30
        assertEquals(24 to 30, bitmap.width to bitmap.height)
        // After the turn and flip, pixel (12,5) near the top is blue and (12,27) near the bottom
        // is red.
        assertEquals(Color.BLUE to Color.RED, bitmap.getPixel(12, 5) to bitmap.getPixel(12, 27))
        assertTrue(File(outcome.uri!!.path!!).length() > 0)
    }

    @Test
    fun cropsAFileSampledToKeepTheRequestedSize() {
        val outcome = crop(image("source.png"), null, 0, 20, ResizeOptions.NONE)
        // 20x20 requested: 20*100/75 gives 26 and 20*60/60 gives 20, so the sample is 2 and the
        // decode 50x30; the points halve, 12.5 rounds to 13, and the crop is 37x30.
        assertEquals(listOf(2, 37, 30), listOf(outcome.sampleSize, outcome.bitmap!!.width, outcome.bitmap!!.height))

        // Neither a uri nor a bitmap: nothing is produced and no error is set.
        val empty = crop(null, null, 0, 0, ResizeOptions.NONE)
        assertNull(empty.bitmap ?: empty.uri ?: empty.error)
        assertTrue(crop(missing, null, 0, 0, ResizeOptions.NONE).error is FileNotFoundException)
    }

    private fun load(uri: Uri): BitmapResult {
        var result: BitmapResult? = null
        run(3, null, BitmapDecodeTask(context, uri, 40, 25) { result = it })
        return result!!
    }

    @Test
    fun loadsAnImageWithItsSampleSizeAndExifOrientation() {
        val jpeg = image("photo.jpg", Bitmap.CompressFormat.JPEG)
        // Orientation 6 is the EXIF value for a 90 degree clockwise turn.
        ExifInterface(jpeg.path!!).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()
        val result = load(jpeg)
        // 100x60 against 40x25 samples by 2 to 50x30; the pixels are not turned, and the 90
        // degrees is only reported.
        assertEquals(listOf(50, 30, 2, 90), listOf(result.bitmap!!.width, result.bitmap!!.height, result.sampleSize, result.degrees))
        assertFalse(result.flipHorizontally || result.flipVertically)

        val failed = load(text)
        // A file that is not an image: no bitmap, sample size 0 and an error.
        assertTrue(failed.bitmap == null && failed.sampleSize == 0 && failed.error != null)
    }

    private fun loadAndCrop(uri: Uri) = run(13, ImageLoadTask(context, uri), BitmapTransform(points)) as CropResult

    @Test
    fun loadsAndCropsAPhoto() {
        val cropped = loadAndCrop(image("contact.png")).bitmap!!
        assertEquals(listOf(75, 60, Color.RED), listOf(cropped.width, cropped.height, cropped.getPixel(0, 0)))
        assertEquals("E_LOAD_IMAGE", loadAndCrop(missing).error!!.code)
        // A missing file fails inside ImageLoadTask.load with E_LOAD_IMAGE, while a text file gets
        // past it with a null bitmap and no error, yet the job still reports UnexpectedException.
        assertTrue(loadAndCrop(text).error is UnexpectedException)
    }

    // Jobs 4 to 12
    private val resolver = context.contentResolver.also {
        // Registered as the resolver field initialises, before the repository is built on it.
        Robolectric.setupContentProvider(ContactsProviderStub::class.java, AUTHORITY)
    }
    private val repository = ContactRepository(resolver)

    /**
     * Job 7 adds one raw contact with two data rows and gives its id as a string.
     */
    private fun insert(name: String) =
        run(7, ContactRawInsert(false, listOf(ContactField(Phone.CONTENT_ITEM_TYPE, "555"), ContactField("name", name))), repository) as String

    private fun rows(uri: Uri, rawId: String) = resolver.query(uri, null, "raw_contact_id = $rawId", null, null)!!.use { it.count }

    /**
     * The provider's contact id equals the raw contact id, so an id from insert makes a valid
     * contact uri.
     */
    private fun contactUri(id: String) = ContentUris.withAppendedId(Contacts.CONTENT_URI, id.toLong())

    @Test
    fun insertsCountsAddsRowsMapsAndDeletesContacts() {
        val ann = insert("Ann")
        val bob = insert("Bob")
        assertEquals(2, run(6, null, repository))
        assertEquals(2, rows(Data.CONTENT_URI, ann))

        // Job 5 adds one data row to Ann's raw contact and gives back its row id, so a query on
        // that row's uri, filtered to Ann, finds exactly one.
        val added = run(5, ContactOperation(ann.toLong(), ContactField(Phone.CONTENT_ITEM_TYPE, "777")), repository) as ContactUriResult
        assertEquals(1, rows(ContentUris.withAppendedId(Data.CONTENT_URI, added.id), ann))

        assertEquals(bob, (run(10, resolver, bob) as ContactIdResult).id)
        // Job 10 maps a raw contact id to its contact id, and an unknown raw contact 99 gives
        // null.
        assertNull(run(10, resolver, "99"))

        // Job 8 deletes the contact, and the count drops back to one.
        assertEquals(true, run(8, ContactDeleteOperation(ann), repository))
        assertEquals(1, run(6, null, repository))
    }

    @Test
    fun opensTheContactEditor() {
        val uri = contactUri(insert("Ann"))
        run(4, null, Contact(EditLauncher(activity) to null, uri))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_EDIT to uri, started.action to started.data)
        // Without an edit launcher the job throws UninitializedPropertyAccessException.
        assertThrows(UninitializedPropertyAccessException::class.java) { run(4, null, Contact(null to null, uri)) }
    }

    @Test
    fun picksTheChosenContactUntilItIsGone() {
        val handler = ContactPickerHandler(resolver)
        val id = insert("Ann")
        fun pick(): ContactIdResult? {
            // Job 9 queues the edit request, and job 12 then serves one session; getCompleted
            // throws unless job 12 has already completed it.
            run(9, null, ContactPickRequest(handler), ContactEditRequest(contactUri(id)))
            val session = PickerSession(CompletableDeferred())
            run(12, handler, session)
            return session.result.getCompleted()
        }
        assertEquals(id, pick()!!.id)
        run(8, ContactDeleteOperation(id), repository)
        // Once the contact is deleted, the lookup finds no row and the pick gives null.
        assertNull(pick())
    }

    @Test
    fun copiesAContactPhoto() {
        // Not a real JPEG, so a match shows a byte-for-byte copy with no decoding.
        val photo = File(context.cacheDir, "photo.jpg").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val copy = File(context.cacheDir, "copy.jpg")
        run(11, ContactPhotoTask(Uri.fromFile(photo).toString(), copy), ReactApplicationContext(context))
        assertArrayEquals(photo.readBytes(), copy.readBytes())
    }

    // Jobs 1, 14, 15 and the last branch
    @Test
    fun playerTicksAtOnceThenEveryIntervalUntilCancelled() {
        val ticks = runBlocking {
            // Job 1 emits into the flow with a 50 ms interval; take(3) cancels it after the third
            // tick.
            flow<Unit> { CoroutineTask(1, BaseAudioPlayer(50.0)).invoke(this) }.take(3).map { System.nanoTime() }.toList()
        }
        // Gaps of at least 50 ms, which is 50,000,000 ns.
        assertTrue(ticks.zipWithNext().all { (earlier, later) -> later - earlier >= 50_000_000 })
    }

    @Test
    fun blockRunsWithTheOwnersScope() = runBlocking {
        var received: Any? = null
        val block: suspend (Any?) -> Any? = { received = it }
        // Job 14 calls the block with the owner's scope, here runBlocking's.
        CoroutineTask(14, block, ContextHolder(ScopeOwner(OwnerContext(this)))).invoke("input")
        assertSame(this, received)
    }

    @Test
    fun configurationWaitsUntilTheHandlerIsReady() = runBlocking {
        val forwarded = mutableListOf<Configuration>()
        val handler = ConfigurationHandler(object : ComponentCallbacks {
            override fun onConfigurationChanged(configuration: Configuration) = Unit.also { forwarded += configuration }
            override fun onLowMemory() = Unit
        })
        val early = Configuration()
        // Job 16 suspends until the handler is ready, so nothing is forwarded yet.
        val sent = async { CoroutineTask(16, handler, early).invoke(null) }
        yield()
        assertTrue(forwarded.isEmpty())
        // Job 15 with key "locale" marks the handler ready and releases the waiting send, so the
        // early configuration is forwarded first and the late one after it.
        CoroutineTask(15, handler, "locale").invoke(null)
        sent.await()
        val late = Configuration()
        CoroutineTask(16, handler, late).invoke(null)
        assertEquals(listOf(early, late), forwarded)
    }
}
