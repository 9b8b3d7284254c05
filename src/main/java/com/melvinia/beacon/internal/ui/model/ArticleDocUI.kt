/*
 * Article with a document id and optional preview, written to and rebuilt from a Parcel so it can
 * travel between Android components.
 */
package com.melvinia.beacon.internal.ui.model

import android.os.Parcel
import android.os.Parcelable

data class ArticleDocUI(
    override val title: String,
    val id: String,
    val preview: String? = ""
) : ArticleUI, Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them; a null title or id throws, while
     * preview may come back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(id)
        parcel.writeString(preview)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ArticleDocUI> {
        override fun createFromParcel(parcel: Parcel): ArticleDocUI {
            return ArticleDocUI(parcel)
        }

        override fun newArray(size: Int): Array<ArticleDocUI?> {
            return arrayOfNulls(size)
        }
    }
}
