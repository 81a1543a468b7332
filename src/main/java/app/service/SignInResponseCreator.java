package app.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import common.ResultEntry;

import parcel.ParcelReader;

public final class SignInResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // end is the parcel position where this object's fields stop; the loop reads up to it.
        int end = ParcelReader.readObjectHeader(parcel);
        Bundle extras = null;
        ConnectionInfo account = null;
        int version = 0;
        ResultEntry[] results = null;
        
        // Fields may come in any order; a missing field keeps its default of null or 0.
        while (parcel.dataPosition() < end) {
            int param = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(param)) {
                case 1:
                    extras = ParcelReader.createBundle(parcel, param);
                    break;
                case 2:
                    results = (ResultEntry[]) ParcelReader.createTypedArray(parcel, param, ResultEntry.CREATOR);
                    break;
                case 3:
                    version = ParcelReader.readInt(parcel, param);
                    break;
                case 4:
                    account = (ConnectionInfo) ParcelReader.createParcelable(parcel, param, ConnectionInfo.CREATOR);
                    break;
                // Unknown field ids are skipped, so a parcel carrying extra fields can still be
                // read.
                default:
                    ParcelReader.skipField(parcel, param);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new SignInResponse(extras, results, version, account);
    }

    @Override
    public final Object[] newArray(int i) {
        return new SignInResponse[i];
    }
}
