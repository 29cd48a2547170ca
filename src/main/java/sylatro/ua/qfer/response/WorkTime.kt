/*
 * Carries a place's weekly hours, read by Gson from keys such as mon_open, and flattens them into
 * a Parcel as fourteen nullable strings. The Parcel constructor and writeToParcel must keep the
 * same order, Monday's open and close through to Sunday's, or every value lands in the wrong
 * field.
 */
package sylatro.ua.qfer.response

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Opening and closing time of each weekday, as "HH:mm".
 */
data class WorkTime(
    @SerializedName("mon_open")
    var monOpen: String? = null,

    @SerializedName("mon_close")
    var monClose: String? = null,

    @SerializedName("tue_open")
    var tueOpen: String? = null,

    @SerializedName("tue_close")
    var tueClose: String? = null,

    @SerializedName("wed_open")
    var wedOpen: String? = null,

    @SerializedName("wed_close")
    var wedClose: String? = null,

    @SerializedName("thu_open")
    var thuOpen: String? = null,

    @SerializedName("thu_close")
    var thuClose: String? = null,

    @SerializedName("fri_open")
    var friOpen: String? = null,

    @SerializedName("fri_close")
    var friClose: String? = null,

    @SerializedName("sat_open")
    var satOpen: String? = null,

    @SerializedName("sat_close")
    var satClose: String? = null,

    @SerializedName("sun_open")
    var sunOpen: String? = null,

    @SerializedName("sun_close")
    var sunClose: String? = null
) : Parcelable {

    /**
     * Reads the fourteen strings in writeToParcel's order; a day written as null comes back as
     * null, so a missing time stays missing.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * A new field must be added here and in the Parcel constructor at the same position. Example:
     * if sunOpen were written before satClose, reading would put Sunday's opening time into
     * satClose.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(monOpen)
        parcel.writeString(monClose)
        parcel.writeString(tueOpen)
        parcel.writeString(tueClose)
        parcel.writeString(wedOpen)
        parcel.writeString(wedClose)
        parcel.writeString(thuOpen)
        parcel.writeString(thuClose)
        parcel.writeString(friOpen)
        parcel.writeString(friClose)
        parcel.writeString(satOpen)
        parcel.writeString(satClose)
        parcel.writeString(sunOpen)
        parcel.writeString(sunClose)
    }

    /**
     * Zero, because the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * CREATOR is the name Android looks up to rebuild a WorkTime from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<WorkTime> {
        override fun createFromParcel(parcel: Parcel): WorkTime {
            return WorkTime(parcel)
        }

        override fun newArray(size: Int): Array<WorkTime?> {
            return arrayOfNulls(size)
        }
    }
}
