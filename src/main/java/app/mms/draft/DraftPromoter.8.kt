package app.mms.draft

import android.annotation.SuppressLint
import android.content.Context
import app.mms5.MmsDecoder
import executors.MessagingUtils as ExecutorUtils
import messages.MessagingUtils
import mms.AddressChild
import app.mms2.AddressRole
import app.mms2.AddressRow
import app.mms2.BinarySignature
import app.mms2.CanonicalPart
import app.mms2.CopyingBinary
import mms.CursorUnavailableReason
import app.mms2.DraftAddressRow
import app.mms2.DraftAttachment
import mms.DraftColumns
import app.mms2.DraftErrorReason
import mms.InlineSignature
import app.mms2.InvalidAddress
import mms.MmsNaming
import app.mms2.MmsTextDraftPromotionEvidence
import app.mms2.MmsTextDraftRepository
import app.mms2.Normalized
import mms.PartChild
import app.mms2.PartRecord
import app.mms2.PartResult
import app.mms2.PromotionBody
import app.mms2.PromotionChildPreflight
import app.mms2.PromotionChildSlot
import app.mms2.PromotionChildren
import app.mms2.PromotionPartSignature
import app.mms2.PromotionTokens
import app.mms2.ProviderRejectedError
import mms.RejectedFieldException
import app.mms2.TextDraftPartRow
import session.SessionRepository

object DraftPromoter {

    @SuppressLint("StaticFieldLeak")
    lateinit var appContext: Context
    lateinit var scope: SessionRepository

