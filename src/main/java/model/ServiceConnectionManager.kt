package model

/**
 * A component of a style under its [id]; an alias ([aliasOf] the component it extends) shares the
 * definition ([part]) of that component and is picked and named as it ([sourceName]).
 */
class ServiceConnectionManager(val id: String, val aliasOf: String?, val part: PartResult) {
    val definition: PartResult get() = part
    val sourceName: String get() = aliasOf ?: id
}
