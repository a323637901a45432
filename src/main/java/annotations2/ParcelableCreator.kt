/*
 * Contract to write a value to a Parcel, read it back, and allocate arrays.
 */
package annotations2

import android.os.Parcel

interface ParcelableCreator<T> {
    fun T.writeToParcel(parcel: Parcel, flags: Int)
    fun createFromParcel(parcel: Parcel): T
    fun newArray(size: Int): Array<T>
}