    /**
     * Reads the stored address and part rows of the draft, checks them against the reserved
     * logical manifest and builds the promotion children.
     */
    suspend fun buildPromotion(
        repo: MmsTextDraftRepository,
        evidence: MmsTextDraftPromotionEvidence
    ): PromotionChildren {
        val caps = repo.capabilities
        // Each child may appear twice when subscriptions are supported, as a neutral row plus a
        // selected or copying row, so the bound doubles.
        val partLimit = if (caps.supportsSubscriptionId) 2 * 129 else 129
        // Part rows are bounded by the manifest's own part count rather than by the fixed address
        // bound.
        val logicalPartLimit =
            evidence.logicalChildren.parts.size * (if (caps.supportsSubscriptionId) 2 else 1)
        ExecutorUtils.requireAvailableRepo(repo)
        val source = evidence.source
        val messageId = source.messageId
        val addressUri = MmsDecoder.addressUri(repo, messageId)
        // Asking for one row more than the bound lets the loop see an overflowing row and fail,
        // rather than silently truncating the result.
        val addressSort = "_id ASC LIMIT ${partLimit + 1}"
        val addressCursor = repo.contentResolver.query(
            addressUri,
            DraftColumns.addressProjection(caps.supportsSubscriptionId),
            null,
            null,
            addressSort
        ) ?: MessagingUtils.throwReason(CursorUnavailableReason)
        val addresses = ArrayList<DraftAddressRow>(partLimit)
        var lastAddressId = 0L
        try {
            addressCursor.use { cursor ->
                while (cursor.moveToNext()) {
                    if (addresses.size == partLimit) {
                        failPromotionConflict(evidence, "Promotion address count exceeds its bound")
                    }
                    val parsedAddress =
                        DraftColumns.readAddressRow(cursor, messageId, caps.supportsSubscriptionId)
                    val addressRowId = parsedAddress.rowId
                    // Row ids must strictly increase. Since the last id starts at 0, this also
                    // rejects duplicate ids and ids of 0 or below.
                    if (addressRowId <= lastAddressId) {
                        MessagingUtils.throwReason(
                            ProviderRejectedError("read ordered promotion addresses")
                        )
                    }
                    addresses.add(parsedAddress)
                    lastAddressId = addressRowId
                }
            }
        } catch (error: RejectedFieldException) {
            // A rejected field without its own row id is reported against the message id.
            ExecutorUtils.rejectField(repo, error.rowId ?: messageId, error.field, error.detail)
        }
        ExecutorUtils.requireAvailableRepo(repo)
        val partUri = MmsDecoder.partUri(repo, messageId)
        val partProjection = DraftColumns.partProjection(caps.supportsSubscriptionId)
        val partSort = "_id ASC LIMIT ${logicalPartLimit + 1}"
        val partCursor = repo.contentResolver.query(
            partUri,
            partProjection,
            null,
            null,
            partSort
        ) ?: MessagingUtils.throwReason(CursorUnavailableReason)
        val parts = ArrayList<TextDraftPartRow>(logicalPartLimit)
        var lastPartId = 0L
        try {
            partCursor.use { cursor ->
                while (cursor.moveToNext()) {
                    if (parts.size == logicalPartLimit) {
                        failPromotionConflict(evidence, "Promotion part count exceeds its bound")
                    }
                    val parsedPart =
                        DraftColumns.readPartRow(cursor, messageId, caps.supportsSubscriptionId)
                    val partRowId = parsedPart.rowId
                    if (partRowId <= lastPartId) {
                        MessagingUtils.throwReason(ProviderRejectedError("read ordered promotion parts"))
                    }
                    lastPartId = partRowId
                    parts.add(parsedPart)
                }
            }
        } catch (error: RejectedFieldException) {
            ExecutorUtils.rejectField(repo, error.rowId ?: messageId, error.field, error.detail)
        }
        val logicalChildren = evidence.logicalChildren
        val authoritativeKeys = buildList<PartResult> {
            for (address in logicalChildren.addresses.toList()) {
                add(AddressChild(address))
            }
            for (part in logicalChildren.parts.toList()) {
                add(PartChild(part))
            }
        }
        // Membership checks use this set. The list keeps the manifest order, with addresses first
        // and then parts.
        val rawChildren = authoritativeKeys.toSet()
        val mediaBytes = LinkedHashMap<PartResult, MutableList<PromotionBody>>()
        val signatureSeed = source.token
        addresses.forEach { address ->
            // 106 is the UTF-8 charset id of the MMS provider.
            val addressRole = when (address.type) {
                137 -> AddressRole.FROM
                151 -> AddressRole.TO
                else -> null
            }
            val enteredAddress = address.address
            // A token is made only for UTF-8 rows with a known role. A FROM row must hold the
            // literal insert-address-token. A TO row must already be in normalized form, so
            // normalizing it must return the same text. Anything else falls through to
            // rejectField, which must not return here.
            val addressToken = if (address.charset != 106 || addressRole == null) {
                null
            } else if (addressRole == AddressRole.FROM) {
                if (enteredAddress == "insert-address-token") {
                    PromotionTokens.addressToken(signatureSeed, addressRole, enteredAddress)
                } else {
                    null
                }
            } else {
                when (val parsedAddress = ExecutorUtils.textSource(enteredAddress)) {
                    is Normalized -> if (parsedAddress.value == enteredAddress) {
                        PromotionTokens.addressToken(signatureSeed, addressRole, enteredAddress)
                    } else {
                        null
                    }
                    is InvalidAddress -> null
                }
            } ?: ExecutorUtils.rejectField(
                repo,
                messageId,
                "address",
                "Promotion address is not an exact logical child"
            )
            // The token is the child's identity, so an address whose token is absent from the
            // manifest is a conflict.
            val childIdentity = AddressChild(addressToken)
            if (!(childIdentity in rawChildren)) {
                failPromotionConflict(evidence, "Promotion contains an unexpected address child")
            }
            mediaBytes.getOrPut(childIdentity) { ArrayList() }.add(AddressRow(address))
        }
        val promotionParts = ArrayList<PromotionPartSignature>(parts.size)
        val selectedSlot = evidence.selectedSubscriptionId
        parts.forEach { part ->
            val sequence = part.sequence
            val dataPath = part.dataPath
            // Sequences 1 through 32 are attachment slots. Every other sequence is treated as an
            // inline part.
            val nextPart = if (sequence >= 1 && sequence < 33) {
                val image = logicalChildren.parts.toList().singleOrNull { candidate ->
                    candidate.sequence == sequence
                } ?: failPromotionConflict(
                    evidence,
                    "Promotion contains an unexpected attachment part"
                )
                // An exact attachment row needs a matching neutral row and a non-empty data path.
                if (!isMatchingDraftRow(part, null) || (dataPath == null || dataPath.isEmpty())) {
                    // Otherwise only a resumable copy for the selected subscription is accepted.
                    if (!caps.supportsSubscriptionId ||
                        part.subscriptionId != selectedSlot ||
                        !isMatchingDraftRow(part, buildCopyKey(evidence)) ||
                        dataPath != null && dataPath.length <= 0
                    ) {
                        ExecutorUtils.rejectField(
                            repo,
                            messageId,
                            "mid",
                            "Promotion attachment part is not exact or resumable"
                        )
                    }
                    CopyingBinary(image)
                } else {
                    BinarySignature(image)
                }
            } else {
                val candidate = if (part.charset != 106 ||
                    part.contentDisposition != null ||
                    part.filename != null ||
                    part.contentTypeStart != null ||
                    part.contentTypeType != null ||
                    dataPath != null
                ) {
                    null
                } else {
                    val inlineText = part.text
                    // Only -1 (SMIL) and 0 (text) are valid inline sequences. Any other sequence
                    // yields null and is rejected below.
                    val canonicalInline = when (sequence) {
                        -1 -> inlineText?.let {
                            CanonicalPart(
                                "application/smil",
                                "smil.xml",
                                "<smil>",
                                "smil.xml",
                                it
                            )
                        }
                        0 -> inlineText?.let {
                            CanonicalPart(
                                "text/plain",
                                "text-0.txt",
                                "<text-0>",
                                "text-0.txt",
                                it
                            )
                        }
                        else -> null
                    }
                    // Every stored field must equal its canonical value. For example, the text
                    // part must be text/plain, named text-0.txt, with content id <text-0>.
                    if (canonicalInline == null ||
                        part.contentType != canonicalInline.contentType ||
                        part.name != canonicalInline.name ||
                        part.contentId != canonicalInline.contentId ||
                        part.contentLocation != canonicalInline.contentLocation ||
                        inlineText != canonicalInline.body
                    ) {
                        null
                    } else {
                        PromotionTokens.buildPart(
                            signatureSeed,
                            part.sequence,
                            canonicalInline.contentType,
                            canonicalInline.name,
                            canonicalInline.contentId,
                            canonicalInline.contentLocation,
                            canonicalInline.body
                        )
                    }
                }
                InlineSignature(
                    candidate ?: ExecutorUtils.rejectField(
                        repo,
                        messageId,
                        "mid",
                        "Promotion inline part is not an exact logical child"
                    )
                )
            }
            promotionParts += nextPart
        }
        val partPreflight = LinkedHashMap<PartResult, MutableList<PromotionChildPreflight>>()
        // Signatures were appended in the same order as the rows, so zip pairs each row with its
        // own signature.
        for ((row, signature) in parts.zip(promotionParts)) {
            partPreflight.getOrPut(PartChild(signature.part)) { ArrayList() }
                .add(PromotionChildPreflight(row.subscriptionId, signature is CopyingBinary))
        }
        // Every key in the manifest must be covered, and no extra key may appear, before any bytes
        // are read.
        if ((mediaBytes.keys + partPreflight.keys) != rawChildren) {
            failPromotionConflict(evidence, "Promotion child manifest coverage is incomplete")
        }
        // Each logical child appears once per neutral, selected or copying subscription row.
        for (key in authoritativeKeys) {
            val entries: List<PromotionChildPreflight> = when (key) {
                is AddressChild -> (mediaBytes[key] ?: emptyList()).map {
                    PromotionChildPreflight(it.subscriptionId, false)
                }
                is PartChild -> partPreflight[key] ?: emptyList()
            }
            if (entries.isEmpty()) {
                failPromotionConflict(evidence, "Promotion is missing a manifest child")
            }
            // With subscription support each child has one or two rows, each neutral (-1) or for
            // the selected subscription, with at most one of each kind. A selected row and a
            // copying row exclude each other, and a copying row needs a neutral row beside it. So
            // neutral+copy, neutral+selected and selected alone pass, while copy alone fails.
            if (caps.supportsSubscriptionId) {
                val neutralCount = entries.count { it.subscriptionId == -1 && !it.copying }
                val selectedCount = entries.count { it.subscriptionId == selectedSlot && !it.copying }
                val copyCount = entries.count { it.subscriptionId == selectedSlot && it.copying }
                if (entries.size !in 1..2 ||
                    !entries.all { it.subscriptionId == -1 || it.subscriptionId == selectedSlot } ||
                    neutralCount > 1 || selectedCount > 1 || copyCount > 1 ||
                    selectedCount > 0 && copyCount > 0 ||
                    copyCount > 0 && neutralCount != 1 ||
                    entries.size != neutralCount + selectedCount + copyCount
                ) {
                    failPromotionConflict(evidence, "Promotion child subscriptions are ambiguous")
                }
            } else if (entries.size != 1 || entries.first().subscriptionId != null) {
                failPromotionConflict(evidence, "Legacy promotion contains duplicate children")
            }
        }
        // Image bytes are read only in this second pass. Because the preflight above runs first,
        // no image bytes are read for a promotion it rejects.
        for ((row, signature) in parts.zip(promotionParts)) {
            val record = when (signature) {
                is InlineSignature -> PartRecord(row)
                is BinarySignature -> {
                    val bytes = readPartImageBytes(repo, evidence, row)
                    val sequence = row.sequence
                    // Slots count from 1 but names count from 0. For example, sequence 1 uses the
                    // file name and content id of index 0.
                    val index = sequence - 1
                    val contentType = row.contentType
                    // The image row must carry exactly the canonical metadata of its slot.
                    val imagePart = if (index >= 0 &&
                        contentType in MmsNaming.supportedContentTypes &&
                        row.charset == null &&
                        row.name == MmsNaming.fileName(index, contentType) &&
                        row.contentDisposition == null &&
                        row.contentId == MmsNaming.contentId(index) &&
                        row.contentLocation == MmsNaming.fileName(index, contentType) &&
                        row.filename == null &&
                        row.contentTypeStart == null &&
                        row.contentTypeType == null &&
                        !row.dataPath.isNullOrBlank() &&
                        row.text == null
                    ) {
                        PromotionTokens.binaryPart(
                            evidence.source.token,
                            sequence,
                            DraftAttachment(contentType, bytes)
                        )
                    } else {
                        null
                    }
                    if (imagePart == null) {
                        failWithStateError(
                            evidence,
                            "Promotion image bytes do not match its canonical metadata",
                            DraftErrorReason.PROMOTION_EVIDENCE_MISMATCH
                        )
                    }
                    // The token recomputed from the stored bytes must equal the token reserved in
                    // the manifest. Matching metadata alone is not enough.
                    if (imagePart != signature.part) {
                        failWithStateError(
                            evidence,
                            "Promotion image bytes differ from the reserved manifest",
                            DraftErrorReason.PROMOTION_EVIDENCE_MISMATCH
                        )
                    }
                    PartRecord(row, bytes)
                }
                is CopyingBinary -> PartRecord(row, copying = true)
            }
            val childIdentity = PartChild(signature.part)
            if (!(childIdentity in rawChildren)) {
                failPromotionConflict(evidence, "Promotion contains an unexpected part child")
            }
            mediaBytes.getOrPut(childIdentity) { ArrayList() }.add(record)
        }
        val slots = ArrayList<PromotionChildSlot>(authoritativeKeys.size)
        for (key in authoritativeKeys) {
            val bodies = mediaBytes[key] ?: emptyList()
            if (bodies.isEmpty()) {
                failPromotionConflict(evidence, "Promotion is missing a manifest child")
            }
            val neutral = bodies.filter { it.subscriptionId == -1 && !it.copying }
            val selected = bodies.filter {
                it.subscriptionId == evidence.selectedSubscriptionId && !it.copying
            }
            val copies = bodies.filter {
                it.subscriptionId == evidence.selectedSubscriptionId && it.copying
            }
            if (repo.capabilities.supportsSubscriptionId) {
                if (!bodies.all {
                        it.subscriptionId == -1 || it.subscriptionId == evidence.selectedSubscriptionId
                    } ||
                    neutral.size > 1 || selected.size > 1 || copies.size > 1 ||
                    selected.isNotEmpty() && copies.isNotEmpty() ||
                    bodies.size != neutral.size + selected.size + copies.size ||
                    bodies.size !in 1..2
                ) {
                    failPromotionConflict(evidence, "Promotion child subscriptions are ambiguous")
                }
            } else if (bodies.size != 1 || bodies.first().subscriptionId != null) {
                failPromotionConflict(evidence, "Legacy promotion contains duplicate children")
            }
            // When both a neutral and a selected copy exist, they must be identical: equal
            // comparison keys and, for parts, equal bytes.
            if (neutral.isNotEmpty() && selected.isNotEmpty()) {
                val neutralBody = neutral.first()
                val selectedBody = selected.first()
                val sameCopy = if (neutralBody is AddressRow && selectedBody is AddressRow) {
                    DraftAddressRow.comparisonKey(neutralBody.row) ==
                        DraftAddressRow.comparisonKey(selectedBody.row)
                } else if (neutralBody is PartRecord && selectedBody is PartRecord) {
                    TextDraftPartRow.comparisonKey(neutralBody.row) ==
                        TextDraftPartRow.comparisonKey(selectedBody.row) &&
                        neutralBody.bytes contentEquals selectedBody.bytes
                } else {
                    false
                }
                if (!sameCopy) {
                    failPromotionConflict(evidence, "Neutral and selected child copies differ")
                }
            }
            // The last slot value holds the single body only when subscriptions are not supported.
            // Otherwise it is null.
            slots.add(
                PromotionChildSlot(
                    key,
                    neutral.firstOrNull(),
                    selected.firstOrNull(),
                    copies.firstOrNull() as? PartRecord,
                    if (repo.capabilities.supportsSubscriptionId) null else bodies.first()
                )
            )
        }
        // Part records were added after the preflight, so coverage is checked again against the
        // final map.
        if (mediaBytes.keys != rawChildren) {
            failPromotionConflict(evidence, "Promotion child manifest coverage is incomplete")
        }
        // The first address child is the sender; the rest are the recipients.
        val recipients = slots.filter { it.key is AddressChild }
            .drop(1)
            .map { (it.primary as AddressRow).row.address }
        val textSlot = slots.singleOrNull { (it.key as? PartChild)?.part?.sequence == 0 }
            ?: failPromotionConflict(evidence, "Promotion text part is absent")
        val text = (textSlot.primary as PartRecord).row.text
            ?: failPromotionConflict(evidence, "Promotion text body is absent")
        // The parts include SMIL (-1) and text (0), so n logical parts leave n-2 attachments. For
        // example, 5 parts give sequences 1..3, and 2 parts give an empty range.
        val attachments = (1..evidence.logicalChildren.parts.size - 2).map { sequence ->
            val slot = slots.singleOrNull { (it.key as? PartChild)?.part?.sequence == sequence }
                ?: failPromotionConflict(evidence, "Promotion attachment part is absent")
            val attachmentRecord = slot.primary as? PartRecord
                ?: failPromotionConflict(evidence, "Promotion attachment part has the wrong kind")
            val bytes = attachmentRecord.bytes
                ?: failPromotionConflict(evidence, "Promotion attachment payload is absent")
            DraftAttachment(attachmentRecord.row.contentType, bytes)
        }
        // Rebuilding the manifest from the values read must reproduce the reserved manifest
        // exactly. Any stored difference fails the promotion.
        if (PromotionTokens.buildManifest(evidence.source.token, recipients, text, attachments) !=
            evidence.logicalChildren
        ) {
            failWithStateError(
                evidence,
                "Provider children do not match the reserved logical manifest",
                DraftErrorReason.PROMOTION_EVIDENCE_MISMATCH
            )
        }
        // The SMIL is generated from the attachments, so invalid UTF-8 here is an internal error,
        // not a provider conflict.
        val smilLength = MmsDecoder.utf8ByteLength(MmsNaming.smil(attachments))
            ?: throw IllegalStateException("Static SMIL must be valid UTF-8")
        val textLength = MmsDecoder.utf8ByteLength(text)
            ?: failPromotionConflict(evidence, "Promotion text body is malformed")
        // The sizes are summed as Long so that large attachments cannot overflow Int. The total is
        // SMIL bytes plus text bytes plus all attachment bytes.
        val inlineBytes = smilLength.toLong() + textLength
        var attachmentBytes = 0L
        for (attachment in attachments) {
            attachmentBytes += attachment.bytes.size.toLong()
        }
        val marker = planPromotion(slots, repo.capabilities.supportsSubscriptionId, evidence)
        return PromotionChildren(
            slots,
            recipients,
            text,
            attachments,
            inlineBytes + attachmentBytes,
            marker
        )
    }
}
