package io.fenteno.ext

import android.os.Parcel
import android.os.Parcelable
import io.fenteno.views.presentation.models.Action
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A connection of a screen (JSON `connections`): the actions to run when the screen is continued
 * through it. The one marked [default] runs when no connection is named.
 *
 * Parcelable by hand, so that `PLYPresentation`'s own creator can call [CREATOR].
 */
@Serializable
data class PLYConnection(
    @SerialName("default") val default: Boolean = false,
    @SerialName("actions") val actions: List<Action> = emptyList(),
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (default) 1 else 0)
        dest.writeList(actions)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PLYConnection> {
            @Suppress("DEPRECATION")
            override fun createFromParcel(source: Parcel): PLYConnection {
                val default = source.readInt() == 1
                val actions = mutableListOf<Action>()
                source.readList(actions, Action::class.java.classLoader)
                return PLYConnection(default, actions)
            }

            override fun newArray(size: Int): Array<PLYConnection?> = arrayOfNulls(size)
        }
    }
}
