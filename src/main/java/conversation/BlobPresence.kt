package conversation

/** What backs a composer image lease's bytes, as the gate weighs a release. */
enum class BlobPresence { PRIVATE_ONLY, HEALTHY_BLOB_COMMITTED, PROVIDER_BACKED, OUTGOING, MISSING }
