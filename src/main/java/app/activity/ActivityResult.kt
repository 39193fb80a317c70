package app.activity

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import app.parcel.IndexedCreator

/**
 * A container for data returned by an activity.
 *
 * @param data The intent returned by the activity.
 * @param resultCode Result code returned by the activity.
 */
class ActivityResult constructor(
    val data: Intent?,
    val resultCode: Int
) : Parcelable {

    companion object {
        @JvmField
        @Suppress("UNCHECKED_CAST")
        val CREATOR = IndexedCreator(13) as Parcelable.Creator<ActivityResult>
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Known codes print by name, so -1 prints as RESULT_OK.
     */
    override fun toString(): String {
        val resultCode = when (resultCode) {
            Activity.RESULT_CANCELED -> "RESULT_CANCELED"
            Activity.RESULT_OK -> "RESULT_OK"
            else -> resultCode.toString()
        }
        return "ActivityResult{resultCode=$resultCode, data=$data}"
    }

    /**
     * Write order is resultCode, a 0/1 presence flag, then the intent only when present. Reading
     * must follow the same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(resultCode)
        dest.writeInt(if (data == null) 0 else 1)
        data?.writeToParcel(dest, flags)
    }
}
