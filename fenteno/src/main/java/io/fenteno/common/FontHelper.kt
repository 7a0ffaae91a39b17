package io.fenteno.common

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.core.content.res.ResourcesCompat
import io.fenteno.ext.PLYLogger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves the fonts a presentation names: a font resource of the app (`res/font/<name>`, the name
 * lower-cased with spaces and dashes as underscores), else a system family of that name. Resolved
 * fonts are kept for the process. Font weights are the presentation's weight names.
 */
internal object FontHelper {

    private val cache = ConcurrentHashMap<String, Typeface>()
    private val missing = ConcurrentHashMap.newKeySet<String>()

    /**
     * The typeface named [fontName], or null when neither the app nor the system has it.
     */
    suspend fun applyFont(fontName: String, context: Context): Typeface? {
        cache[fontName]?.let { return it }
        if (fontName in missing) return null
        val typeface = withContext(Dispatchers.IO) {
            fromResources(fontName, context) ?: fromSystem(fontName)
        }
        if (typeface != null) {
            cache[fontName] = typeface
        } else {
            missing.add(fontName)
            PLYLogger.w("Font $fontName not found in the app resources nor in the system")
        }
        return typeface
    }

    /**
     * [view]'s typeface at the given [weight] (API 28 and up: any weight from 100 to 900).
     */
    @RequiresApi(Build.VERSION_CODES.P)
    fun getTypeFace(weight: String, view: TextView): Typeface {
        val base = view.typeface ?: Typeface.DEFAULT
        return Typeface.create(base, weightValue(weight), base.isItalic)
    }

    /**
     * [view]'s typeface at the given [weight] before API 28, where only normal and bold exist:
     * weights of 600 and up are bold.
     */
    fun getTypeFaceBeforeAndroidP(weight: String, view: TextView): Typeface {
        val base = view.typeface ?: Typeface.DEFAULT
        val bold = weightValue(weight) >= 600
        val style = when {
            bold && base.isItalic -> Typeface.BOLD_ITALIC
            bold -> Typeface.BOLD
            base.isItalic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        return Typeface.create(base, style)
    }

    /** The numeric weight of a weight name (or number); 400 when unknown. */
    internal fun weightValue(weight: String): Int =
        when (weight.lowercase().replace("-", "_").replace(" ", "_")) {
            "thin", "hairline" -> 100
            "ultra_light", "ultralight", "extra_light", "extralight" -> 200
            "light" -> 300
            "regular", "normal", "book" -> 400
            "medium" -> 500
            "semibold", "semi_bold", "demibold", "demi_bold" -> 600
            "bold" -> 700
            "heavy", "extra_bold", "extrabold", "ultra_bold" -> 800
            "black" -> 900
            else -> weight.toIntOrNull()?.coerceIn(1, 1000) ?: 400
        }

    private fun fromResources(fontName: String, context: Context): Typeface? {
        val resourceName = fontName.lowercase().replace(' ', '_').replace('-', '_')
        val id = context.resources.getIdentifier(resourceName, "font", context.packageName)
        if (id == 0) return null
        return try {
            ResourcesCompat.getFont(context, id)
        } catch (e: Exception) {
            PLYLogger.w("Font $fontName could not be loaded: ${e.message}")
            null
        }
    }

    private fun fromSystem(fontName: String): Typeface? {
        val typeface = Typeface.create(fontName, Typeface.NORMAL)
        // An unknown family name yields the default typeface.
        return typeface.takeIf { it != Typeface.DEFAULT && it != Typeface.create(Typeface.DEFAULT, Typeface.NORMAL) }
    }
}
