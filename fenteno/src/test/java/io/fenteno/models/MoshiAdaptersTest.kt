package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import io.fenteno.views.template.models.Action
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Stack
import io.fenteno.views.template.models.VStack
import io.fenteno.views.template.models.Video
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MoshiAdaptersTest {
    // Each type is read and written by the adapter class named after it, null-safe, as Moshi finds generated adapters.
    private val moshi = Moshi.Builder()
        .add(PolymorphicJsonAdapterFactory.of(Component::class.java, "type"))
        .add { type, _, moshi ->
            runCatching { Class.forName(Types.getRawType(type).name + "JsonAdapter") }.getOrNull()
                ?.getDeclaredConstructor(Moshi::class.java)?.apply { isAccessible = true }?.newInstance(moshi)
                ?.let { (it as JsonAdapter<*>).nullSafe() }
        }
        .build()

    private fun <T> roundTrip(value: T, type: Class<T>): T = moshi.adapter(type).let { it.fromJson(it.toJson(value))!! }

    @Test
    fun modelsKeepEveryFieldAndTakeDefaultsForMissingKeys() {
        val product = moshi.adapter(PLYProduct::class.java)
            .fromJson("""{"id": "p1", "vendor_id": "premium", "public_id": "pub", "plans": [{"id": "monthly", "level": 2}]}""")!!
        assertEquals(PLYProduct("p1", "premium", publicId = "pub", plans = listOf(PLYPlan(id = "monthly", level = 2))), product)

        val plan = PLYEventPropertyPlan(fentenoPlanId = "monthly", duration = 3, introDuration = 1, introCycles = 2, isDefault = true)
        assertEquals(plan, roundTrip(plan, PLYEventPropertyPlan::class.java))
    }

    @Test
    fun templateModelsKeepEveryFieldAndTakeDefaultsForMissingKeys() {
        val action = Action(presentationVendorId = "upsell", placementVendorId = "onboarding", url = "https://example.com")
        assertEquals(action, roundTrip(action, Action::class.java))

        val video = Video("https://example.com/intro.mp4", isMuted = true, contentMode = "fit", repeat = false)
        assertEquals(video, roundTrip(video, Video::class.java))
        assertEquals(Video(repeat = false), moshi.adapter(Video::class.java).fromJson("""{"repeat": false}"""))

        assertTrue(moshi.adapter(Stack::class.java).fromJson("""{"type": "vstack"}""") is VStack)
    }
}
