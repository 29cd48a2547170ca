/*
 * Models a restaurant entry whose JSON keys map to fields through Gson's SerializedName, orders
 * restaurants by distance, and lets Android pass them between components as a Parcelable. Writing
 * and reading are two ordered halves: writeToParcel emits fields in a fixed sequence and the
 * parcel constructor consumes them in that same sequence, so any field added, removed or reordered
 * must change in both places.
 */
package sylatro.ua.qfer.response

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Restaurants(

    @SerializedName("address")
    var address: String? = null,

    @SerializedName("coordinates")
    var coordinates: Coordinates? = null,

    @SerializedName("id")
    var id: Int? = null,

    @SerializedName("is_open")
    var isOpen: Boolean? = null,

    @SerializedName("logo_url")
    var logoUrl: String? = null,

    @SerializedName("phone")
    var phone: String? = null,

    @SerializedName("work_time")
    var workTime: WorkTime? = null,

    var distance: Float

) : Comparable<Restaurants>, Parcelable {
    /**
     * Nullable Int and Boolean go through readValue and writeValue so null survives the trip; an
     * id of null comes back as null, not 0.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readParcelable(Coordinates::class.java.classLoader),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readString(),
        parcel.readString(),
        parcel.readParcelable(WorkTime::class.java.classLoader),
        parcel.readFloat()
    ) {
    }

    /**
     * Uses distance alone, so sorting puts the nearest first. Two restaurants at 1.5 compare as 0
     * even when data-class equals says they differ.
     */
    override fun compareTo(other: Restaurants): Int {
        return distance.compareTo(other.distance)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(address)
        parcel.writeParcelable(coordinates, flags)
        parcel.writeValue(id)
        parcel.writeValue(isOpen)
        parcel.writeString(logoUrl)
        parcel.writeString(phone)
        parcel.writeParcelable(workTime, flags)
        parcel.writeFloat(distance)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this object by the name CREATOR to rebuild instances; newArray returns nulls
     * for the caller to fill.
     */
    companion object CREATOR : Parcelable.Creator<Restaurants> {
        override fun createFromParcel(parcel: Parcel): Restaurants {
            return Restaurants(parcel)
        }

        override fun newArray(size: Int): Array<Restaurants?> {
            return arrayOfNulls(size)
        }
    }

}
