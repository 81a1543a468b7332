package app.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import common.ResultEntry;

import parcel.ParcelWriter;
import parcel.ParcelableBase;

public final class SignInResponse extends ParcelableBase {
    
    public static final Parcelable.Creator<SignInResponse> CREATOR = new SignInResponseCreator();
    
    Bundle extras;
    
    ResultEntry[] results;
    
    int version;
    
    ConnectionInfo account;

    SignInResponse(Bundle extras, ResultEntry[] results, int version, ConnectionInfo account) {
        this.extras = extras;
        this.results = results;
        this.version = version;
        this.account = account;
    }

    /**
     * Field ids 1 to 4 and their types must match the cases in SignInResponseCreator. beginObject
     * and finishObject bracket the fields so the reader knows where the object ends.
     */
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.beginObject(parcel);
        ParcelWriter.writeBundle(parcel, 1, extras, false);
        ParcelWriter.writeTypedArray(parcel, 2, results, flags, false);
        ParcelWriter.writeInt(parcel, 3, version);
        ParcelWriter.writeParcelable(parcel, 4, account, flags, false);
        ParcelWriter.finishObject(parcel, start);
    }
}
