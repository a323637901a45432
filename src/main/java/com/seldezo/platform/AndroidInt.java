/*
 * Parcelable Counter that carries its single int value through a Parcel.
 */
package com.seldezo.platform;

import android.os.Parcel;
import android.os.Parcelable;

import app.util2.Counter;

public class AndroidInt extends Counter implements Parcelable {

    /**
     * Reads exactly the one int that writeToParcel writes, so the two must stay in step.
     */
    AndroidInt(Parcel src) {
        value = src.readInt();
    }

    /**
     * Raw Creator that rebuilds instances from a Parcel and creates typed arrays of them.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public final Object createFromParcel(Parcel parcel) {
            return new AndroidInt(parcel);
        }

        @Override
        public final Object[] newArray(int size) {
            return new AndroidInt[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
    }
}
