package app.mms.draft

import android.content.ContentValues
import charset.MmsCharsets
import java.io.UnsupportedEncodingException
import outcome.TextResult
import outcome.TextValue
import app.mms3.CharsetFailure
import app.mms3.DecodedText
import app.mms3.EmptyValue
import app.mms3.OversizedBytes
import app.mms3.UnsupportedCharset
import app.mms3.UnsupportedCharsetName
import app.mms2.AddressFailureResult
import telephony.AddressGroup
import app.mms2.AddressHeaderField
import telephony.ColumnBound
import app.mms2.DraftAddressRow
import telephony.ExactColumnBound
import telephony.Failure
import app.mms2.MmsWriteSubject
import telephony.ParseFailure
import telephony.ParseOutcome
import telephony.ParseSuccess
import app.mms2.ParsedAddressRecord
import telephony.PreparedPart
import app.mms2.PreparedRetrieveWrite
import app.mms2.RetrievedMmsRequest
import app.mms2.SuccessValue
import app.mms2.SuccessfulAddress
import app.mms2.TextDraftPartRow

fun parseRetrieveConf(
  request: RetrievedMmsRequest,
  recipient: String?,
): ParseOutcome {
  if (request.notificationMessageId <= 0L) {
    return rejectedResult("notificationMessageId", "Provider message ID must be positive")
  }
  val transactionId = request.expectedTransactionId
  if (transactionId.isBlank()) {
    return rejectedResult("expectedTransactionId", "Transaction ID must not be blank")
  }
  if (transactionId.contains('\u0000')) {
    return rejectedResult("expectedTransactionId", "Transaction ID must not contain NUL")
  }
  if (!ColumnBound.fits(256, transactionId)) {
    return failedResult("expectedTransactionId", "Transaction ID exceeds the provider action bound")
  }
  val retrieve = request.retrieveConf
  // A missing transaction ID in the RetrieveConf is accepted. It is only validated when present.
  retrieve.transactionId?.let { value ->
    if (value.isBlank()) {
      return rejectedResult("retrieveConf.transactionId", "Transaction ID must not be blank")
    }
    if (value.contains('\u0000')) {
      return rejectedResult("retrieveConf.transactionId", "Transaction ID must not contain NUL")
    }
  }
  retrieve.messageId?.let { value ->
    if (value.isBlank()) {
      return rejectedResult("retrieveConf.messageId", "Message ID must not be blank")
    }
    if (value.contains('\u0000')) {
      return rejectedResult("retrieveConf.messageId", "Message ID must not contain NUL")
    }
    if (!ColumnBound.fits(16384, value)) {
      return failedResult("retrieveConf.messageId", "Message ID exceeds the provider action bound")
    }
  }
  val subjectText =
    when (val headers = retrieve.subjectHeaders) {
      null -> {
        // A subject without headers has no provenance and is rejected. When both are null, the
        // result is an empty subject with no charset.
        if (retrieve.subject != null) {
          return rejectedResult(
            "retrieveConf.subject",
            "Subject text is missing its decode provenance",
          )
        }
        MmsWriteSubject(text = null, charsetMibEnum = null)
      }
      else ->
        when (val decoding = headers.decoding) {
          is DecodedText -> {
            val decoded = decoding.text
            // The decoded text must equal retrieve.subject exactly. A subject taken from anywhere
            // other than this decode is refused.
            if (decoded != retrieve.subject) {
              return rejectedResult(
                "retrieveConf.subject",
                "Subject text and decode provenance disagree",
              )
            }
            if (decoded.contains('\u0000')) {
              return rejectedResult("retrieveConf.subject", "Subject must not contain NUL")
            }
            val charset =
              headers.charsetMibEnum
                ?: return rejectedResult(
                  "retrieveConf.subject",
                  "Decoded subject is missing its charset provenance",
                )
            try {
              // This call only checks that the charset number is supported. The returned name is
              // discarded.
              MmsCharsets.nameFor(charset)
            } catch (exception: UnsupportedEncodingException) {
              return rejectedResult(
                "retrieveConf.subject",
                "Decoded subject has unsupported charset provenance",
              )
            }
            if (!ColumnBound.fits(16384, decoded)) {
              return failedResult("retrieveConf.subject", "Subject exceeds the provider action bound")
            }
            MmsWriteSubject(text = decoded, charsetMibEnum = charset)
          }
          // Every decode outcome other than DecodedText ends the parse, because only decoded text
          // is written.
          EmptyValue,
          is UnsupportedCharset,
          is UnsupportedCharsetName,
          is CharsetFailure,
          is OversizedBytes,
          -> {
            return failedResult(
              "retrieveConf.subject",
              "Telephony cannot durably preserve undecoded MMS subject bytes",
            )
          }
        }
    }
  val contentType = retrieve.rootContentType
  if (contentType.isBlank() || contentType.contains('\u0000')) {
    return rejectedResult(
      "retrieveConf.contentType",
      "Root content type is required",
    )
  }
  if (!ColumnBound.fits(16384, contentType)) {
    return failedResult(
      "retrieveConf.contentType",
      "Root content type exceeds the provider action bound",
    )
  }
  // A missing status is accepted. Only an explicit value other than 128 is refused.
  if (retrieve.retrieveStatus.let { it != null && it != 128 }) {
    return rejectedResult(
      "retrieveConf.retrieveStatus",
      "An explicit non-success RetrieveConf cannot be persisted",
    )
  }
  val fromHeader = retrieve.sender
  val fromRecord =
    if (fromHeader != null) {
      when (
        val result =
          decodeAddressResult(AddressHeaderField.FROM, "retrieveConf.from", fromHeader)
      ) {
        is SuccessValue -> result.value
        is Failure -> return ParseFailure(result.reason)
      }
    } else if (recipient == null) {
      ParsedAddressRecord(AddressHeaderField.FROM, address = null)
    } else {
      when (val result = parseAddress("retrieveConf.from", recipient)) {
        is SuccessfulAddress -> {
          // 106 is the UTF-8 charset number.
          ParsedAddressRecord(
            role = AddressHeaderField.FROM,
            address = result.value,
            rawAddress = recipient,
            charset = 106,
            addressType = result.addressType,
          )
        }
        is AddressFailureResult -> return ParseFailure(result.reason)
      }
    }
  val dateMillis =
    try {
      val dateSeconds = retrieve.dateEpochSeconds
      // require throws IllegalArgumentException, so zero and negative seconds are turned into a
      // rejection below instead of escaping.
      require(dateSeconds > 0L) { "MMS provider timestamp must be positive" }
      // An example: 1_700_000_000 seconds becomes 1_700_000_000_000 millis. Any value above
      // Long.MAX_VALUE / 1000 throws ArithmeticException instead of wrapping.
      Math.multiplyExact(dateSeconds, 1000L)
    } catch (exception: IllegalArgumentException) {
      return rejectedResult("retrieveConf.dateEpochSeconds", "Date must be positive")
    } catch (exception: ArithmeticException) {
      return rejectedResult("retrieveConf.dateEpochSeconds", "Date overflows domain millis")
    }
  val addresses = mutableListOf<ParsedAddressRecord>()
  val seenAddresses = HashSet<String>()
  val canonicalFromAddress = fromRecord.address
  // The From address is added to the set first so that a recipient equal to the sender counts as a
  // duplicate.
  canonicalFromAddress?.let { seenAddresses.add(it) }
  addresses.add(fromRecord)
  val addressGroups =
    listOf(
      AddressGroup(AddressHeaderField.TO, "recipients.to", retrieve.recipients.to),
      AddressGroup(AddressHeaderField.CC, "recipients.cc", retrieve.recipients.cc),
      AddressGroup(AddressHeaderField.BCC, "recipients.bcc", retrieve.recipients.bcc),
    )
  for (group in addressGroups) {
    for (entryWithIndex in group.addresses.withIndex()) {
      val entry = entryWithIndex.value
      val location = "${group.label}[${entryWithIndex.index}]"
      val record =
        when (val result = decodeAddressResult(group.role, location, entry)) {
          is SuccessValue -> result.value
          is Failure -> return ParseFailure(result.reason)
        }
      val canonical = record.address
      // Duplicates are checked across all three roles and against From. An address already used as
      // From cannot reappear as a recipient. Records with a null address skip the check, so
      // several of them are allowed.
      if (canonical != null && !seenAddresses.add(canonical)) {
        return rejectedResult(location, "Duplicate address appears in more than one MMS address role")
      }
      addresses.add(record)
      // The From record is added first and the check runs after each add. That allows 129 rows:
      // From plus up to 128 To, Cc and Bcc entries.
      if (addresses.size > 129) {
        return failedResult("addresses", "Address row count exceeds the provider identity bound")
      }
    }
  }
  val retrievedParts = retrieve.parts
  if (retrievedParts.size > 128) {
    return failedResult("retrieveConf.parts", "Part count exceeds the exact incoming provider bound")
  }
  val parts = ArrayList<PreparedPart>(retrievedParts.size)
  for ((index, part) in retrievedParts.withIndex()) {
    val partContentType = part.contentType
    if (partContentType.isBlank() || partContentType.contains('\u0000')) {
      return rejectedResult("retrieveConf.parts[$index].contentType", "Content type is required")
    }
    if (!ExactColumnBound.fits(256, 1024, partContentType)) {
      return failedResult(
        "retrieveConf.parts[$index].contentType",
        "Content type exceeds the exact provider bound",
      )
    }
    // A type that equals text/plain or application/smil only when case is ignored, and that
    // isPlainOrSmilType does not accept, is rejected here. Without this it would be stored as a
    // byte part rather than as inline text.
    if (!isPlainOrSmilType(partContentType) &&
      (
        partContentType.equals("text/plain", ignoreCase = true) ||
          partContentType.equals("application/smil", ignoreCase = true)
      )
    ) {
      return rejectedResult(
        "retrieveConf.parts[$index].contentType",
        "Inline provider content type must use its exact lowercase spelling",
      )
    }
    validatePartMetadata(part.name, "retrieveConf.parts[$index].name")?.let {
      return ParseFailure(it)
    }
    validatePartMetadata(part.filename, "retrieveConf.parts[$index].filename")?.let {
      return ParseFailure(it)
    }
    validatePartMetadata(part.contentId, "retrieveConf.parts[$index].contentId")?.let {
      return ParseFailure(it)
    }
    validatePartMetadata(part.contentLocation, "retrieveConf.parts[$index].contentLocation")?.let {
      return ParseFailure(it)
    }
    val inline = isPlainOrSmilType(partContentType)
    // The copy keeps later changes to the request's array out of the prepared part.
    val data = part.data.copyOf()
    val text = part.text
    if (inline && text == null) {
      return failedResult(
        "retrieveConf.parts[$index].data",
        "Telephony cannot safely persist undecoded inline text bytes",
      )
    }
    if (inline) {
      checkNotNull(text)
      // Inline parts need decoded text. Both the raw byte count and the text must fit within
      // 32768.
      if (data.size > 32768 || text.contains('\u0000') || !ExactColumnBound.fits(32768, 32768, text)) {
        return failedResult(
          "retrieveConf.parts[$index].data",
          "Inline text exceeds the safe Telephony provider text bound",
        )
      }
    }
    // SMIL parts are stored with sequence -1; the others keep their position.
    val sequence = if (partContentType.equals("application/smil", ignoreCase = true)) -1 else index
    // Inline parts keep their text, all others keep their bytes.
    parts.add(
      PreparedPart(
        sequence,
        partContentType,
        part.charset,
        part.name,
        part.filename,
        part.contentId,
        part.contentLocation,
        if (inline) text else null,
        data.size.toLong(),
        if (!inline) data else null,
      ),
    )
  }
  // This is checked after the loop because a request with no parts passes every per-part check.
  if (parts.isEmpty()) {
    return rejectedResult("retrieveConf.parts", "RetrieveConf must contain at least one part")
  }
  val totalSize =
    try {
      // The part sizes are summed with addExact, so an overflow is reported instead of producing a
      // negative total.
      parts.fold(0L) { sum, part -> Math.addExact(sum, part.size) }
    } catch (exception: ArithmeticException) {
      return rejectedResult("retrieveConf.parts", "Combined part size overflows Long")
    }
  return ParseSuccess(
    PreparedRetrieveWrite(
      expectedTransactionId = transactionId,
      messageId = retrieve.messageId,
      dateMillis = dateMillis,
      rootContentType = retrieve.rootContentType,
      fromAddress = fromRecord.address,
      subjectText = subjectText,
      addresses = addresses,
      parts = parts,
      totalPartSize = totalSize,
      allPartsInlinePlainOrSmil = parts.all { part -> isPlainOrSmilType(part.contentType) },
      retrieveStatus = retrieve.retrieveStatus,
    ),
  )
}

