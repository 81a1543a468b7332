/*
 * Parcelable snapshot of the 3D view: axis bounds, camera longitude, latitude and distance,
 * per-axis scales, sample count, expression and mode flags. The Parcelable constructor wraps the
 * superclass state when saving. CREATOR rebuilds an instance through the Parcel constructor, which
 * must read the fields in exactly the order writeToParcel writes them.
 */
package us.evveno.android.graph;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.math.BigDecimal;

/**
 * Saved state of the Graph3D view.
 *
 */
public class Graph3DState extends View.BaseSavedState {
    /**
     * The BigDecimal bounds travel as strings; toString followed by new BigDecimal keeps the exact
     * value and scale.
     */
    BigDecimal xMin;
    BigDecimal xMax;
    BigDecimal yMin;
    float yMax;
    float zMin;
    double cameraLong;
    double cameraLat;
    double cameraDist;
    float scaleX;
    float scaleY;
    float scaleZ;
    int sampleCount;
    String expression;
    int modeFlags;

    /**
     * Only the superclass state is set here; the fields keep their defaults until they are
     * assigned.
     */
    Graph3DState(Parcelable in) {
        super(in);
    }

    private Graph3DState(Parcel in) {
        super(in);
        xMin = new BigDecimal(in.readString());
        xMax = new BigDecimal(in.readString());
        yMin = new BigDecimal(in.readString());
        yMax = in.readFloat();
        zMin = in.readFloat();
        cameraLong = in.readDouble();
        cameraLat = in.readDouble();
        cameraDist = in.readDouble();
        scaleX = in.readFloat();
        scaleY = in.readFloat();
        scaleZ = in.readFloat();
        sampleCount = in.readInt();
        expression = in.readString();
        modeFlags = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // xMin, xMax and yMin must be non-null here, because toString is called on each of them.
        out.writeString(xMin.toString());
        out.writeString(xMax.toString());
        out.writeString(yMin.toString());
        out.writeFloat(yMax);
        out.writeFloat(zMin);
        out.writeDouble(cameraLong);
        out.writeDouble(cameraLat);
        out.writeDouble(cameraDist);
        out.writeFloat(scaleX);
        out.writeFloat(scaleY);
        out.writeFloat(scaleZ);
        out.writeInt(sampleCount);
        out.writeString(expression);
        out.writeInt(modeFlags);
    }

    public static final Parcelable.Creator<Graph3DState> CREATOR = new Parcelable.Creator<Graph3DState>() {
        @Override
        public Graph3DState createFromParcel(Parcel in) {
            return new Graph3DState(in);
        }

        @Override
        public Graph3DState[] newArray(int size) {
            return new Graph3DState[size];
        }
    };
}
