package app.avatars

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.LruCache
import app.ui.FallbackAvatar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Draws the avatar of a contact without a photo from its seed, in the chosen style. The same seed
 * and style always give the same picture, so a drawn avatar is kept and handed out again.
 */
class ContactAvatarRepository {
    private val drawn = LruCache<FallbackAvatar, Bitmap>(64)

    suspend fun generateFallbackAvatar(seed: String, style: AvatarStyle): Bitmap {
        val key = FallbackAvatar(seed, style)
        drawn.get(key)?.let { return it }
        val bitmap = withContext(Dispatchers.Default) { draw(seed, style) }
        drawn.put(key, bitmap)
        return bitmap
    }

    private fun draw(seed: String, style: AvatarStyle): Bitmap {
        // FNV-1a of the seed starts a xorshift sequence, from which every choice is taken in turn.
        var state = seed.fold(-0x7ee3623b) { hash, c -> (hash xor c.code) * 0x01000193 }
        if (state == 0) state = 1
        fun next(): Int {
            state = state xor (state shl 13)
            state = state xor (state ushr 17)
            state = state xor (state shl 5)
            return state and Int.MAX_VALUE
        }
        val hue = (next() % 360).toFloat()
        val color = Color.HSVToColor(floatArrayOf(hue, 0.55f, 0.8f))
        val bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        when (style) {
            AvatarStyle.IDENTICON -> {
                // A 5×5 grid, its left columns mirrored to the right, on a light ground.
                canvas.drawColor(Color.HSVToColor(floatArrayOf(hue, 0.08f, 0.97f)))
                val cell = SIZE / 5f
                for (row in 0 until 5) {
                    for (column in 0 until 3) {
                        if (next() % 2 == 0) continue
                        canvas.drawRect(column * cell, row * cell, (column + 1) * cell, (row + 1) * cell, paint)
                        canvas.drawRect((4 - column) * cell, row * cell, (5 - column) * cell, (row + 1) * cell, paint)
                    }
                }
            }
            AvatarStyle.RINGS -> {
                // Three rings round the centre, each an arc that starts at its own angle.
                canvas.drawColor(color)
                paint.color = Color.WHITE
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = SIZE / 12f
                for (ring in 1..3) {
                    val inset = ring * SIZE / 8f
                    canvas.drawArc(RectF(inset, inset, SIZE - inset, SIZE - inset), (next() % 360).toFloat(), 90f + next() % 180, false, paint)
                }
            }
        }
        return bitmap
    }

    private companion object {
        const val SIZE = 120
    }
}
