package app.avatars

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache
import app.style.StyleDefinition
import app.svg.avatar.AvatarSvgRenderer
import app.ui.FallbackAvatar
import com.caverock.androidsvg.SVG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Draws the avatar of a contact without a photo from its seed, in the chosen style: the style's
 * definition (assets avatar-styles/<key>.json) is rendered to SVG by AvatarSvgRenderer and drawn
 * into a bitmap. The same seed and style always give the same picture, so a drawn avatar is kept
 * and handed out again.
 */
class ContactAvatarRepository(private val context: Context) {
    private val drawn = LruCache<FallbackAvatar, Bitmap>(64)
    private val definitions = HashMap<AvatarStyle, StyleDefinition>()

    suspend fun generateFallbackAvatar(seed: String, style: AvatarStyle): Bitmap {
        val key = FallbackAvatar(seed, style)
        drawn.get(key)?.let { return it }
        val bitmap = withContext(Dispatchers.Default) { draw(seed, style) }
        drawn.put(key, bitmap)
        return bitmap
    }

    private fun definition(style: AvatarStyle): StyleDefinition = synchronized(definitions) {
        definitions.getOrPut(style) {
            val text = context.assets.open("avatar-styles/" + style.key + ".json").bufferedReader().use { it.readText() }
            StyleDefinition(Json.parseToJsonElement(text).jsonObject)
        }
    }

    private fun draw(seed: String, style: AvatarStyle): Bitmap {
        val svg = AvatarSvgRenderer(definition(style), mapOf("seed" to seed, "size" to SIZE)).toString()
        val bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        SVG.getFromString(svg).renderToCanvas(Canvas(bitmap))
        return bitmap
    }

    private companion object {
        const val SIZE = 120
    }
}
