package images

/** Id of a reserved composer image lease. */
@JvmInline
value class ImageLeaseId(val value: Long)
