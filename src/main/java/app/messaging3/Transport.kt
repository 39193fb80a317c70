package app.messaging3

/** The provider a timeline message comes from. */
enum class Transport {
    SMS,
    MMS,
}
