/*
 * Builds and runs contacts provider work: adding data rows, deleting contacts, reading single
 * values, copying photos and serving a contact picker. ContactField supplies a mimetype and data1
 * pair that ContactOperation attaches to a raw contact id; ContactsBatch sends operations through
 * applyBatch, runs queries and reads the first row's value, and BatchResults turns the first batch
 * result into a row id. BlockingCalls runs such blocking resolver work on Dispatchers.IO.
 * ContactPickerHandler queues edit requests in an unbounded channel, then serves them in order by
 * looking up each uri's contact id and completing the waiting session's deferred.
 */
package unnamed

import android.app.Activity
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runInterruptible

internal class ContactsException(message: String, cause: Throwable?) : Exception(message, cause)

internal class ContactUriInput(val uri: Uri)

internal class EditLauncher(private val activity: Activity) {
    /**
     * Starts the system editor for the uri with ACTION_EDIT; nothing comes back to the caller.
     */
    fun launch(input: ContactUriInput) = activity.startActivity(Intent(Intent.ACTION_EDIT, input.uri))
}

/**
 * Fills only MIMETYPE and DATA1 of one data row; other columns stay unset.
 */
internal class ContactField(private val mimeType: String, private val value: String) {
    fun toContentValues() = ContentValues().apply {
        put(Data.MIMETYPE, mimeType)
        put(Data.DATA1, value)
    }
}

internal class ContactRawInsert(val starred: Boolean, val fields: List<ContactField>)

internal class ContactOperation(private val rawContactId: Long, private val field: ContactField) {
    /**
     * Nothing is written until the operation is applied in a batch.
     */
    fun buildOperation(): ContentProviderOperation =
        ContentProviderOperation.newInsert(Data.CONTENT_URI)
            .withValue(Data.RAW_CONTACT_ID, rawContactId)
            .withValues(field.toContentValues())
            .build()
}

internal class ContactDeleteOperation(private val id: String) {
    /**
     * Removes every raw contact whose CONTACT_ID matches; the id is bound as an argument, not
     * pasted into the SQL text.
     */
    fun buildOperation(): ContentProviderOperation =
        ContentProviderOperation.newDelete(RawContacts.CONTENT_URI)
            .withSelection("${RawContacts.CONTACT_ID} = ?", arrayOf(id))
            .build()
}

internal class ContactUriResult(val id: Long)

internal class ContactIdResult(val id: String)

internal object BatchResults {
    /**
     * Reads the trailing numeric segment of the first result's uri, so a result ending in /data/5
     * gives 5; an empty array throws ArrayIndexOutOfBoundsException and a result without a uri
     * throws NullPointerException.
     */
    fun firstId(results: Array<ContentProviderResult>) = ContentUris.parseId(results[0].uri!!)
}

internal class CursorStringReader private constructor() {
    /**
     * getString gives null for an SQL NULL.
     */
    fun read(cursor: Cursor, index: Int): String? = cursor.getString(index)

    companion object {
        val instance = CursorStringReader()
    }
}

internal object ContactsBatch {
    /**
     * The list is copied because applyBatch takes an ArrayList; the batch throws RemoteException
     * or OperationApplicationException on failure.
     */
    fun apply(resolver: ContentResolver, authority: String, operations: List<ContentProviderOperation>) =
        resolver.applyBatch(authority, ArrayList(operations))

    fun query(resolver: ContentResolver, uri: Uri, projection: Array<String>): Cursor =
        resolver.query(uri, projection, null, null, null) ?: throw ContactsException("Query of $uri failed", null)

    fun queryValue(
        resolver: ContentResolver,
        uri: Uri,
        column: String,
        reader: CursorStringReader,
        selection: String?,
        args: Array<String>?,
    ): String? = resolver.query(uri, arrayOf(column), selection, args, null)?.use { cursor ->
        if (cursor.moveToFirst()) reader.read(cursor, cursor.getColumnIndexOrThrow(column)) else null
    }

    /**
     * Gives the contact id as a string, or null when no raw contact has this id.
     */
    fun findContactId(resolver: ContentResolver, rawContactId: Long) = queryValue(
        resolver,
        ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId),
        RawContacts.CONTACT_ID,
        CursorStringReader.instance,
        null,
        null,
    )

    fun copyPhoto(file: File, uri: Uri, resolver: ContentResolver) {
        // A null stream from the resolver throws NullPointerException, and an existing file is
        // overwritten.
        resolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    }
}

internal object BlockingCalls {
    /**
     * Cancelling the coroutine interrupts the blocking thread, and the resulting
     * InterruptedException surfaces as CancellationException.
     */
    suspend fun <T> run(block: () -> T): T = runInterruptible(Dispatchers.IO, block)
}

internal class ContactPhotoTask(val uri: String, val file: File)

internal class ContactEditRequest(val uri: Uri)

internal class PickerSession(val result: CompletableDeferred<ContactIdResult?>)

internal class ContactPickerHandler(private val resolver: ContentResolver) {
    /**
     * The unlimited buffer means trySend never fails for lack of space.
     */
    private val requests = Channel<ContactEditRequest>(Channel.UNLIMITED)

    fun submit(request: ContactEditRequest) {
        requests.trySend(request)
    }

    suspend fun handle(session: PickerSession) {
        // Suspends until a request is queued and takes the oldest first.
        val request = requests.receive()
        val id = ContactsBatch.queryValue(
            resolver, request.uri, ContactsContract.Contacts._ID, CursorStringReader.instance, null, null
        )
        // A uri whose contact is gone gives null; a deferred that is already complete keeps its
        // first value.
        session.result.complete(id?.let(::ContactIdResult))
    }
}

internal class ContactPickRequest(val handler: ContactPickerHandler)
