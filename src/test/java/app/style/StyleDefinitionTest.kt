/*
 * Checks three things. A style definition built from JSON rejects an alias whose extends target is
 * not a concrete component. The renderer refuses a negative variant weight. Rendering the shipped
 * identicon and rings styles for a fixed seed yields exact SVG fragments. The style helper wraps a
 * components object in a fixed 10 by 10 canvas with no elements; shipped reads a built asset file.
 */
package app.style

import app.svg.avatar.AvatarSvgRenderer
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import validation.ValidationException

/** The style definition's rules and the renderer's picks, as DiceBear's own core makes them. */
class StyleDefinitionTest {
    /**
     * A minimal concrete component: one variant named a with no elements, spliced into the
     * components JSON of each case.
     */
    private val part = """{"width":1,"height":1,"variants":{"a":{"elements":[]}}}"""

    private fun style(components: String) = StyleDefinition(
        Json.parseToJsonElement("""{"canvas":{"width":10,"height":10,"elements":[]},"components":$components}""").jsonObject
    )

    /**
     * The path is relative to the working directory, so this only finds the asset when the test
     * runs from the directory holding target.
     */
    private fun shipped(key: String) =
        StyleDefinition(Json.parseToJsonElement(File("target/assets/avatar-styles/$key.json").readText()).jsonObject)

    @Test
    fun anAliasMustNameAConcreteComponent() {
        // An alias of an alias is refused at the outer link only: b, which names concrete a, is
        // accepted, so the single issue points at c's extends.
        val chain = assertThrows(ValidationException::class.java) { style("""{"a":$part,"b":{"extends":"a"},"c":{"extends":"b"}}""") }
        assertEquals(listOf("/components/c/extends"), chain.issues.map { it.path })
        val unknown = assertThrows(ValidationException::class.java) { style("""{"b":{"extends":"a"}}""") }
        assertEquals(listOf("/components/b/extends"), unknown.issues.map { it.path })
        // A one-step alias resolves, and its sourceName is the name of the concrete component it
        // extends.
        assertEquals("a", style("""{"a":$part,"b":{"extends":"a"}}""").components.getValue("b").sourceName)
    }

    @Test
    fun aNegativeVariantWeightIsRefused() {
        val negative = style("""{"a":{"width":1,"height":1,"variants":{"x":{"weight":-1,"elements":[]}}}}""")
        // The weight is checked when the renderer is built, not when the definition is parsed,
        // since building the style above succeeded.
        assertThrows(IllegalArgumentException::class.java) { AvatarSvgRenderer(negative, mapOf("seed" to "s")) }
    }

    @Test
    fun aSeedGivesTheVariantsColoursAndRotationsThatDiceBearPicks() {
        val identicon = AvatarSvgRenderer(shipped("identicon"), mapOf("seed" to "contact-id:1", "size" to 120)).toString()
        assertTrue(identicon.contains("""<g id="row-xxxxx-07a80a29"><path fill="#15a876""""))
        assertTrue(identicon.contains("""<use transform="translate(0 3)" href="#row-xooox-07a80a29"/>"""))
        val rings = AvatarSvgRenderer(shipped("rings"), mapOf("seed" to "contact-id:1")).toString()
        assertTrue(rings.contains("""<use transform="translate(10 10) rotate(-179.9169, 40, 40)" href="#ring02-half-fadb62c1"/>"""))
    }
}
