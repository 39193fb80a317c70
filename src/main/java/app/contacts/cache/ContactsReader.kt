package app.contacts.cache

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.PhoneLookup
import androidx.core.content.ContextCompat
import app.outcome.LoadBlocked
import app.outcome.LoadFailure
import app.outcome.LoadOutcome
import app.outcome.LoadSuccess
import app.result.Err
import app.result.NoPermission
import app.result.ReadResult
import app.result.Success
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class ContactsReader(
    context: Context,
    internal val ioDispatcher: CoroutineDispatcher
) {
    constructor(context: Context) : this(context, Dispatchers.IO)

    /**
     * The application context keeps the reader from holding an Activity.
     */
    private val context = context.applicationContext
    private val contentResolver: ContentResolver = this.context.contentResolver

    fun hasContactsPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
        PackageManager.PERMISSION_GRANTED

    /**
     * Blank entries are dropped and keys are the trimmed numbers, so a caller's untrimmed key
     * finds no entry. Numbers with no match are absent from the map. Cancellation interrupts the
     * blocking query thread.
     */
    suspend fun lookupByNumbers(numbers: Set<String>): Map<String, ContactIdentity> = runInterruptible(ioDispatcher) {
        val cleaned = ArrayList<String>(numbers.size)
        for (raw in numbers) {
            val value = raw.trim()
            if (value.isNotEmpty()) cleaned.add(value)
        }
        // Sorting fixes the query order and the map's iteration order, whatever order the set has.
        cleaned.sort()
        val output = LinkedHashMap<String, ContactIdentity>()
        for (number in cleaned) {
            // Encoding keeps characters such as '#' or '/' inside one path segment.
            val uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
            (contentResolver.query(uri, lookupProjection, null, null, "${PhoneLookup.CONTACT_ID} ASC, ${PhoneLookup.DATA_ID} ASC")
                ?: throw IllegalStateException("The phone lookup provider returned no cursor")).use { cursor ->
                    if (cursor.moveToFirst()) output[number] = cursor.readRow(number, lookupColumns)
                }
        }
        output
    }

    /** Every phone row of the contacts, read off the caller's thread. */
    suspend fun loadIdentitiesSuspend(): ReadResult<List<ContactIdentity>> {
        if (!hasContactsPermission()) return NoPermission
        return try {
            Success(runInterruptible(ioDispatcher) { queryAllContacts(this) })
        } catch (e: CancellationException) {
            throw e
        } catch (e: SecurityException) {
            NoPermission
        } catch (e: Exception) {
            Err(e)
        }
    }

    /** The contact of each address that matches one, keyed by the address. */
    suspend fun loadContacts(addresses: Set<String>): LoadOutcome<Map<String, ContactMetadataRecord>> {
        if (!hasContactsPermission()) return LoadBlocked
        return try {
            LoadSuccess(
                lookupByNumbers(addresses).mapValues { (_, contact) ->
                    ContactMetadataRecord(
                        contact.phoneDataId, contact.contactId, contact.lookupKey, contact.displayName,
                        contact.address, contact.normalizedAddress, contact.photoUri
                    )
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: SecurityException) {
            LoadBlocked
        } catch (e: Exception) {
            LoadFailure(e)
        }
    }

    companion object {
        private val dataColumns = ColumnNames(Phone._ID, Phone.NUMBER, Phone.NORMALIZED_NUMBER)
        private val lookupColumns = ColumnNames(PhoneLookup.DATA_ID, PhoneLookup.NUMBER, PhoneLookup.NORMALIZED_NUMBER)
        private val contactProjection = arrayOf(
            Phone._ID, Phone.CONTACT_ID, Phone.LOOKUP_KEY, Phone.NUMBER, Phone.NORMALIZED_NUMBER,
            Phone.DISPLAY_NAME, Phone.PHOTO_THUMBNAIL_URI
        )
        private val lookupProjection = arrayOf(
            PhoneLookup._ID, PhoneLookup.DATA_ID, PhoneLookup.CONTACT_ID, PhoneLookup.LOOKUP_KEY,
            PhoneLookup.NUMBER, PhoneLookup.NORMALIZED_NUMBER,
            PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_THUMBNAIL_URI
        )

        /**
         * Blocking, and runs on the caller's thread. A contact with several numbers yields one
         * entry per number.
         */
        fun queryAllContacts(reader: ContactsReader): List<ContactIdentity> {
            val cursor = reader.contentResolver.query(
                Phone.CONTENT_URI,
                contactProjection,
                "${Phone.NUMBER} IS NOT NULL",
                null,
                "${Phone.SORT_KEY_PRIMARY} ASC, ${Phone.CONTACT_ID} ASC, ${Phone._ID} ASC"
            ) ?: throw IllegalStateException("The contacts provider returned no cursor")
            cursor.use {
                val results = ArrayList<ContactIdentity>(it.count)
                while (it.moveToNext()) {
                    val source = (it.getString(it.getColumnIndexOrThrow(Phone.NUMBER)) ?: "").trim()
                    // Whitespace-only numbers pass the NOT NULL filter, so they are dropped here.
                    if (source.isEmpty()) continue
                    results.add(it.readRow(source, dataColumns))
                }
                return results
            }
        }

        /**
         * Display name, lookup key and contact id are read through Phone constants for both
         * cursors, so both projections must carry those columns.
         */
        private fun Cursor.readRow(
            source: String,
            columns: ColumnNames
        ): ContactIdentity {
            // Blank addresses fall back to the queried number, blank names to the address.
            val address = getString(getColumnIndexOrThrow(columns.addressColumn))?.trim()?.ifEmpty { null } ?: source
            val displayName = getString(getColumnIndexOrThrow(Phone.DISPLAY_NAME))?.trim()?.ifEmpty { null } ?: address
            val lookupKey = getString(getColumnIndexOrThrow(Phone.LOOKUP_KEY))
                ?: throw IllegalStateException("A contact row did not contain a lookup key")
            check(lookupKey.isNotBlank()) { "A contact row contained a blank lookup key" }
            val phoneDataId = getLong(getColumnIndexOrThrow(columns.idColumn))
            val contactId = getLong(getColumnIndexOrThrow(Phone.CONTACT_ID))
            // Rows with an identifier of zero or below fail the whole read rather than being
            // skipped.
            check(phoneDataId > 0L && contactId > 0L) {
                "A contact row contained an invalid identifier"
            }
            return ContactIdentity(
                phoneDataId = phoneDataId,
                contactId = contactId,
                lookupKey = lookupKey,
                address = address,
                normalizedAddress = getString(getColumnIndexOrThrow(columns.normalizedColumn)),
                displayName = displayName,
                photoUri = getString(getColumnIndexOrThrow(Phone.PHOTO_THUMBNAIL_URI))
            )
        }
    }
}
