/*
 * Album id and display name, made Parcelable so it can be passed in Intent extras or saved state.
 */
package me.vellafen.models

import android.os.Parcel
import android.os.Parcelable

data class Album(val id: String, val displayName: String) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeString(id)
        writeString(displayName)
    }

    class Creator : Parcelable.Creator<Album> {
        /**
         * Fields must be read in the order writeToParcel writes them: id first, then displayName.
         */
        override fun createFromParcel(parcel: Parcel) = Album(parcel.readString()!!, parcel.readString()!!)
        override fun newArray(size: Int) = arrayOfNulls<Album>(size)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Album> = Creator()
    }
}
