/*
 * Parcelable photo record pairing a Uri with a Long id; the id defaults to a random value, so
 * equal Uris do not make equal Photos unless ids are given.
 */
package me.vellafen.models

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import kotlin.random.Random

data class Photo(val id: Long = Random.nextLong(), val uri: Uri) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeLong(id)
        writeParcelable(uri, flags)
    }

    class Creator : Parcelable.Creator<Photo> {
        /**
         * Reads in write order: id, then Uri.
         */
        override fun createFromParcel(parcel: Parcel) = Photo(parcel.readLong(), parcel.readParcelable<Uri>(Photo::class.java.classLoader)!!)
        override fun newArray(size: Int) = arrayOfNulls<Photo>(size)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Photo> = Creator()
    }
}
