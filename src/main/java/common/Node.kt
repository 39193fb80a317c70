package common

/** A linked frame: a value, its size and the next frame. */
class Node(val kind: Int) {
    var value: Any? = null
    var size: Int = 0
    var next: Any? = null
}
