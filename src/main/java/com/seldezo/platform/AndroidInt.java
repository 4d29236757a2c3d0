/*
 * Parcels the integer value inherited from Counter as a single int. writeToParcel writes it, and
 * CREATOR rebuilds an AndroidInt through the package-private Parcel constructor, which reads it
 * back in the same order.
 */
package com.seldezo.platform;

import android.os.Parcel;
import android.os.Parcelable;

import app.session.Counter;

/**
 * Integer counter that can be used as Android parcelable.
 */
public class AndroidInt extends Counter implements Parcelable {

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(value);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new AndroidInt(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new AndroidInt[size];
        }
    };

    AndroidInt(Parcel in) {
        this.value = in.readInt();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors or other special contents.
        return 0;
    }

}
