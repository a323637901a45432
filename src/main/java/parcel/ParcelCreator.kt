/*
 * Writes values of T to a Parcel, reads them back, and allocates arrays.
 */
package parcel

import android.os.Parcel

interface ParcelCreator<T> {
    fun T.writeToParcel(parcel: Parcel, flags: Int)
    fun createFromParcel(parcel: Parcel): T
    fun newArray(size: Int): Array<T>
}
