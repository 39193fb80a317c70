/*
 * Bundles a set of unrelated deferred jobs behind one ThrowingSupplier: the constructor stores a
 * payload and an integer kind, and invoke() picks a branch by kind, casts the payload to the type
 * that branch expects and returns that branch's result. Many branches are one-line hand-offs, such
 * as running a Callable or Runnable, hashing bytes, cancelling work or building a DAO. Others
 * carry real logic: assembling a retrieved MMS from a multipart PDU, scanning the class path,
 * persisting and reporting delivery-issue corruptions, sizing a memory cache, and decoding raster
 * and SVG images into bitmaps. The dispatcher holds no state beyond those two fields, so the only
 * rule a caller must keep is pairing each kind with the right payload type.
 */
package app.ai.store

import app.bridge.CallbackAdapter

import android.app.ActivityManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.Build

import androidx.lifecycle.U_2
import androidx.lifecycle.e0

import cache.CacheManager
import cache.CacheStrategy

import cancellation.WorkCanceller

import collections.ArrayUtils
import collections.CollectionUtils
import collections.EmptyLists
import collections.EmptyMaps
import collections.EmptySets
import collections.MapUtils

import com.lannerix.jennamessages.ai.AiDatabase_Impl
import com.lannerix.jennamessages.thread.ConversationActivity
import com.google.android.gms.common.api.internal.E_2

import compat.ContextHelper

import core.KeyValuePair
import core.UnexpectedStateException

import database.RoomDatabaseExtKt

import decoding.BitmapSourceDecoder
import decoding.DecodeRotation
import decoding.DrawDefaults
import decoding.ExceptionCapturingSource
import decoding.ExifOrientationPolicy
import decoding.ExifStream
import decoding.ImageResult
import decoding.ImageSource

import app.draft.CorruptionNotice
import delivery.CorruptionResult
import app.draft.DeliveryIssueRepository
import app.draft.EmptyResult

import descriptors.ClassDescriptorBuilder
import descriptors.SerialDescriptorImpl
import descriptors.StructureKinds
import descriptors.TypeDescriptor

import exif.ExifReader

import functions.ThrowingSupplier

import headers.PduHeaders

import holders.SvgResourceHolder

import ids.UuidSource

import images.BitmapResult
import images.ImageOptions

import io.ByteSourceWrapper
import io.InputStreamAdapter
import io.PathFactory

import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap
import java.util.UUID
import java.util.Vector
import java.util.concurrent.Callable

import jobs.JobNotificationHelper
import jobs.JobSchedulerUtils

import app.work.db.JsonElement
import app.work.db.JsonElements
import app.work.db.JsonObject
import app.work.db.WorkSpecQueries

import jsonmodel.JsonCarrier
import jsonmodel.JsonMapNode
import jsonmodel.JsonMapValue

import kotlin.math.roundToInt

import app.messages.MessagingUtils

import app.mms3.DecodedText
import app.mms3.MmsEncodedText
import app.mms3.MmsMessageHeaders
import app.mms3.MmsRetrieveConf
import app.mms3.MmsTransactionId
import app.mms3.UnsupportedCharsetName

import observers.LifecycleComponent
import observers.LifecycleObserverAdapter

import app.mms4.BodylessPdu
import pdu.MmsFormatException
import app.mms4.MmsPart
import app.mms4.MmsUtils
import app.mms4.MultipartPdu

import request.ImageOptionKeys
import request.SizeKeys

import rounding.CharUtils

import app.notification.helpers.MessageUtils

import scanning.ClassPathScanner
import scanning.JarScanner

import serialization.BuilderAction
import serialization.SerializerFactory

import size.DimensionConstraint
import size.SizePrecision

import sqlite.OpenHelperConfig
import sqlite.StorageHelper

import app.invalidation.StorageConfig

import svg.CompletionListener
import svg.ConversationListBinding
import svg.StringConcat
import svg.SvgElement
import svg.SvgLength
import svg.SvgReader
import svg.SvgScanner
import svg.SvgViewBox

import svgdecode.SvgDecoder
import svgdecode.SvgOptionKeys
import svgdecode.SvgRenderer

import svgdoc.SvgDocument

import svgparse.ClosableUtils

import sync.SyncResult

import text.StringSearch
import text.StringSplitter

import work.CancelTarget
import work.JobCleanup
import work.WorkRuntime

/** Runs one of several deferred tasks on [payload]; [kind] selects which one. */
class TaskDispatcher(val payload: Any?, val kind: Int) : ThrowingSupplier {
    /**
     * Fixes kind to 13, so invoke() takes the branch that turns the given PDU into a
     * retrieve-confirmation object; the PDU becomes the payload.
     */
    constructor(mmsUtils: MmsUtils, bodyless: BodylessPdu) : this(bodyless, 13)

