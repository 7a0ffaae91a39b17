/*
 * Supplies the Json instance used for network payloads. It copies the settings of StorageJson.json
 * and adds a module that maps Component's polymorphic class discriminator to the concrete
 * presentation models, so a nested component tree decodes into typed nodes.
 */
package io.fenteno.network

import io.fenteno.views.presentation.models.Carousel
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Frame
import io.fenteno.views.presentation.models.HStack
import io.fenteno.views.presentation.models.Image
import io.fenteno.views.presentation.models.Label
import io.fenteno.views.presentation.models.Loader
import io.fenteno.views.presentation.models.Lottie
import io.fenteno.views.presentation.models.PageControl
import io.fenteno.views.presentation.models.Scroll
import io.fenteno.views.presentation.models.Separator
import io.fenteno.views.presentation.models.Spacer
import io.fenteno.views.presentation.models.VStack
import io.fenteno.views.presentation.models.Video
import io.fenteno.storage.internal.StorageJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

internal object PLYJsonProvider {
    /**
     * Each Component subtype that can appear in a payload must be registered here; a subtype that
     * is left out is not matched on decode and falls back to Spacer.
     */
    private val module = SerializersModule {
        polymorphic(Component::class) {
            subclass(Spacer.serializer())
            subclass(Separator.serializer())
            subclass(Label.serializer())
            subclass(HStack.serializer())
            subclass(VStack.serializer())
            subclass(Image.serializer())
            subclass(Video.serializer())
            subclass(Frame.serializer())
            subclass(Lottie.serializer())
            subclass(PageControl.serializer())
            subclass(Carousel.serializer())
            subclass(Scroll.serializer())
            subclass(Loader.serializer())
            // An unknown type decodes as a Spacer instead of failing the whole tree.
            defaultDeserializer { Spacer.serializer() }
        }
    }

    /**
     * Json(from) starts from the existing instance's configuration, so this differs from
     * StorageJson.json only in its serializers module.
     */
    val json: Json = Json(StorageJson.json) {
        serializersModule = module
    }
}
