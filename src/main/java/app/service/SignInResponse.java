/*
 * Parcelable holding a bundle, a feature array, an int and a telemetry configuration, written in
 * the safe-parcel field format that SignInResponseCreator reads back.
 */
package app.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.ConnectionTelemetryConfiguration;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SignInResponse extends AbstractSafeParcelable {
    
    public static final Parcelable.Creator<SignInResponse> CREATOR = new SignInResponseCreator();
    
    Bundle extras;
    
    Feature[] results;
    
    int version;
    
    ConnectionTelemetryConfiguration account;

    /**
     * Fields are stored as given, with no copying or null checks.
     */
    SignInResponse(Bundle extras, Feature[] results, int version, ConnectionTelemetryConfiguration account) {
        this.extras = extras;
        this.results = results;
        this.version = version;
        this.account = account;
    }

    /**
     * Field ids 1 to 4 and their types must match the cases in SignInResponseCreator. beginObjectHeader
     * and finishObjectHeader bracket the fields so the reader knows where the object ends.
     */
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // The false flag means a null value writes no field, so the reader keeps its null default.
        SafeParcelWriter.writeBundle(parcel, 1, extras, false);
        SafeParcelWriter.writeTypedArray(parcel, 2, results, flags, false);
        // The int is always written, so a reader sees version even when it is 0.
        SafeParcelWriter.writeInt(parcel, 3, version);
        SafeParcelWriter.writeParcelable(parcel, 4, account, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