    /**
     * Chooses a branch purely by kind, and each branch casts payload to the one type it expects,
     * so a kind paired with a payload of another type fails with ClassCastException at call time.
     * Kinds 0 to 24 have their own branches, and every other value, including negatives, falls to
     * the SVG decode at the end. Branches that only cause a side effect return Unit.
     */
    override fun invoke(): Any? {
        return when (kind) {
            0 -> AiReceivedMessageDao_Impl(payload as AiDatabase_Impl)

            1 -> {
                val descriptor = payload as SerialDescriptorImpl
                // Returns the hash that SerializerFactory computes from the descriptor together
                // with its type arguments.
                SerializerFactory.hashCodeOf(descriptor, descriptor.typeArgs)
            }

            2 -> {
                // Describes kotlin.Unit as an object-kind descriptor with no type parameters; the
                // two checks below encode the rules that a serial name must not be blank and that
                // CLASS kinds go through a different builder.
                val serialKind = StructureKinds.OBJECT
                val typeParameters = arrayOfNulls<TypeDescriptor>(0)
                if (StringSplitter.isBlank("kotlin.Unit")) {
                    throw IllegalArgumentException("Blank serial names are prohibited")
                }
                if (serialKind == StructureKinds.CLASS) {
                    throw IllegalArgumentException("For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead")
                }
                val builder = ClassDescriptorBuilder("kotlin.Unit")
                payload as BuilderAction
                // The element count is read from the builder after construction and is passed
                // along with the builder itself.
                val elementCount = builder.elementNames.size
                SerialDescriptorImpl(
                    "kotlin.Unit",
                    serialKind,
                    elementCount,
                    ArrayUtils.toList(typeParameters),
                    builder
                )
            }

            // Runs the Callable on the caller's thread and returns its result; any exception it
            // throws propagates out of invoke().
            3 -> (payload as Callable<*>).call()

            4 -> {
                (payload as Runnable).run()
                // A Runnable yields no value, so Unit is returned in its place.
                Unit
            }

            // Calls open with the fixed name ":memory:" and returns whatever that call returns.
            5 -> (payload as CompletionListener).open(":memory:")

            6 -> {
                payload as UuidSource
                // Returns a new random (version 4) UUID in its 36-character string form.
                UUID.randomUUID().toString()
            }

            7 -> {
                val pathScanner = payload as ClassPathScanner
                val classLoader = pathScanner.classLoader

                // Directory entries on the class path: resources for the empty name whose URL uses
                // the file protocol become a pair of the scanner's root and the directory path,
                // and mapNotNull drops every other protocol.
                val directoryResources = Collections.list(classLoader.getResources(""))
                    .mapNotNull { url ->
                        if (url.protocol == "file") {
                            val directory = File(url.toURI())
                            KeyValuePair(pathScanner.root, PathFactory.of(directory.toString()))
                        } else {
                            null
                        }
                    }

                // Archive entries: each manifest found marks one jar. For
                // "jar:file:/libs/a.jar!/META-INF/MANIFEST.MF" the separator is the position of
                // '!', and substring(4, separator) drops the "jar:" prefix to leave
                // "file:/libs/a.jar", a URI that File accepts.
                val manifestRoots = Collections.list(classLoader.getResources("META-INF/MANIFEST.MF"))
                    .mapNotNull { url ->
                        val urlString = url.toString()

                        val archiveSeparator = if (StringSearch.startsWith(urlString, "jar:file:", false)) {
                            StringSplitter.indexOf(6, urlString, "!")
                        } else {
                            -1
                        }

                        // URLs that do not start with jar:file: or that lack the '!' separator are
                        // skipped.
                        if (archiveSeparator != -1) {
                            val uri = URI.create(urlString.substring(4, archiveSeparator))
                            val archivePath = PathFactory.of(File(uri).toString())

                            // Each jar pairs what JarScanner finds in it under the scanner's root
                            // with the shared rootPath.
                            KeyValuePair(
                                JarScanner.scan(archivePath, pathScanner.root, WorkSpecQueries(6)),
                                ClassPathScanner.rootPath
                            )
                        } else {
                            null
                        }
                    }

                // Directories come first in the combined list and jar entries follow, each group
                // in the order the class loader returned them.
                CollectionUtils.plus(directoryResources, manifestRoots)
            }

            8 -> {
                val component = payload as LifecycleComponent
                component.g().a(LifecycleObserverAdapter(component, 0))
                Unit
            }

            9 -> {
                // Hashes the raw header bytes with SHA-256 and returns the 32-byte digest; the
                // header value must be a ByteArray or the cast fails.
                val messageDigester = MessageDigest.getInstance("SHA-256")

                messageDigester.digest((payload as PduHeaders).value as ByteArray)
            }

            10 -> {
                // Scans for delivery issues and turns the outcome into one of three results:
                // EmptyResult when nothing can be reported, CorruptionResult(null) when neither a
                // notice nor leftover entries exist, or a result that carries the stored notice.
                val repo = payload as DeliveryIssueRepository
                val issues = repo.scanIssues()
                val corruptions = issues.corruptions
                val empty = corruptions.isEmpty()
                var result: Any? = EmptyResult
                val store = repo.store
                val prefs = repo.prefs

                // New corruptions are written through one editor and committed synchronously; if
                // commit() reports failure, the branch returns EmptyResult at once, before any
                // notice is read.
                if (!empty) {
                    val editor = prefs.edit()
                    store.persistCorruptions(editor, corruptions, issues.unaddressableCorruptionDetected, EmptySets)
                    if (!editor.commit()) {
                        return result
                    }
                }

                // Whether the notice key is present decides the path: if absent, the store is
                // either clean or holds leftover fragments; if present, a notice can be read back.
                if (!prefs.contains("delivery_issue_corruption_notice")) {
                    val noticeKeys = prefs.all.keys

                    // Leftover corruption entries without a notice leave the result empty.
                    if (noticeKeys.any { key ->
                            StringSearch.startsWith(key, "delivery_issue_corruption_detail_", false) ||
                                key == "delivery_issue_corruption_unaddressable" ||
                                key == "delivery_issue_corruption_notice.omitted_detail_count" ||
                                key == "delivery_issue_corruption_notice.tombstones" ||
                                key == "delivery_issue_corruption_notice.tombstone_overflow"
                        }
                    ) {
                        return result
                    }
                    // Reached only when none of the corruption keys exist, giving a result with no
                    // notice.
                    result = CorruptionResult(null)
                } else {
                    // If the notice key exists but readCorruptionNotice returns null, result stays
                    // EmptyResult.
                    val notice = store.readCorruptionNotice()
                    if (notice != null) {
                        val firstRecordedAtMillis = notice.firstRecordedAtMillis
                        val lastRecordedAtMillis = notice.lastRecordedAtMillis
                        val totalCount = notice.totalCount

                        // Copies the first and last recorded times and the total count into a
                        // fresh CorruptionNotice.
                        result = CorruptionResult(
                            CorruptionNotice(
                                firstRecordedAtMillis,
                                lastRecordedAtMillis,
                                totalCount
                            )
                        )
                    }
                }
                result
            }

            // Returns an iterator over the elements of the array payload.
            11 -> (payload as Array<*>).iterator()

            12 -> {
                val config = payload as OpenHelperConfig
                // The no-backup directory is used only when a file name is given and noBackup is
                // set; the name then becomes an absolute path under Context.noBackupFilesDir.
                // Otherwise the name is handed to the helper unchanged, null included.
                val helper: SQLiteOpenHelper = if (config.fileName != null && config.noBackup) {
                    val noBackupFilesDir = config.context.noBackupFilesDir
                    val absolutePath = File(noBackupFilesDir, config.fileName).absolutePath
                    StorageHelper(
                        config.context,
                        absolutePath,
                        CallbackAdapter(22),
                        config.config,
                        config.allowDowngrade
                    )
                } else {
                    StorageHelper(
                        config.context,
                        config.fileName,
                        CallbackAdapter(22),
                        config.config,
                        config.allowDowngrade
                    )
                }
                // Write-ahead logging is set on whichever helper was built, before it is returned
                // to the caller.
                helper.setWriteAheadLoggingEnabled(config.writeAheadLogging)
                helper
            }

            13 -> {
                val pdu = payload as MultipartPdu

                // A negative value under key 133 counts as a missing date and aborts the parse
                // with MmsFormatException.
                val date = pdu.header.longValue(133)
                if (date < 0L) {
                    throw MmsFormatException("Date is missing or negative", 0)
                }
                val header = pdu.header
                val sender = MmsUtils.decodeAddress(header.encodedString(137), true)

                val subject = header.encodedString(150)
                // The subject keeps its raw bytes, its charset and the decode outcome together; a
                // charset of 0 is stored as null, and decoding then receives no charset.
                val encodedSubject = if (subject == null) {
                    null
                } else {
                    val rawCharset = subject.characterSet
                    val charset: Int? = if (rawCharset == 0) null else rawCharset
                    val encodedText = subject.textBytes()

                    MmsEncodedText(
                        encodedText,
                        charset,
                        MmsUtils.decodeTextValue(encodedText, charset)
                    )
                }

                // The three recipient lists are each decoded from their own header key. The
                // message and transaction ids are kept as Latin-1 strings, and the raw transaction
                // id bytes are kept as well.
                val toRecipients = MmsUtils.decodeAddresses(header.encodedStrings(151))
                val ccRecipients = MmsUtils.decodeAddresses(header.encodedStrings(130))
                val bccRecipients = MmsUtils.decodeAddresses(header.encodedStrings(129))
                val transactionIdBytes = header.bytes(152)
                val messageId = MmsUtils.latin1String(header.bytes(139))
                val transactionId = MmsUtils.latin1String(transactionIdBytes)
                val contentType = MmsUtils.requireText("Content-Type", pdu.header.bytes(132))
                // decodedSubject is set only when the subject decoded into DecodedText; any other
                // decode outcome leaves it null, while encodedSubject still holds that outcome.
                val decodedSubject = (encodedSubject?.decodeResult as? DecodedText)?.text

                // Each address list keeps only recipients whose address is non-null, in header
                // order; the decoded recipient objects are passed on unchanged next to them.
                val msisdnRecipients = ArrayList<String>()

                for (recipient in toRecipients) {
                    recipient.address?.let { msisdnRecipients.add(it) }
                }

                val macRecipients = ArrayList<String>()

                for (recipient in ccRecipients) {
                    recipient.address?.let { macRecipients.add(it) }
                }

                val iccRecipients = ArrayList<String>()

                for (recipient in bccRecipients) {
                    recipient.address?.let { iccRecipients.add(it) }
                }

                // Bundles both the plain address strings and the decoded recipient lists into the
                // front matter.
                val baseFrontMatter = ConversationListBinding(msisdnRecipients, macRecipients, iccRecipients, toRecipients, ccRecipients, bccRecipients)
                // A PDU without a body is rejected before any part is read.
                val body = pdu.body ?: throw MmsFormatException("Multipart MMS has no body", 0)
                val parts = body.parts as Vector<*>
                val partCount = parts.size

                // Parts are decoded in body order, so the index in every error message matches the
                // part's position.
                val decodedParts = ArrayList<MmsMessageHeaders>(partCount).apply {
                    for (index in 0 until partCount) {
                        val part = parts[index] as MmsPart
                        val contentTypeBytes = part.typeBytes()

                        val partContentType = MmsUtils.requireText("part[$index].Content-Type", contentTypeBytes)

                        // A missing or zero charset under key 129 becomes null.
                        val charsetValue = part.headers[129] as Int?
                        val rawCharset = charsetValue ?: 0
                        val partCharset: Int? = if (rawCharset == 0) null else rawCharset
                        // copyOf takes a separate copy of copyData, so the unsupported-charset
                        // record does not share the part's array.
                        val partLegacyCharset = part.copyData
                        val partLegacyCharsetValue = partLegacyCharset?.copyOf()
                        // A part with no inline data stops the whole decode with an
                        // MmsFormatException naming its index.
                        val encodedPartValue = part.rawData
                            ?: throw MmsFormatException(StringConcat.surround(index, "part[", "] has no inline data"))

                        // Only text content types are decoded. When copyData is present, the
                        // charset is recorded as unsupported instead of decoding; otherwise the
                        // data is decoded with the part charset. Non-text parts get null.
                        val decodeTextValue = if (MmsUtils.isTextContentType(partContentType)) {
                            if (partLegacyCharsetValue == null)
                                MmsUtils.decodeTextValue(encodedPartValue, partCharset)
                            else
                                UnsupportedCharsetName(partLegacyCharsetValue)
                        } else
                            null

                        // The part's data is handed over and cleared on the part.
                        val partData = part.rawData?.apply { part.rawData = null } ?: error("Required value was null.")

                        // Stores the taken data, the charset, the decoded text when there is one,
                        // the Latin-1 forms of the headers under keys 151 and 152, the id, the
                        // location and the full decode outcome.
                        add(
                            MmsMessageHeaders(
                                partContentType,
                                partData,
                                partCharset,
                                (decodeTextValue as? DecodedText)?.text,
                                MmsUtils.latin1String(part.headers[151] as ByteArray?),
                                MmsUtils.latin1String(part.headers[152] as ByteArray?),
                                MmsUtils.latin1String(part.idBytes()),
                                MmsUtils.latin1String(part.locationBytes()),
                                decodeTextValue
                            )
                        )
                    }
                }

                // A status of 0 is stored as null, the same convention used for charsets.
                val rawResponseStatus = header.intValue(153)
                val responseStatus: Int? = if (rawResponseStatus == 0) null else rawResponseStatus

                // The transaction id wrapper is built only when its bytes exist.
                MmsRetrieveConf(
                    messageId,
                    transactionId,
                    date,
                    contentType,
                    decodedSubject,
                    baseFrontMatter,
                    decodedParts,
                    responseStatus,
                    sender,
                    encodedSubject,
                    transactionIdBytes?.let(::MmsTransactionId)
                )
            }

            14 -> U_2.f(payload as e0)

            15 -> {
                WorkCanceller.cancel(payload as CancelTarget)
                Unit
            }

            16 -> {
                // Clears scheduled work in a fixed order: scheduler jobs are cancelled first, then
                // a database transaction runs, then JobCleanup.reschedule runs against the same
                // database.
                val runtime = payload as WorkRuntime
                val sdkInt = Build.VERSION.SDK_INT
                val applicationContext = runtime.context

                // From API 34, the helper's scheduler is also cleared with cancelAll before the
                // per-job cancellation below.
                if (sdkInt >= 34) {
                    JobNotificationHelper.scheduler(applicationContext).cancelAll()
                }

                val jobScheduler = applicationContext.getSystemService("jobscheduler") as JobScheduler?

                val jobs = JobSchedulerUtils.pendingJobs(applicationContext, jobScheduler)
                // A null or empty pending list skips cancellation; otherwise each listed job is
                // cancelled by its JobInfo id.
                if (jobs != null && !jobs.isEmpty()) {
                    for (job in jobs) {
                        JobSchedulerUtils.cancelJob(jobScheduler, (job as JobInfo).id)
                    }
                }

                // The work-spec DAO's database runs WorkSpecQueries(28) inside a transaction, with
                // the flags false and true, before rescheduling.
                val database = runtime.database
                val workSpecDao = database.w()

                (RoomDatabaseExtKt.withTransaction(
                    workSpecDao.roomDatabase,
                    false,
                    true,
                    WorkSpecQueries(28)
                ) as Number).toInt()

                // Rescheduling uses the runtime's work id and config once cancellation and the
                // transaction have finished.
                JobCleanup.reschedule(
                    runtime.workId,
                    database,
                    runtime.config
                )

                Unit
            }

            17 -> {
                (payload as ConversationActivity).stopRecording()
                Unit
            }

            18 -> {
                (payload as ThrowingSupplier).invoke()
                Unit
            }

            // Each item of the "elements" entry is converted to an object and wrapped in a
            // JsonMapNode, keeping array order.
            19 -> JsonElements
                .asItems(MapUtils.getValue((payload as JsonCarrier).json, "elements") as JsonElement)
                .map { jsonElement ->
                    JsonMapNode(JsonElements.asObject(jsonElement))
                }

            20 -> {
                // A missing "variants" key yields an empty map. Otherwise each entry's value is
                // converted to an object and wrapped, keyed by its name in iteration order, and
                // the map is returned read-only.
                val variants = LinkedHashMap<String, Any>()
                val variantsElement = (payload as JsonObject).get("variants") as JsonElement?
                val variantsObject = if (variantsElement != null) {
                    JsonElements.asObject(variantsElement)
                } else {
                    JsonObject(EmptyMaps)
                }
                for (entry in variantsObject.content.entries) {
                    variants[entry.key as String] = JsonMapValue(JsonElements.asObject(entry.value as JsonElement))
                }
                MapUtils.toReadOnlyMap(variants)
            }

            21 -> {
                // Works like the elements branch, but a missing "children" key gives the shared
                // empty list instead of failing.
                val children = (payload as JsonMapNode).fields.get("children") as JsonElement?
                if (children != null) {
                    JsonElements
                        .asItems(children)
                        .map { jsonElement ->
                            JsonMapNode(JsonElements.asObject(jsonElement))
                        }
                } else {
                    EmptyLists
                }
            }

            22 -> MessagingUtils.singletonList2(payload as KeyValuePair<*, *>)

            23 -> {
                // Sizes the in-memory cache from the device's memory class. For example,
                // memoryClass 256 with percent 0.2 gives 0.2 × 256 × 1048576 = 53687091 bytes,
                // while a low-RAM device with memoryClass 128 and 0.15 gets 20132659 bytes.
                val applicationContext = (payload as SyncResult).context as Context

                // percent starts at 0.2 and drops to 0.15 on low-RAM devices; if the
                // ActivityManager lookup throws, including the NullPointerException from !!, the
                // exception is dropped and 0.2 stays.
                var percent = 0.2
                try {
                    val activityManager = ContextHelper.getSystemService(applicationContext, ActivityManager::class.java)!!
                    if (activityManager.isLowRamDevice) {
                        percent = 0.15
                    }
                } catch (e: Exception) {
                }

                require(0.0 <= percent && percent <= 1.0) { "percent must be in the range [0.0, 1.0]." }

                val loggingConfig = StorageConfig(9, 0.toByte())

                // 256 is the fallback when the lookup fails. When bit 0x100000 is set in
                // applicationInfo.flags, the large memory class is read instead of the normal one.
                var memoryClass = 256
                try {
                    val activityManager = ContextHelper.getSystemService(applicationContext, ActivityManager::class.java)!!
                    memoryClass = if ((applicationContext.applicationInfo.flags and 0x100000) != 0) {
                        activityManager.largeMemoryClass
                    } else {
                        activityManager.memoryClass
                    }
                } catch (e: Exception) {
                }

                // memoryClass is in megabytes and is multiplied as a Long, so large classes cannot
                // overflow Int before the percentage is applied; toLong() then truncates the
                // fraction.
                val svgCacheSize = (percent * (memoryClass * 1048576L)).toLong()

                // A positive size selects the sized SvgResourceHolder; a size of 0 or less picks
                // the other strategy.
                val svgCacheStrategy: CacheStrategy = if (svgCacheSize > 0L) {
                    SvgResourceHolder(svgCacheSize, loggingConfig)
                } else {
                    E_2(loggingConfig)
                }

                // Both the chosen strategy and the manager share the same loggingConfig.
                CacheManager(svgCacheStrategy, loggingConfig)
            }

            24 -> {
                // Decodes a raster image in two passes over one source. A bounds-only pass fills
                // outWidth, outHeight, outMimeType and outConfig; options are then set from those
                // values and the request; a second pass decodes the pixels.
                val options = BitmapFactory.Options()
                val decoder = payload as BitmapSourceDecoder
                val imageResult = (decoder.source as ImageSource).bufferedSource()
                // Read errors are recorded by the capturing wrapper and rethrown after each pass,
                // so a failed read surfaces as its own exception.
                val capturingSource = ExceptionCapturingSource(imageResult)
                val originalImageSource = MessagingUtils.toReader(capturingSource)
                // With inJustDecodeBounds set, decodeStream allocates no pixels and only fills the
                // out fields of options.
                options.inJustDecodeBounds = true

                // The bounds pass and the EXIF pass each read through a new ByteSourceWrapper
                // around the source, while the final decode uses originalImageSource directly.
                val boundsSource = MessagingUtils.toReader(ByteSourceWrapper(originalImageSource))
                BitmapFactory.decodeStream(InputStreamAdapter(boundsSource, 1), null, options)
                capturingSource.error?.let { thrownError -> throw thrownError }

                // Cleared before the real decode; if it stayed set, the second pass would also
                // return no bitmap.
                options.inJustDecodeBounds = false

                val newPaintInstance = DrawDefaults.paint
                val outMimeType = options.outMimeType
                decoder.exifPolicy as ExifOrientationPolicy

                // EXIF orientation is read only for JPEG, WebP, HEIC and HEIF; any other or
                // unknown MIME type gets no rotation and no flip.
                val rotation = if (outMimeType != null &&
                    (outMimeType == "image/jpeg" || outMimeType == "image/webp" ||
                        outMimeType == "image/heic" || outMimeType == "image/heif")
                ) {
                    val exifSource = MessagingUtils.toReader(ByteSourceWrapper(originalImageSource))
                    val inputStream = InputStreamAdapter(exifSource, 1)
                    val exif = ExifReader(ExifStream(inputStream))

                    // A missing Orientation tag, or one that fails to parse, counts as 1, which
                    // maps to no flip and 0 degrees.
                    val flipTag = exif.getAttribute("Orientation")
                    val flipOrientation = if (flipTag != null) {
                        try {
                            flipTag.intValue(exif.byteOrder)
                        } catch (e: NumberFormatException) {
                            1
                        }
                    } else {
                        1
                    }
                    // Values 2, 4, 5 and 7 mean mirrored; the next lookup reads the same tag again
                    // to get the angle.
                    val flipped = flipOrientation == 2 || flipOrientation == 7 ||
                        flipOrientation == 4 || flipOrientation == 5

                    val rotationTag = exif.getAttribute("Orientation")
                    val orientation = if (rotationTag != null) {
                        try {
                            rotationTag.intValue(exif.byteOrder)
                        } catch (e: NumberFormatException) {
                            1
                        }
                    } else {
                        1
                    }

                    // Maps orientation to an angle: 3 and 4 give 180, 5 and 8 give 270, and 6 and
                    // 7 give 90, so 7 becomes a flip plus 90 degrees.
                    val degrees = when (orientation) {
                        3, 4 -> 180
                        5, 8 -> 270
                        6, 7 -> 90
                        else -> 0
                    }
                    DecodeRotation(degrees, flipped)
                } else {
                    DecodeRotation.NONE
                }

                // A read error from the EXIF pass is raised before any decode options are applied.
                capturingSource.error?.let { thrownError -> throw thrownError }

                // The decoded bitmap is requested immutable. The preferred color space is set only
                // when the request has one; otherwise the decoder's default applies.
                options.inMutable = false
                val imageOptions = decoder.params
                if (ImageOptions.get(imageOptions, ImageOptionKeys.colorSpace) as ColorSpace? != null) {
                    options.inPreferredColorSpace =
                        ImageOptions.get(imageOptions, ImageOptionKeys.colorSpace) as ColorSpace?
                }
                // The premultiplied and allowRgb565 options are cast to non-null Boolean, so both
                // must be present in imageOptions.
                options.inPremultiplied =
                    ImageOptions.get(imageOptions, ImageOptionKeys.premultiplied) as Boolean

                // preferredConfig may start as null, meaning no preference.
                var preferredConfig =
                    ImageOptions.get(imageOptions, ImageOptionKeys.bitmapConfig) as Bitmap.Config?
                val degrees = rotation.degrees
                val flip = rotation.flip

                // Rotating or flipping draws the bitmap, so a hardware config is not usable.
                if ((flip || degrees > 0) &&
                    (preferredConfig == null || preferredConfig == Bitmap.Config.HARDWARE)
                ) {
                    preferredConfig = Bitmap.Config.ARGB_8888
                }
                // RGB_565 replaces ARGB_8888 only for JPEG and only when the request allows it, so
                // a rotated JPEG that was forced to ARGB_8888 also drops to RGB_565 here.
                if (ImageOptions.get(imageOptions, ImageOptionKeys.allowRgb565) as Boolean &&
                    preferredConfig == Bitmap.Config.ARGB_8888 &&
                    options.outMimeType == "image/jpeg"
                ) {
                    preferredConfig = Bitmap.Config.RGB_565
                }

                // If the bounds pass reported RGBA_F16, that config is kept unless HARDWARE was
                // chosen; otherwise preferredConfig, possibly null, is used.
                options.inPreferredConfig =
                    if (options.outConfig == Bitmap.Config.RGBA_F16 &&
                        preferredConfig != Bitmap.Config.HARDWARE
                    ) {
                        Bitmap.Config.RGBA_F16
                    } else {
                        preferredConfig
                    }

                val outWidth = options.outWidth
                val outHeight = options.outHeight
                // Bounds of zero or less skip sizing, and the image decodes at full size with no
                // sampling or scaling.
                if (outWidth > 0 && outHeight > 0) {
                    // For 90 and 270 degrees, width and height are swapped so the target size is
                    // computed for the image as it will look after rotation.
                    val srcWidth = if (degrees != 90 && degrees != 270) outWidth else outHeight
                    val srcHeight = if (degrees != 90 && degrees != 270) outHeight else outWidth

                    val maxSize = ImageOptions.get(imageOptions, SizeKeys.maxBitmapSize) as DimensionConstraint?
                    val size = MessageUtils.computeDstSize(
                        srcWidth,
                        srcHeight,
                        imageOptions.size,
                        imageOptions.scale,
                        maxSize
                    )

                    // The high 32 bits hold the width, the low 32 bits the height.
                    val dstWidth = (size shr 32).toInt()
                    val dstHeight = (size and 0xFFFFFFFFL).toInt()

                    // Worked example: a 3000×2000 source with a 1000×667 target gives widthSample
                    // highestOneBit(3) = 2 and heightSample highestOneBit(2) = 2, so sampleSize is
                    // 2 and the decoder reads a 1500×1000 image. highestOneBit keeps the sample a
                    // power of two.
                    val widthSample = Integer.highestOneBit(srcWidth / dstWidth)
                    val heightSample = Integer.highestOneBit(srcHeight / dstHeight)
                    // Ordinal 0 takes the smaller sample and ordinal 1 the larger, so ordinal 1
                    // may shrink further in the decoder, while ordinal 0 keeps more pixels; any
                    // other ordinal throws.
                    var sampleSize = when (imageOptions.scale.ordinal) {
                        0 -> Math.min(widthSample, heightSample)
                        1 -> Math.max(widthSample, heightSample)
                        else -> throw UnexpectedStateException()
                    }
                    // A target larger than the source makes both quotients 0, and highestOneBit(0)
                    // is 0, so the sample is raised to 1.
                    if (sampleSize < 1) {
                        sampleSize = 1
                    }
                    options.inSampleSize = sampleSize

                    val sample = sampleSize.toDouble()
                    // These are the scale factors left after sampling. In the example, scaleX =
                    // 1000 / (3000 / 2) ≈ 0.667 and scaleY = 667 / (2000 / 2) = 0.667.
                    val scaleX = dstWidth / (srcWidth / sample)
                    val scaleY = dstHeight / (srcHeight / sample)
                    // Ordinal 0 takes the larger factor so the result covers the target; ordinal 1
                    // takes the smaller so the result fits inside it.
                    var scale = when (imageOptions.scale.ordinal) {
                        0 -> Math.max(scaleX, scaleY)
                        1 -> Math.min(scaleX, scaleY)
                        else -> throw UnexpectedStateException()
                    }
                    // INEXACT precision never upscales past the sampled size, because scale is
                    // capped at 1.
                    if (imageOptions.precision == SizePrecision.INEXACT && scale > 1.0) {
                        scale = 1.0
                    }

                    val unscaled = scale == 1.0
                    options.inScaled = !unscaled

                    // BitmapFactory scales by inTargetDensity / inDensity, so one density is
                    // pinned at Int.MAX_VALUE and the other is derived from scale to keep the most
                    // precision. For 0.667, inDensity is Int.MAX_VALUE and inTargetDensity rounds
                    // to about 0.667 of it.
                    if (!unscaled) {
                        if (scale > 1.0) {
                            options.inDensity = CharUtils.roundToInt(Int.MAX_VALUE / scale)
                            options.inTargetDensity = Int.MAX_VALUE
                        } else {
                            options.inDensity = Int.MAX_VALUE
                            options.inTargetDensity = CharUtils.roundToInt(Int.MAX_VALUE * scale)
                        }
                    }
                } else {
                    options.inSampleSize = 1
                    options.inScaled = false
                }

                // The final decode consumes originalImageSource and closes it through use.
                val decoded = originalImageSource.use { byteSource ->
                    BitmapFactory.decodeStream(InputStreamAdapter(byteSource, 1), null, options)
                }
                // Read errors are checked before the null-bitmap check, so the message below is
                // reached only when the read itself succeeded.
                capturingSource.error?.let { thrownError -> throw thrownError }
                check(decoded != null) {
                    "BitmapFactory returned a null bitmap. Often this means BitmapFactory could not decode the image data read from the image source (e.g. network, disk, or memory) as it's not encoded as a valid image format."
                }

                var bitmap: Bitmap = decoded
                val context = imageOptions.context
                // The bitmap is tagged with the screen density of the request's context, the same
                // context whose resources wrap the drawable at the end.
                bitmap.setDensity(context.resources.displayMetrics.densityDpi)

                // rotate, flip (whenever applicable)
                if (flip || degrees > 0) {
                    // The flip is applied before the rotation, both about the centre; for example,
                    // orientation 7 mirrors horizontally and then turns 90 degrees.
                    val matrix = Matrix()
                    val px = bitmap.width / 2f
                    val py = bitmap.height / 2f

                    if (flip) {
                        matrix.postScale(-1f, 1f, px, py)
                    }

                    if (degrees > 0) {
                        matrix.postRotate(degrees.toFloat(), px, py)
                    }

                    // Calculate the bounds of the rotated bitmap.
                    val rectAfterMatrix = RectF(0F, 0F, bitmap.width.toFloat(), bitmap.height.toFloat())
                    // For a 100×50 bitmap turned 90 degrees about (50, 25), mapRect gives left 25,
                    // top -25, right 75 and bottom 75.
                    matrix.mapRect(rectAfterMatrix)

                    // Post matrix translation to ensure edges don't get cut off.
                    if (rectAfterMatrix.left != 0f || rectAfterMatrix.top != 0f) {
                        // In that example the translation is (-25, 25), which moves the content to
                        // 0..50 × 0..100, matching the swapped 50×100 target bitmap.
                        matrix.postTranslate(-rectAfterMatrix.left, -rectAfterMatrix.top)
                    }

                    // For quarter turns the new bitmap swaps width and height; it keeps the source
                    // config, falling back to ARGB_8888 when the source has none.
                    val rotatedBitmap =
                        if (degrees != 90 && degrees != 270) {
                            Bitmap.createBitmap(
                                bitmap.width,
                                bitmap.height,
                                bitmap.config ?: Bitmap.Config.ARGB_8888
                            )
                        } else {
                            Bitmap.createBitmap(
                                bitmap.height,
                                bitmap.width,
                                bitmap.config ?: Bitmap.Config.ARGB_8888
                            )
                        }

                    // The rotated copy is drawn with the shared default paint from DrawDefaults.
                    Canvas(rotatedBitmap).drawBitmap(bitmap, matrix, newPaintInstance)

                    // The source bitmap is recycled right after drawing, so only the rotated copy
                    // may be used from here on.
                    bitmap.recycle()
                    bitmap = rotatedBitmap
                }

                val resources = context.resources
                val image = ImageOptions.wrap(BitmapDrawable(resources, bitmap))
                // The result is flagged as sampled when the decoder subsampled or density-scaled
                // the image; a full-size, unscaled decode is flagged false.
                val sampled = options.inSampleSize > 1 || options.inScaled
                ImageResult(image, sampled)
            }

            else -> {
                // Any other kind decodes an SVG. The document is parsed, sized to the target,
                // given a viewBox and 100% width and height, optionally styled by CSS from the
                // options, and rendered into a new bitmap.
                val decoder = payload as SvgDecoder
                val svgSource = decoder.source.bufferedSource()
                // The source is closed once parsing ends, whether parsing succeeds or throws.
                val handler = svgSource.use { byteSource -> ClosableUtils.readDocument(byteSource) }

                // A document with no root element is rejected with IllegalArgumentException.
                val root = (handler.document as SvgDocument).rootElement as SvgElement?
                    ?: throw IllegalArgumentException("SVG document is empty")

                // find value of viewBox (find viewport)
                val viewBox = root.viewBox
                // The viewBox becomes a rectangle from x and y to right() and bottom(); a missing
                // viewBox leaves the viewport null.
                val viewport: RectF? = if (viewBox == null) {
                    null
                } else {
                    RectF(
                        viewBox.x,
                        viewBox.y,
                        viewBox.right(),
                        viewBox.bottom()
                    )
                }

                val viewportArr: FloatArray? = viewport?.let {
                    floatArrayOf(
                        it.left,
                        it.top,
                        it.right,
                        it.bottom
                    )
                }

                val document = handler.document as SvgDocument
                val srcWidth: Float
                val srcHeight: Float

                // With a viewBox, the source size is its right minus left and bottom minus top;
                // without one, it is the width and height of the document bounds.
                if (viewportArr != null) {
                    srcWidth = viewportArr[2] - viewportArr[0]
                    srcHeight = viewportArr[3] - viewportArr[1]
                } else {
                    if (document.rootElement as SvgElement? == null) {
                        throw IllegalArgumentException("SVG document is empty")
                    }
                    srcWidth = document.documentBounds().width

                    if (document.rootElement as SvgElement? == null) {
                        throw IllegalArgumentException("SVG document is empty")
                    }
                    srcHeight = document.documentBounds().height
                }

                // For each axis, a size of zero or less falls back to 512 pixels when the target
                // size is requested.
                val srcIntWidth = if (srcWidth > 0f) srcWidth.roundToInt() else 512
                val srcIntHeight = if (srcHeight > 0f) srcHeight.roundToInt() else 512

                val params = decoder.params
                val size = MessageUtils.computeDstSize(
                    srcIntWidth,
                    srcIntHeight,
                    params.size,
                    params.scale,
                    ImageOptions.get(params, SizeKeys.maxBitmapSize) as DimensionConstraint?
                )

                // Unpacked the same way as in the raster branch; for example, a packed value of
                // (100L shl 32) or 50 gives 100×50.
                var dstWidth = (size shr 32).toInt()
                var dstHeight = (size and 0xFFFFFFFFL).toInt()

                // The target is reshaped to the document's aspect ratio only when the source size
                // is real; with the 512 fallback, the computed size is kept as is.
                if (srcWidth > 0f && srcHeight > 0f) {
                    // calculate scale factor so that document scales
                    // desired destination pixel coords
                    val scaleX = dstWidth / srcWidth
                    val scaleY = dstHeight / srcHeight

                    // Example: a 24×24 document with a 100×50 target gives scaleX ≈ 4.17 and
                    // scaleY ≈ 2.08. Ordinal 0 takes 4.17 and yields roughly 100×100, ordinal 1
                    // takes 2.08 and yields roughly 50×50, and toInt truncates any fraction.
                    val scale = when (params.scale.ordinal) {
                        0 -> Math.max(scaleX, scaleY)
                        1 -> Math.min(scaleX, scaleY)
                        else -> throw UnexpectedStateException()
                    }

                    dstWidth = (scale * srcWidth).toInt()
                    dstHeight = (scale * srcHeight).toInt()

                    // Without a viewBox, one spanning (0, 0) to the measured size is set on the
                    // root, giving the document an explicit coordinate box of srcWidth ×
                    // srcHeight.
                    if (viewportArr == null) {
                        val bounds = floatArrayOf(0f, 0f, srcWidth, srcHeight)
                        val left = bounds[0]
                        val top = bounds[1]
                        val width = bounds[2] - left
                        val height = bounds[3] - top

                        val element = document.rootElement as SvgElement?
                            ?: throw IllegalArgumentException("SVG document is empty")
                        element.viewBox = SvgViewBox(left, top, width, height)
                    }
                }

                // Root width and height become 100%, so the document takes the size of the surface
                // it is rendered onto rather than its own.
                val widthElement = document.rootElement as SvgElement?
                    ?: throw IllegalArgumentException("SVG document is empty")
                widthElement.width = SvgLength.parse("100%")

                val heightElement = document.rootElement as SvgElement?
                    ?: throw IllegalArgumentException("SVG document is empty")
                heightElement.height = SvgLength.parse("100%")

                val optionsCss = ImageOptions.get(params, SvgOptionKeys.css) as String?

                if (optionsCss != null) {
                    val stylesheet = CompletionListener(0)
                    val reader = SvgReader(2)
                    val scanner = SvgScanner(optionsCss)
                    scanner.skipWhitespace()
                    stylesheet.rules = reader.parse(scanner)
                    handler.stylesheet = stylesheet
                }

                val svgRenderer = SvgRenderer(
                    document,
                    handler.stylesheet as CompletionListener?,
                    dstWidth,
                    dstHeight
                )

                // The bitmap is always ARGB_8888 at the final target size, and the SVG result is
                // always flagged true.
                val bitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888)
                svgRenderer.render(Canvas(bitmap))

                ImageResult(BitmapResult(bitmap), true)
            }
        }
    }
}
