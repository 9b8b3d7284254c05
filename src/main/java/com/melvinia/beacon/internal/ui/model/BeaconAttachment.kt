/*
 * Attachment metadata that Android can flatten into a Parcel and rebuild, writing and reading its
 * four strings in the same fixed order.
 */
package com.melvinia.beacon.internal.ui.model

import android.os.Parcel
import android.os.Parcelable

data class BeaconAttachment(
    val id: String,
    val createdAt: String,
    val mimeType: String,
    val filename: String
) : Parcelable {

    /**
     * Every field is asserted non-null, so a parcel holding a null string throws here.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeString(createdAt)
        writeString(mimeType)
        writeString(filename)
    }

    override fun describeContents() = 0

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android looks up to recreate instances
         * from a Parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<BeaconAttachment> =
            object : Parcelable.Creator<BeaconAttachment> {
                override fun createFromParcel(source: Parcel): BeaconAttachment =
                    BeaconAttachment(source)

                override fun newArray(size: Int): Array<BeaconAttachment?> = arrayOfNulls(size)
            }
    }
}
