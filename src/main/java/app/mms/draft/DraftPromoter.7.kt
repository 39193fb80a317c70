package app.mms.draft

import android.app.AppOpsManager
import android.content.ContentUris
import android.content.Context
import android.os.Binder
import android.os.Process
import android.provider.Telephony
import guards.PromotionGuards
import java.util.Objects
import java.util.concurrent.CancellationException
import mms.ChildDeliveryStatus
import app.mms2.DraftCommitOutcomeUnknown
import mms.EmptyPromotionMarker
import app.mms2.EndPromotionMarker
import app.mms2.MmsPartIo
import app.mms2.MmsTextDraftPromotionEvidence
import app.mms2.MmsTextDraftRepository
import app.mms2.NextPromotionMarker
import mms.NoMigrationMarker
import mms.ParsedRecord
import app.mms2.PromotionChildSlot
import app.mms2.PromotionIndexMarker
import app.mms2.PromotionMarker
import app.mms2.SizeLimitException
import app.mms2.TextDraftPartRow
import app.mms2.TransactionException
import app.mms2.UnexpectedFailure

abstract class DraftPromoter {
    companion object {
        @JvmField
        var shared: K4.g0? = null

        @JvmStatic
        fun requireValidRange(start: Int, end: Int, size: Int) {
            // Bounds are checked before ordering, so start=-1 with end=-5 reports
            // IndexOutOfBoundsException and not IllegalArgumentException.
            if (start < 0 || end > size) {
                throw IndexOutOfBoundsException("fromIndex: $start, toIndex: $end, size: $size")
            }
            if (start > end) {
                throw IllegalArgumentException("fromIndex: $start > toIndex: $end")
            }
        }

        // Reads the column, foreign key and index metadata of a table with PRAGMA queries.
        @JvmStatic
        fun readTableSchema(connection: Q0.a_2, tableName: String): N0.l_2 {
            val columns: Map<String, N0.i> = connection.Q("PRAGMA table_info(`$tableName`)").use { statement ->
                if (!statement.M()) {
                    emptyMap()
                } else {
                    val nameIndex = V2.g_2.j(statement, "name")
                    val typeIndex = V2.g_2.j(statement, "type")
                    val notNullIndex = V2.g_2.j(statement, "notnull")
                    val primaryKeyIndex = V2.g_2.j(statement, "pk")
                    val defaultValueIndex = V2.g_2.j(statement, "dflt_value")
                    buildMap<String, N0.i> {
                        do {
                            val name = statement.j(nameIndex)
                            put(
                                name,
                                N0.i(
                                    name,
                                    statement.j(typeIndex),
                                    statement.A(notNullIndex) != 0L,
                                    statement.A(primaryKeyIndex).toInt(),
                                    if (statement.I(defaultValueIndex)) {
                                        null
                                    } else {
                                        statement.j(defaultValueIndex)
                                    },
                                    2,
                                ),
                            )
                        } while (statement.M())
                    }
                }
            }

            val foreignKeys = connection.Q("PRAGMA foreign_key_list(`$tableName`)").use { statement ->
                val idIndex = V2.g_2.j(statement, "id")
                val sequenceIndex = V2.g_2.j(statement, "seq")
                val parentTableIndex = V2.g_2.j(statement, "table")
                val onDeleteIndex = V2.g_2.j(statement, "on_delete")
                val onUpdateIndex = V2.g_2.j(statement, "on_update")
                // This reads every row to collect the column pairs, so the statement is reset to
                // walk the same rows again below.
                val columnPairs = a.a_2.B0(statement)
                statement.reset()
                buildSet<N0.j> {
                    while (statement.M()) {
                        // A composite foreign key has one row per column with seq counting from 0.
                        // Keeping only seq 0 adds each key id once, with all of its column pairs.
                        if (statement.A(sequenceIndex) != 0L) {
                            continue
                        }
                        val id = statement.A(idIndex).toInt()
                        val childColumns = mutableListOf<String>()
                        val parentColumns = mutableListOf<String>()
                        for (pair in columnPairs.filter { it.a == id }) {
                            childColumns.add(pair.c)
                            parentColumns.add(pair.d)
                        }
                        add(
                            N0.j(
                                statement.j(parentTableIndex),
                                statement.j(onDeleteIndex),
                                statement.j(onUpdateIndex),
                                childColumns,
                                parentColumns,
                            ),
                        )
                    }
                }
            }

            val indexes = connection.Q("PRAGMA index_list(`$tableName`)").use { statement ->
                val nameIndex = V2.g_2.j(statement, "name")
                val originIndex = V2.g_2.j(statement, "origin")
                val uniqueIndex = V2.g_2.j(statement, "unique")
                // If index_list lacks any of these columns, the index set is null and not empty.
                if (
                    nameIndex == -1 ||
                    originIndex == -1 ||
                    uniqueIndex == -1
                ) {
                    null
                } else {
                    var foundIndex = true
                    val result = buildSet<N0.k_2> {
                        while (statement.M()) {
                            // Only indexes with origin "c" (made by CREATE INDEX) are kept. Those
                            // from UNIQUE or PRIMARY KEY constraints are skipped.
                            if ("c" != statement.j(originIndex)) {
                                continue
                            }
                            val index = a.a_2.D0(
                                connection,
                                statement.j(nameIndex),
                                statement.A(uniqueIndex) == 1L,
                            )
                            // If any one index cannot be read, the whole set becomes null, so a
                            // partial set is never returned.
                            if (index == null) {
                                foundIndex = false
                                break
                            }
                            add(index)
                        }
                    }
                    if (foundIndex) {
                        result
                    } else {
                        null
                    }
                }
            }

            return N0.l_2(
                tableName,
                columns,
                foreignKeys,
                indexes,
            )
        }

        // Returns 0 when granted, -1 when the permission is denied and -2 when its app op is denied.
        @JvmStatic
        fun checkSelfPermission(context: Context, permission: String): Int {
            val myPid = Process.myPid()
            val myUid = Process.myUid()
            var packageName: String? = context.packageName
            // -1 is PackageManager.PERMISSION_DENIED. The app op is checked only after the
            // permission itself is granted.
            if (context.checkPermission(permission, myPid, myUid) != -1) {
                val op = AppOpsManager.permissionToOp(permission)
                if (op != null) {
                    // Without a package name, the first package registered for this uid is used. A
                    // uid with no packages counts as denied.
                    if (packageName == null) {
                        val packagesForUid = context.packageManager.getPackagesForUid(myUid)
                        if (packagesForUid == null || packagesForUid.size <= 0) {
                            return -1
                        }
                        packageName = packagesForUid[0]
                    }
                    val currentUid = Process.myUid()
                    val currentPackageName = context.packageName
                    val mode: Int
                    if (currentUid == myUid && Objects.equals(currentPackageName, packageName)) {
                        val appOpsManager = context.getSystemService(AppOpsManager::class.java)
                        // Outside a binder call this is the process's own uid. The op must be
                        // allowed for both the calling uid and this uid under opPackageName.
                        val callingUid = Binder.getCallingUid()
                        var result = if (appOpsManager == null) {
                            // A missing AppOpsManager gives a nonzero mode, so the result is -2
                            // and not granted.
                            1
                        } else {
                            appOpsManager.checkOpNoThrow(op, callingUid, packageName)
                        }
                        if (result == 0) {
                            val opPackageName = context.opPackageName
                            result = appOpsManager?.checkOpNoThrow(op, myUid, opPackageName) ?: 1
                        }
                        mode = result
                    } else {
                        mode = context.getSystemService(AppOpsManager::class.java)!!
                            .noteProxyOpNoThrow(op, packageName)
                    }
                    // Only AppOpsManager.MODE_ALLOWED (0) passes. Ignored, errored and default
                    // modes all return -2.
                    if (mode != 0) {
                        return -2
                    }
                }
                return 0
            }
            return -1
        }

        @JvmStatic
        suspend fun runWithErrorReport(
            repository: MmsTextDraftRepository,
            evidence: MmsTextDraftPromotionEvidence,
            operation: String,
            cause: Exception?,
        ): ParsedRecord {
            // Cancellation is rethrown unwrapped so coroutine cancellation keeps working. When an
            // earlier cause is given, the new failure is attached to it as suppressed, and that
            // earlier cause is the one reported.
            try {
                return buildPromotion(repository, evidence)
            } catch (e: CancellationException) {
                throw e
            } catch (e: TransactionException) {
                cause?.let { transactionFailure -> transactionFailure.addSuppressed(e) }
                throw DraftCommitOutcomeUnknown(
                    evidence.source.id,
                    operation,
                    cause ?: e,
                )
            } catch (e: Exception) {
                cause?.let { transactionFailure -> transactionFailure.addSuppressed(e) }
                throw DraftCommitOutcomeUnknown(
                    evidence.source.id,
                    operation,
                    cause ?: e,
                )
            }
        }

        @JvmStatic
        fun checkState(message: String, condition: Boolean) {
            if (!condition) {
                throw IllegalStateException(message)
            }
        }

        @JvmStatic
        suspend fun readPartImageBytes(
            repository: MmsTextDraftRepository,
            evidence: MmsTextDraftPromotionEvidence,
            part: TextDraftPartRow,
        ): ByteArray {
            // The interruption state is cleared before the read and again after any path that
            // completes normally. Exceptions thrown from the catch blocks skip the second clear.
            PromotionGuards.clearInterruption(repository)
            return try {
                MmsPartIo.readPart(
                    repository.contentResolver,
                    ContentUris.withAppendedId(Telephony.Mms.Part.CONTENT_URI, part.rowId),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: SizeLimitException) {
                PromotionGuards.noteTerminalOutcome(
                    repository,
                    evidence.source.id,
                    "_data",
                    "Promotion image exceeds the exact 8 MiB bound",
                )
            } catch (e: Exception) {
                throw UnexpectedFailure("read MMS promotion image part", e)
            }.also {
                PromotionGuards.clearInterruption(repository)
            }
        }

        // Classifies every child slot and picks the promotion step those states prove.
        @JvmStatic
        fun planPromotion(
            children: ArrayList<PromotionChildSlot>,
            actionPending: Boolean,
            source: MmsTextDraftPromotionEvidence,
        ): PromotionMarker {
            if (!actionPending) {
                return EmptyPromotionMarker
            }
            val statuses = children.map { slot ->
                when {
                    // Each slot state is one combination of source child, promoted child and
                    // binary copy. Any other combination goes to promotionConflict.
                    slot.sourceChild != null && slot.promotedChild == null && slot.binaryCopy == null -> ChildDeliveryStatus.NEUTRAL
                    slot.sourceChild != null && slot.promotedChild == null && slot.binaryCopy != null -> ChildDeliveryStatus.COPYING_BINARY
                    slot.sourceChild != null && slot.promotedChild != null && slot.binaryCopy == null -> ChildDeliveryStatus.PAIRED
                    slot.sourceChild == null && slot.promotedChild != null && slot.binaryCopy == null -> ChildDeliveryStatus.SELECTED
                    else -> promotionConflict(
                        source,
                        "Promotion child slot is empty",
                    )
                }
            }

            // When no slot has left NEUTRAL, including when there are no children at all,
            // promotion starts at child 0.
            val firstDestinationIndex = statuses.indexOfFirst { status ->
                status != ChildDeliveryStatus.NEUTRAL
            }
            if (firstDestinationIndex >= 0) {
                // This matches a run of PAIRED slots followed only by NEUTRAL ones, so [PAIRED,
                // PAIRED, NEUTRAL] resumes with child 2. An all-PAIRED list fails the size check
                // here and falls through to EndPromotionMarker(0).
                val prefix = statuses.takeWhile { status -> status == ChildDeliveryStatus.PAIRED }
                val prefixPlusOneIsValid =
                    prefix.isNotEmpty() &&
                        prefix.size < statuses.size &&
                        statuses.drop(prefix.size).all { status ->
                            status == ChildDeliveryStatus.NEUTRAL
                        }
                if (prefixPlusOneIsValid) {
                    return NextPromotionMarker(prefix.size)
                }

                // A half-copied binary is resumable only as the single boundary between PAIRED and
                // NEUTRAL slots. With [PAIRED, COPYING_BINARY, NEUTRAL] the result is index 1. A
                // second COPYING_BINARY after the first fails the neutral-after check.
                val partialIndex = statuses.indexOf(ChildDeliveryStatus.COPYING_BINARY)
                if (partialIndex >= 0) {
                    val pairedBeforeValid =
                        statuses.take(partialIndex).all { status ->
                            status == ChildDeliveryStatus.PAIRED
                        }
                    val neutralAfterValid =
                        statuses.drop(partialIndex + 1).all { status ->
                            status == ChildDeliveryStatus.NEUTRAL
                        }
                    if (pairedBeforeValid && neutralAfterValid) {
                        return PromotionIndexMarker(partialIndex)
                    }
                }

                // This returns at the first non-PAIRED slot. The SELECTED prefix below is always
                // measured from slot 0, not from baseIndex.
                for (baseIndex in statuses.indices) {
                    if (statuses[baseIndex] == ChildDeliveryStatus.PAIRED) {
                        continue
                    }
                    val migrationPrefix = statuses.takeWhile { status ->
                        status == ChildDeliveryStatus.SELECTED
                    }
                    // A run of SELECTED slots followed only by PAIRED ones is a migration in
                    // progress, so [SELECTED, PAIRED, PAIRED] gives EndPromotionMarker(1).
                    if (
                        migrationPrefix.isNotEmpty() &&
                        migrationPrefix.size < statuses.size &&
                        statuses.drop(migrationPrefix.size).all { status ->
                            status == ChildDeliveryStatus.PAIRED
                        }
                    ) {
                        return EndPromotionMarker(migrationPrefix.size)
                    }
                    // Any other mix is reported as a conflict. Only an all-SELECTED list reaches
                    // NoMigrationMarker.
                    if (statuses.isNotEmpty()) {
                        for (status in statuses) {
                            if (status != ChildDeliveryStatus.SELECTED) {
                                promotionConflict(
                                    source,
                                    "Promotion child migration is not a deterministic prefix",
                                )
                            }
                        }
                    }
                    return NoMigrationMarker
                }
                return EndPromotionMarker(0)
            } else {
                return NextPromotionMarker(0)
            }
        }
    }
}
