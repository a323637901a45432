/*
 * Stand-in for the vendor accessory service's RSMInfo parcel: the accessory that connected. No
 * field of it is read by the app.
 */
package com.britetia.spccservice.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class RSMInfo implements Parcelable {
    public static final Creator<RSMInfo> CREATOR = new Creator<RSMInfo>() {
        @Override
        public RSMInfo createFromParcel(Parcel in) {
            return new RSMInfo();
        }

        @Override
        public RSMInfo[] newArray(int size) {
            return new RSMInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }
}
