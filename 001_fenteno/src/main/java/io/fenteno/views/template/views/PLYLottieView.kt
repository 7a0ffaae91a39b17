/*
 * Hosts either a Lottie animation view, created and driven through reflection, or a plain
 * ImageView fallback when the Lottie class cannot be loaded. The child is chosen once in init and
 * held in view. setup loads the URL, enables merge paths and sets the repeat behaviour, then
 * starts playback; play and stop call the animation methods by name. Each reflective call is
 * wrapped so that a failure only logs a warning.
 */
package io.fenteno.views.template.views

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.Keep
import io.fenteno.ext.PLYLogger
import io.fenteno.views.template.interfaces.PLYLottieInterface

// Lottie is an optional dependency, so it is only reached through reflection
@SuppressLint("AppCompatCustomView")
@Keep
class PLYLottieView(context: Context): FrameLayout(context), PLYLottieInterface {

    /**
     * Typed Any so this class compiles without Lottie on the classpath; it holds either the
     * LottieAnimationView instance or an ImageView.
     */
    val view: Any

    init {
        view = if (hasLottie()) {
            getLottieAnimationView()
        } else {
            ImageView(context)
        }
        if (view is View)
            addView(view)
    }

    override fun setup(url: String, repeat: Boolean, scaleType: ImageView.ScaleType) {
        if (!hasLottie()) return
        try {
            // getDeclaredMethod finds only methods declared on the runtime class itself, not
            // inherited ones, and a failure at any step skips the remaining ones.
            val setAnimationFromUrl = this.view.javaClass.getDeclaredMethod("setAnimationFromUrl", String::class.java)
            setAnimationFromUrl.invoke(this.view, url)

            val enableMergePathsForKitKatAndAbove = this.view.javaClass.getDeclaredMethod("enableMergePathsForKitKatAndAbove", Boolean::class.java)
            enableMergePathsForKitKatAndAbove.invoke(this.view, true)

            val setRepeatMode = this.view.javaClass.getDeclaredMethod("setRepeatMode", Int::class.java)
            setRepeatMode.invoke(this.view, ValueAnimator.RESTART)

            val setRepeatCount = this.view.javaClass.getDeclaredMethod("setRepeatCount", Int::class.java)
            // INFINITE loops forever; 0 plays once without repeating.
            setRepeatCount.invoke(this.view, if (repeat) ValueAnimator.INFINITE else 0)
        } catch (e: Exception) {
            PLYLogger.w("Unable to call Lottie method", e)
        }

        if (this.view is ImageView)
            this.view.scaleType = scaleType

        play()
    }

    override fun play() {
        if (hasLottie()) {
            try {
                val playAnimation = view.javaClass.getDeclaredMethod("playAnimation")
                playAnimation.invoke(view)
            } catch (e: Exception) {
                PLYLogger.w("Unable to call Lottie method playAnimation", e)
            }
        }
    }

    override fun stop()  {
        if (hasLottie()) {
            try {
                val pauseAnimation = view.javaClass.getDeclaredMethod("pauseAnimation")
                pauseAnimation.invoke(view)
            } catch (e: Exception) {
                PLYLogger.w("Unable to call Lottie method pauseAnimation", e)
            }
        }
    }

    private fun getLottieAnimationView(): Any {
        return try {
            val claxx = Class.forName("com.airbnb.lottie.LottieAnimationView").getDeclaredConstructor(Context::class.java).newInstance(context)
            claxx
        } catch (e: Exception) {
            null
        } ?: ImageView(context)
    }

    /**
     * Probes the classpath on every call; a ClassNotFoundException is caught and reported as
     * false.
     */
    private fun hasLottie(): Boolean {
        return try {
            Class.forName("com.airbnb.lottie.LottieAnimationView")
            true
        } catch (e: Exception) {
            false
        }
    }
}
