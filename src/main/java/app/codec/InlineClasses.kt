package app.codec

import D5.e_2
import F5.c0_2
import F5.f0_2
import F5.i0_2
import F5.l0_2

/**
 * Descriptors of the inline classes that [isInlineClass] recognizes.
 */
public val inlineClasses: Set<e_2> = setOf(
    f0_2.b,
    i0_2.b,
    c0_2.b,
    l0_2.b,
)

/**
 * `true` when this descriptor is inline **and** one of [inlineClasses].
 */
public fun e_2.isInlineClass(): Boolean = isInline && this in inlineClasses
