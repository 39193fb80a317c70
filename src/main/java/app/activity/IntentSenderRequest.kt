/*
 * Carries an IntentSender, an optional fill-in intent and a flags mask/values pair through a
 * Parcel. writeToParcel writes them in a fixed order, and reading goes through CREATOR, an
 * IndexedCreator cast unchecked to this type.
 */
package app.activity

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable
import app.parcel.IndexedCreator

/**
 * An [IntentSender] together with its fill-in intent and flags.
 */
class IntentSenderRequest(
    val intentSender: IntentSender?,

    val fillInIntent: Intent?,

    val flagsMask: Int,

    val flagsValues: Int
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order is the parcel layout: sender, fill-in intent, mask, then values. Both
        // nullable parcelables go through writeParcelable.
        dest.writeParcelable(intentSender, flags)
        dest.writeParcelable(fillInIntent, flags)
        dest.writeInt(flagsMask)
        dest.writeInt(flagsValues)
    }

    companion object {
        @JvmField
        @Suppress("UNCHECKED_CAST")
        val CREATOR = IndexedCreator(14) as Parcelable.Creator<IntentSenderRequest>
    }
}
