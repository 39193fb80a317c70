package app.parcel

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable
import app.activity.ActivityResult
import app.activity.IntentSenderRequest

/**
 * The Parcelable creators of several classes, chosen by [index]: 13 reads an ActivityResult
 * (result code, a presence flag, then the intent when present), 14 an IntentSenderRequest (sender,
 * fill-in intent, flags mask, flags values), each in the order its writeToParcel writes.
 */
class IndexedCreator(private val index: Int) : Parcelable.Creator<Any> {
    override fun createFromParcel(source: Parcel): Any = when (index) {
        13 -> {
            val resultCode = source.readInt()
            ActivityResult(if (source.readInt() == 0) null else Intent.CREATOR.createFromParcel(source), resultCode)
        }
        14 -> IntentSenderRequest(
            source.readParcelable(IntentSender::class.java.classLoader),
            source.readParcelable(Intent::class.java.classLoader),
            source.readInt(),
            source.readInt(),
        )
        else -> throw IllegalArgumentException("No creator for index $index")
    }

    override fun newArray(size: Int): Array<Any?> = when (index) {
        13 -> arrayOfNulls<ActivityResult>(size)
        14 -> arrayOfNulls<IntentSenderRequest>(size)
        else -> throw IllegalArgumentException("No creator for index $index")
    } as Array<Any?>
}
