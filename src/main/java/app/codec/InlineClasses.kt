package app.codec

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor

/**
 * Descriptors of the inline classes that [isInlineClass] recognizes.
 */
public val inlineClasses: Set<SerialDescriptor> = setOf(
    UInt.serializer().descriptor,
    ULong.serializer().descriptor,
    UByte.serializer().descriptor,
    UShort.serializer().descriptor,
)

/**
 * `true` when this descriptor is inline **and** one of [inlineClasses].
 */
public fun SerialDescriptor.isInlineClass(): Boolean = isInline && this in inlineClasses