fun textResult(text: String): TextResult = TextResult(TextValue(text))

fun partValues(
  row: TextDraftPartRow,
  subscriptionId: Int,
  contentDisposition: String,
): ContentValues {
  // The row must match a draft row before its values are written.
  check(isMatchingDraftRow(row, null))
  return ContentValues().apply {
    put("seq", row.sequence)
    put("ct", row.contentType)
    // The chset, fn, ctt_s, ctt_t and text columns are always written as null, whatever the row
    // holds.
    putNull("chset")
    put("name", row.name)
    putNull("fn")
    put("cid", row.contentId)
    put("cl", row.contentLocation)
    put("cd", contentDisposition)
    putNull("ctt_s")
    putNull("ctt_t")
    putNull("text")
    put("sub_id", subscriptionId)
  }
}

fun messageSelectionArgs(row: TextDraftPartRow): Array<String> {
  val values =
    arrayListOf(
      row.rowId.toString(),
      row.messageId.toString(),
      row.sequence.toString(),
      row.contentType,
      checkNotNull(row.name),
      checkNotNull(row.contentId),
      checkNotNull(row.contentLocation),
    )
  // A sequence-1 row is matched by its data path. Every other row is matched by charset and text.
  // The argument order must follow the selection's placeholders.
  if (row.sequence == 1) {
    values.add(checkNotNull(row.dataPath))
  } else {
    values.add(checkNotNull(row.charset).toInt().toString())
    values.add(checkNotNull(row.text))
  }
  values.add("-1")
  return values.toTypedArray()
}

fun partSelectionArgs(
  row: TextDraftPartRow,
  subscriptionId: Int,
  contentDisposition: String,
): Array<String> =
  arrayOf(
    row.rowId.toString(),
    row.messageId.toString(),
    row.sequence.toString(),
    row.contentType,
    checkNotNull(row.name),
    checkNotNull(row.contentId),
    checkNotNull(row.contentLocation),
    contentDisposition,
    checkNotNull(row.dataPath),
    subscriptionId.toString(),
  )

fun addressValues(
  row: DraftAddressRow,
  subscriptionId: Int,
): ContentValues =
  ContentValues().apply {
    put("address", row.address)
    put("type", row.type)
    put("charset", row.charset)
    put("sub_id", subscriptionId)
  }

fun addressSelectionArgs(row: DraftAddressRow): Array<String> =
  arrayOf(
    row.rowId.toString(),
    row.messageId.toString(),
    row.address,
    row.type.toString(),
    row.charset.toString(),
    "-1",
  )
