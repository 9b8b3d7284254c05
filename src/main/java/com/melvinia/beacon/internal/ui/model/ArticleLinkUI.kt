/*
 * Article that points to a URL, written to a Parcel as title then url and rebuilt by the CREATOR
 * companion.
 */
package com.melvinia.beacon.internal.ui.model

import android.os.Parcel
import android.os.Parcelable

data class ArticleLinkUI(
    override val title: String,
    val url: String
) : ArticleUI, Parcelable {
    /**
     * Order must match writeToParcel; a missing title or url string throws on the non-null
     * assertion.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ArticleLinkUI> {
        override fun createFromParcel(parcel: Parcel): ArticleLinkUI {
            return ArticleLinkUI(parcel)
        }

        override fun newArray(size: Int): Array<ArticleLinkUI?> {
            return arrayOfNulls(size)
        }
    }
}
