package onetap.model

import android.os.Parcel
import android.os.Parcelable

/**
 * How a one-tap login runs: the channel asked for (requestMode), an extra parameter passed on with
 * the request, an OTP to verify at once, and whether the caller gets the headless results too.
 */
data class AuthConfig(
    val requestMode: String = "",
    val extraParam: String? = null,
    private val otp: String = "",
    private val headlessEnabled: Boolean = false
) : Parcelable {

    fun otp(): String = otp

    fun enable(): Boolean = headlessEnabled

    private constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readInt() == 1
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(requestMode)
        dest.writeString(extraParam)
        dest.writeString(otp)
        dest.writeInt(if (headlessEnabled) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AuthConfig> {
        override fun createFromParcel(source: Parcel): AuthConfig = AuthConfig(source)

        override fun newArray(size: Int): Array<AuthConfig?> = arrayOfNulls(size)
    }
}
