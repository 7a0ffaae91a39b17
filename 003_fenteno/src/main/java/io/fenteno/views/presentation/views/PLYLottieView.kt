package io.fenteno.views.presentation.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import io.fenteno.ext.PLYLogger
import io.fenteno.views.template.interfaces.PLYLottieInterface
import java.lang.reflect.Proxy

@SuppressLint("AppCompatCustomView")
internal class PLYLottieView(context: Context) : FrameLayout(context),
    PLYLottieInterface {

    // Use Any to hold either Image or LottieAnimationView
    val view: Any = if(hasLottie()) {
        // Even when the class is found, construction can fail and yield an ImageView. Later
        // reflective calls on it then throw and are only logged.
        getLottieAnimationView()
    } else {
        ImageView(context)
    }

    init {
        if(view is View) {
            addView(view as View)
        }
    }

    /**
     * Set up the Lottie animation using URL
     * @param repeat Whether to repeat the animation
     */
    override fun setup(url: String, repeat: Boolean, scaleType: ImageView.ScaleType) {
        // Without Lottie, the fallback ImageView is left untouched: no URL is loaded, no scale
        // type is set, and nothing plays.
        if(!hasLottie()) {
            return
        }

        try {
            // Use reflection to set the animation and repeat properties
            view.javaClass.getDeclaredMethod("setAnimationFromUrl", String::class.java).invoke(view, url)
            view.javaClass.getDeclaredMethod("enableMergePathsForKitKatAndAbove", Boolean::class.javaPrimitiveType).invoke(view, true)

            view.javaClass.getDeclaredMethod("setRepeatMode", Int::class.javaPrimitiveType).invoke(view, 1) // restart mode
            view.javaClass.getDeclaredMethod("setRepeatCount", Int::class.javaPrimitiveType).invoke(view, if (repeat) -1 else 0) // -1 for infinite, 0 for no repeat

            // Load errors reported through this listener are logged, not thrown.
            setFailureListenerUsingReflection(view)

        } catch (e: Exception) {
            PLYLogger.w("Unable to call Lottie method", e)
        }

        (view as? ImageView)?.apply {
            // LottieAnimationView is an ImageView subclass, so the scale type reaches it too.
            this.scaleType = scaleType
        }

        // Runs even if one of the reflective calls above failed.
        play()
    }

    private fun setFailureListenerUsingReflection(view: Any) {
        try {
            val setFailureListenerMethod = view.javaClass.getDeclaredMethod("setFailureListener", Class.forName("com.airbnb.lottie.LottieListener"))

            // Create a dynamic proxy for LottieListener
            val listenerClass = Class.forName("com.airbnb.lottie.LottieListener")
            // Every method called on the proxy is handled the same way and returns null.
            val listener = Proxy.newProxyInstance(
                listenerClass.classLoader,
                arrayOf(listenerClass)
            ) { _, _, args ->
                // The failure callback receives the Throwable as its only argument
                val error = args[0] as Throwable
                PLYLogger.e("Unable to load Lottie animation", error)
                null
            }

            // Invoke the setFailureListener method with the dynamic proxy listener
            setFailureListenerMethod.invoke(view, listener)
        } catch (e: Exception) {
            PLYLogger.e("Unable to set Lottie failure listener", e)
        }
    }

    /**
     * Play the Lottie animation
     */
    override fun play() {
        if(!hasLottie()) {
            return
        }

        try {
            // Call playAnimation method via reflection
            view.javaClass.getDeclaredMethod("playAnimation").invoke(view)
        } catch (e: Exception) {
            PLYLogger.w("Unable to call Lottie method playAnimation", e)
        }
    }

    /**
     * Stop the Lottie animation
     */
    override fun stop() {
        if(!hasLottie()) {
            return
        }

        try {
            // Call pauseAnimation method via reflection
            view.javaClass.getDeclaredMethod("pauseAnimation").invoke(view)
        } catch (e: Exception) {
            PLYLogger.w("Unable to call Lottie method pauseAnimation", e)
        }
    }

    /**
     * Get the Lottie animation view
     */
    private fun getLottieAnimationView(): Any {
        return try {
            // Use reflection to create an instance of LottieAnimationView
            val lottieClazz = Class.forName("com.airbnb.lottie.LottieAnimationView")
            val lottieView = lottieClazz.getDeclaredConstructor(Context::class.java).newInstance(context)
            lottieView
        } catch (e: Exception) {
            // Fall back to a plain ImageView if the LottieAnimationView cannot be created
            ImageView(context)
        }
    }

    /**
     * Checked on each call rather than cached. A missing class makes every public method a no-op.
     */
    private fun hasLottie(): Boolean {
        try {
            Class.forName("com.airbnb.lottie.LottieAnimationView")
        } catch (e: Exception) {
            return false
        }
        return true
    }
}
