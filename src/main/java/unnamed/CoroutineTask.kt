/*
 * Packs many unrelated suspend jobs into one function object: the kind fixed at construction picks
 * a branch of invoke, and that branch casts value, argument and sometimes the invocation input to
 * the types it needs. The branches cover biometric authentication, a periodic audio update
 * emitter, crop image loading and decoding, contact launch, insert, count, delete, lookup and
 * photo copy, contact picking, a crop-and-transform step and configuration updates. Passing
 * objects that do not match the kind fails with ClassCastException at the first cast, and any kind
 * outside 0 to 15 runs the configuration-changed branch.
 */
package unnamed

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.pelligola.app.R
import expo.modules.audio.BaseAudioPlayer
import expo.modules.contacts.next.Contact
import expo.modules.contacts.next.domain.ContactRepository
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.UnexpectedException
import java.util.concurrent.Executor
import javax.crypto.Cipher
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The primary constructor fills value, argument and the kind that selects the branch.
 */
internal class CoroutineTask(
    private val kind: Int,
    private var value: Any?,
    private val argument: Any?,
) : suspend (Any?) -> Any? {

    /**
     * Leaves value null, so it only fits kinds whose branch never reads value: 1, 2, 3, 4, 6 and
     * 9.
     */
    constructor(kind: Int, argument: Any?) : this(kind, null, argument)

    /**
     * The input parameter is the caller's receiver object, such as a coroutine scope, an update
     * collector or an edit request. It is read only by kinds 1, 2, 3, 6 and 9; the other kinds
     * ignore it.
     */
    override suspend fun invoke(input: Any?): Any? = when (kind) {
        0 -> runAuthenticate(value as BiometricAuthenticator, argument as Cipher)
        1 -> {
            val collector = input as UpdateCollector
            val player = argument as BaseAudioPlayer

            // Emit once right away, then again after every update interval of the player
            collector.emit(Unit)
            // This loop never ends by itself; only cancellation stops it, through delay. The update
            // interval is in milliseconds.
            while (true) {
                // Because delay is cancellable, cancelling the collecting coroutine ends the loop
                // here with CancellationException.
                delay(player.updateInterval.toLong())
                collector.emit(Unit)
            }
        }

        2 -> runBitmapLoad(input as CoroutineScope, argument as BitmapLoadTask)
        3 -> runBitmapDecode(input as CoroutineScope, argument as BitmapDecodeTask)
        4 -> {
            val contact = argument as Contact
            val holder = contact.intentDelegate
            val uri = contact.uri
            // A missing launcher in the holder's first slot is reported with the same exception
            // and message as reading an uninitialized lateinit property.
            val launcher = holder.first as EditLauncher?
                ?: throw UninitializedPropertyAccessException(
                    "lateinit property editContactLauncher has not been initialized"
                )
            // Whatever launch returns becomes the result of invoke.
            launcher.launch(ContactUriInput(uri))
        }

        5 -> {
            val operation = (value as ContactOperation).buildOperation()
            val resolver = (argument as ContactRepository).contentResolver
            // The batch holds exactly one operation, so the first result's id is the id of the row
            // this operation produced.
            val results = ContactsBatch.apply(
                resolver,
                ContactsContract.AUTHORITY,
                listOf(operation),
            )
            ContactUriResult(BatchResults.firstId(results))
        }

        6 -> {
            val scope = input as CoroutineScope
            val resolver = (argument as ContactRepository).contentResolver
            val uri = ContactsContract.Contacts.CONTENT_URI
            // Only the _ID column is requested because just the row count is needed. ensureActive
            // runs inside use, so a cancelled scope throws CancellationException while use still
            // closes the cursor.
            ContactsBatch.query(resolver, uri, arrayOf(ContactsContract.Contacts._ID)).use { cursor ->
                scope.ensureActive()
                cursor.count
            }
        }

        7 -> runRawContactInsert(
            value as ContactRawInsert,
            (argument as ContactRepository).contentResolver
        )
        8 -> {
            val operation = (value as ContactDeleteOperation).buildOperation()
            val resolver = (argument as ContactRepository).contentResolver
            ContactsBatch.apply(
                resolver,
                ContactsContract.AUTHORITY,
                listOf(operation),
            )
            // Reaching this line means apply returned; any failure from the provider propagates as
            // an exception instead of false.
            true
        }

        9 -> {
            (argument as ContactPickRequest).handler.submit(input as ContactEditRequest)
            Unit
        }
        10 -> {
            val resolver = value as ContentResolver
            // The selection binds the raw contact id through the ? placeholder, so the argument
            // string is never spliced into the SQL. A raw contact with no matching row yields null
            // instead of a wrapped id.
            val contactId = ContactsBatch.queryValue(
                resolver,
                ContactsContract.RawContacts.CONTENT_URI,
                ContactsContract.RawContacts.CONTACT_ID,
                CursorStringReader.instance,
                "${ContactsContract.RawContacts._ID} = ?",
                arrayOf(argument as String),
            )
            if (contactId != null) ContactIdResult(contactId) else null
        }

        11 -> {
            val task = value as ContactPhotoTask
            val uri = Uri.parse(task.uri)
            val file = task.file
            val resolver = (argument as ReactApplicationContext).contentResolver
            BlockingCalls.run { ContactsBatch.copyPhoto(file, uri, resolver) }
            Unit
        }

        12 -> {
            val handler = value as ContactPickerHandler
            val session = argument as PickerSession
            // The picker handler runs on the IO dispatcher, and this branch suspends until the
            // handler finishes.
            withContext(Dispatchers.IO) { handler.handle(session) }
            Unit
        }
        13 -> {
            val task = value as ImageLoadTask
            val result = task.load()
            val transform = argument as BitmapTransform

            val error = result.error
            // An error in the load result wins even if a bitmap is also present. For example, a
            // result that has both an error and a bitmap returns CropResult(null, error) without
            // transforming anything.
            if (error != null) {
                CropResult(null, error)
            } else {
                try {
                    // A result with neither a bitmap nor an error throws here. The catch below
                    // wraps that exception in UnexpectedException, so the caller gets
                    // CropResult(null, UnexpectedException).
                    val bitmap = result.bitmap
                        ?: throw IllegalArgumentException("The result doesn't have a value or error")
                    CropResult(transform.transform(bitmap), null)
                } catch (e: Throwable) {
                    // CodedException passes through unchanged, and ActivityAlreadyStarted becomes
                    // a CodedException with the E_ACTIVITY_ALREADY_STARTED code, keeping its
                    // message and cause. Everything else is wrapped in UnexpectedException.
                    val codedError = when (e) {
                        is CodedException -> e
                        is ActivityAlreadyStarted -> CodedException("E_ACTIVITY_ALREADY_STARTED", e.message, e.cause)
                        else -> UnexpectedException(e)
                    }
                    CropResult(null, codedError)
                }
            }
        }

        14 -> {
            @Suppress("UNCHECKED_CAST")
            val block = value as suspend (Any?) -> Any?
            val scope = (argument as ContextHolder).owner.current().scope
            // The block runs in the scope of the owner's current context, and its own return value
            // is discarded in favour of Unit.
            block(scope)
            Unit
        }

        15 -> {
            (value as ConfigurationHandler).update(argument as String, true)
            Unit
        }
        else -> {
            val handler = value as ConfigurationHandler
            // Suspends until the ready signal completes, so configuration changes that arrive
            // earlier are held back rather than delivered to a delegate that is not ready.
            handler.readySignal.await()
            handler.delegate.onConfigurationChanged(argument as Configuration)
            Unit
        }
    }

    /**
     * Suspends until the BiometricAuthenticatorCallback, which holds the continuation, resumes it.
     * Paths that resume with null end in AuthenticationFailedException with code 0. For example,
     * starting after onSaveInstanceState logs an error, resumes with null and then throws.
     */
    private suspend fun runAuthenticate(authenticator: BiometricAuthenticator, cipher: Cipher): Any? {
        // Suspends until the callback delivers the authentication result
        val result = suspendCoroutine<Any?> { continuation ->
            val activity = authenticator.first as HostActivity
            val executor = authenticator.second as Executor?
            val callback = BiometricAuthenticatorCallback(authenticator, continuation)
            if (executor == null) {
                Errors.fail("Executor must not be null.")
                return@suspendCoroutine
            }

            val fragmentStack = activity.fragmentStack()
            // Storing the executor and callback in the shared view model lets the fragment deliver
            // its outcome through the callback, which resumes this coroutine.
            val viewModel = ViewModelProviderCompat(activity).get(BiometricViewModel::class.java)
            viewModel.executor = executor
            viewModel.callback = callback

            val promptInfo = authenticator.third as PromptInfo?
            val cryptoObject = CryptoObject(cipher)

            if (promptInfo == null) {
                Errors.fail("PromptInfo cannot be null.")
                return@suspendCoroutine
            }

            if ((0xf and 0xff) == 255) {
                Errors.fail("Crypto-based authentication is not supported for Class 2 (Weak) biometrics.")
                return@suspendCoroutine
            }

            if (Build.VERSION.SDK_INT < 30 && AuthenticatorTypes.allowsDeviceCredential(15)) {
                Errors.fail("Crypto-based authentication is not supported for device credential prior to API 30.")
                return@suspendCoroutine
            }

            if (fragmentStack == null) {
                Log.e(
                    "BiometricPromptCompat",
                    "Unable to start authentication. Client fragment manager was null."
                )
                return@suspendCoroutine continuation.resume(null)
            }

            if (fragmentStack.isStateSaved()) {
                Log.e(
                    "BiometricPromptCompat",
                    "Unable to start authentication. Called after onSaveInstanceState()."
                )
                return@suspendCoroutine continuation.resume(null)
            }
            // An existing fragment with this tag is reused. Otherwise a new one is added,
            // committed and the pending transactions are run at once, so the fragment is attached
            // before its host activity is read below.
            var fragment =
                fragmentStack.findFragmentByTag("androidx.biometric.BiometricFragment") as BiometricFragment?

            if (fragment == null) {
                fragment = BiometricFragment()
                val transaction = FragmentTransactionCompat(fragmentStack)
                transaction.addFragment(
                    0,
                    fragment,
                    "androidx.biometric.BiometricFragment",
                    1
                )
                transaction.commit(
                    true,
                    true
                )
                fragmentStack.executePending(true)
                fragmentStack.flushPostponed()
            }

            val hostActivity = fragment.hostActivity()

            if (hostActivity == null) {
                Log.e(
                    "BiometricFragment",
                    "Not launching prompt. Client activity was null."
                )
                return@suspendCoroutine continuation.resume(null)
            }

            fragment.viewModel.promptInfo = promptInfo
            fragment.viewModel.cryptoObject = cryptoObject
            // The negative button text is set only when the fragment allows a device credential;
            // otherwise it is cleared to null.
            val deviceCredentialAllowed = fragment.allowsDeviceCredential()
            fragment.viewModel.negativeText =
                (if (deviceCredentialAllowed) fragment.getString(
                    R.string.confirm_device_credential_password
                ) else null)

            // In the device-credential path the block returns without resuming, after marking the
            // view model as awaiting a result. The continuation is resumed later through the
            // callback once credential confirmation finishes.
            if (fragment.allowsDeviceCredential() && BiometricAuthenticator(
                    BiometricCallbackHandler(hostActivity)
                ).canAuthenticate(255) != 0
            ) {
                fragment.viewModel.awaitingResult = true
                fragment.confirmCredential()
                return@suspendCoroutine
            }

            // When the view model asks for a delayed prompt, ShowPromptTask is posted to show it
            // after 600 ms; otherwise the prompt is shown right away.
            if (fragment.viewModel.delayingPrompt) {
                fragment.handler.postDelayed(
                    ShowPromptTask(fragment),
                    600L
                )
            } else fragment.showPrompt()
        }
        return result as AuthResult?
            ?: throw AuthenticationFailedException("Couldn't get the authentication result", 0)
    }

    /**
     * When the scope is already inactive, nothing is decoded or posted and Unit is returned. A
     * source uri takes precedence over an in-memory bitmap.
     */
    private suspend fun runBitmapLoad(scope: CoroutineScope, task: BitmapLoadTask): Any? {
        try {
            if (scope.isActive) {
                val uri = task.uri
                val result = if (uri != null) {
                    BitmapDecoder.decode(
                        task.context,
                        uri,
                        task.cropPoints,
                        task.degreesRotated,
                        task.originalWidth,
                        task.originalHeight,
                        task.fixAspectRatio,
                        task.aspectRatioX,
                        task.aspectRatioY,
                        task.requestedWidth,
                        task.requestedHeight,
                        task.flipHorizontally,
                        task.flipVertically
                    )
                } else {
                    val sourceBitmap = task.bitmap
                    if (sourceBitmap == null) {
                        // Neither a source uri nor a bitmap: report an empty result
                        task.postResult(CropOutcome(null, null, null, 1))
                        // This return skips the resize and save steps below.
                        return Unit
                    }
                    BitmapDecoder.fromBitmap(
                        sourceBitmap,
                        task.cropPoints,
                        task.degreesRotated,
                        task.fixAspectRatio,
                        task.aspectRatioX,
                        task.aspectRatioY,
                        task.flipHorizontally,
                        task.flipVertically
                    )
                }

                val resized = BitmapDecoder.resize(
                    result.bitmap,
                    task.requestedWidth,
                    task.requestedHeight,
                    task.resizeOptions
                )
                // The save runs in a child coroutine that is not awaited, so this method returns
                // before saving finishes. Errors thrown while saving surface in that child
                // coroutine, not in the catch below.
                scope.launch(Dispatchers.IO) { task.saveCroppedBitmap(resized, result) }
            }
        } catch (ex: Exception) {
            // Any failure while decoding or resizing is posted as a CropOutcome that carries the
            // exception and no bitmap.
            task.postResult(CropOutcome(null, null, ex, 1))
        }
        return Unit
    }

    private suspend fun runBitmapDecode(scope: CoroutineScope, task: BitmapDecodeTask): Any? {
        val context = task.context
        val uri = task.uri
        try {
            // Activity is checked before and after the costly decode. Either check returns without
            // posting any result.
            if (!scope.isActive) {
                return Unit
            }
            // Decode the bitmap
            val sampled = BitmapDecoder.decodeSampled(context, uri, task.requestedWidth, task.requestedHeight)
            if (!scope.isActive) {
                return Unit
            }
            val loadedBitmap = sampled.bitmap

            // Read the orientation of the image; any failure leaves it unknown
            val exif = try {
                context.contentResolver.openInputStream(uri)?.use { ExifReader(it) }
            } catch (e: Throwable) {
                null
            }

            // Maps EXIF orientation values to a rotation and flips. For example, 5 gives 90
            // degrees plus a horizontal flip, 7 gives 90 degrees plus a vertical flip, and 2 gives
            // no rotation but a horizontal flip. Any value not handled below leaves the bitmap
            // unrotated and unflipped.
            val orientation = if (exif != null) {
                val exifOrientation = exif.readInt(1, "Orientation")
                val degrees = when (exifOrientation) {
                    3 -> 180
                    5, 6, 7 -> 90
                    8 -> 270
                    else -> 0
                }
                val flipHorizontally = exifOrientation == 2 || exifOrientation == 5
                val flipVertically = exifOrientation == 4 || exifOrientation == 7
                BitmapOrientation(loadedBitmap, degrees, flipHorizontally, flipVertically)
            } else {
                BitmapOrientation(loadedBitmap, 0, false, false)
            }

            val result = BitmapResult(
                uri,
                orientation.bitmap,
                sampled.sampleSize,
                orientation.degrees,
                orientation.flipHorizontally,
                orientation.flipVertically,
                null
            )
            // The result is posted on the main dispatcher, whichever dispatcher this coroutine
            // runs on.
            withContext(Dispatchers.Main) { task.postResult(result) }
        } catch (e: Exception) {
            // On failure the posted result has no bitmap, a sample size of 0, no rotation or
            // flips, and carries the exception.
            val result = BitmapResult(
                uri,
                null,
                0,
                0,
                false,
                false,
                e
            )
            withContext(Dispatchers.Main) { task.postResult(result) }
        }
        return Unit
    }

    /**
     * Builds one batch in which the raw contact insert sits at index 0, followed by one data-row
     * insert per field. For example, two fields give three operations, and both data rows take
     * their RAW_CONTACT_ID from the result of index 0.
     */
    private suspend fun runRawContactInsert(insert: ContactRawInsert, resolver: ContentResolver): Any? {
        val ops = mutableListOf(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.STARRED, insert.starred)
                .build(),
        )
        insert.fields.forEach { builder ->
            val dataOp =
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).apply {
                    // The back reference fills RAW_CONTACT_ID with the id produced by operation 0
                    // when the batch is applied, since that id does not exist yet while the batch
                    // is being built.
                    withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    withValues(builder.toContentValues())
                }.build()
            ops += dataOp
        }

        val results = ContactsBatch.apply(
            resolver,
            ContactsContract.AUTHORITY,
            ops,
        )

        // The first result belongs to the raw contact insert, so its id is the new raw contact id.
        // That id is then mapped to its aggregate contact id, and a failed lookup throws
        // ContactsException.
        val rawContactId = BatchResults.firstId(results)
        return ContactsBatch.findContactId(resolver, rawContactId)
            ?: throw ContactsException("Could not find contactId based on rawContactId", null)
    }

}
