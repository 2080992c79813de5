/*
 * Carries consent text, a link and two optional titles, read by Gson under the annotated keys and
 * passed as an Android Parcelable. writeToParcel and the private Parcel constructor must read and
 * write the same four strings in the same order.
 */
package com.prirador.v2.android.sdk.network.model

import com.google.gson.annotations.SerializedName

import android.os.Parcel
import android.os.Parcelable

data class TermsAndConditions(
    @SerializedName("consentText")
    val consentText: String,
    @SerializedName("link")
    val link: String,
    @SerializedName("firstTitle")
    val firstTitle: String? = null,
    @SerializedName("secondTitle")
    val secondTitle: String? = null

) : Parcelable {
    /**
     * Any null read back becomes an empty string, so a null title comes back as "" rather than
     * null.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(consentText)
        dest.writeString(link)
        // Null titles are written as empty strings to keep all four slots present for the
        // constructor.
        dest.writeString(firstTitle ?: "")
        dest.writeString(secondTitle ?: "")
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TermsAndConditions> {
        override fun createFromParcel(source: Parcel): TermsAndConditions {
            return TermsAndConditions(source)
        }

        override fun newArray(size: Int): Array<TermsAndConditions?> {
            return arrayOfNulls(size)
        }
    }
}
