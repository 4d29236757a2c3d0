// Stand-in, part of the Zenvovo IMDA SDK (outside code that no registry serves): a secret held as
// characters that SecureStringsManager wipes; it crosses the service binder as a Parcelable.
package com.zenvovo.imda.sdk.utils.secure;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class SecureString implements Parcelable {

    private char[] mChars;

    public SecureString(String value) {
        mChars = value == null ? new char[0] : value.toCharArray();
        SecureStringsManager.getInstance().track(this);
    }

    /** Returns the secret, or an empty string once it has been wiped. */
    public String toInsecureString() {
        char[] chars = mChars;
        return chars == null ? "" : new String(chars);
    }

    void wipe() {
        char[] chars = mChars;
        mChars = null;
        if (chars != null) {
            Arrays.fill(chars, '\0');
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeCharArray(mChars == null ? new char[0] : mChars);
    }

    public static final Creator<SecureString> CREATOR = new Creator<SecureString>() {
        @Override
        public SecureString createFromParcel(Parcel source) {
            char[] chars = source.createCharArray();
            SecureString s = new SecureString((String) null);
            s.mChars = chars == null ? new char[0] : chars;
            return s;
        }

        @Override
        public SecureString[] newArray(int size) {
            return new SecureString[size];
        }
    };
}
