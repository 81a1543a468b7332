/*
 * Rebuilds a SignInResponse from a parcel by reading tagged fields until the object's end
 * position.
 */
package app.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.ConnectionTelemetryConfiguration;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Returns the position where this object's data ends; the loop below stops there.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        Bundle extras = null;
        ConnectionTelemetryConfiguration account = null;
        // Absent fields keep these defaults: null for objects and 0 for the int.
        int version = 0;
        Feature[] results = null;
        
        while (parcel.dataPosition() < end) {
            int param = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(param)) {
                case 1:
                    extras = SafeParcelReader.createBundle(parcel, param);
                    break;
                case 2:
                    results = SafeParcelReader.createTypedArray(parcel, param, Feature.CREATOR);
                    break;
                case 3:
                    version = SafeParcelReader.readInt(parcel, param);
                    break;
                case 4:
                    account = SafeParcelReader.createParcelable(parcel, param, ConnectionTelemetryConfiguration.CREATOR);
                    break;
                default:
                    // Unknown ids are skipped by their recorded size, so extra fields from a
                    // writer do not break reading.
                    SafeParcelReader.skipUnknownField(parcel, param);
                    break;
            }
        }
        // Throws if reading stopped anywhere other than the recorded end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new SignInResponse(extras, results, version, account);
    }

    @Override
    public final Object[] newArray(int i) {
        return new SignInResponse[i];
    }
}
