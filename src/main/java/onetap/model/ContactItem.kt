/*
 * A Parcelable identity row whose selection state travels with it. writeToParcel writes contact,
 * nickName, type name, dbiId and then selectionState, and the private constructor reads them back
 * in that order, so the two must change together.
 */
package onetap.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One identity offered in the one-tap sheet. Selection state: 1 picked, -1 not picked, 0 not yet
 * chosen.
 */
data class ContactItem(
    val contact: String,
    val nickName: String,
    val type: ContactType,
    val dbiId: String
) : Parcelable {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it, and a copy starts
     * at 0.
     */
    private var selectionState = 0

    val contactValue: String
        get() = contact

    val uuid: String
        get() = dbiId

    fun setSelectionState(state: Int) {
        selectionState = state
    }

    fun isSelected(): Boolean = selectionState == 1

    fun isDeselected(): Boolean = selectionState == -1

    /**
     * An absent type name reads as OTHER; a name that matches no ContactType constant makes
     * valueOf throw.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        ContactType.valueOf(parcel.readString() ?: ContactType.OTHER.name),
        parcel.readString() ?: ""
    ) {
        selectionState = parcel.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(contact)
        dest.writeString(nickName)
        dest.writeString(type.name)
        dest.writeString(dbiId)
        dest.writeInt(selectionState)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ContactItem> {
        override fun createFromParcel(source: Parcel): ContactItem = ContactItem(source)

        override fun newArray(size: Int): Array<ContactItem?> = arrayOfNulls(size)
    }
}
