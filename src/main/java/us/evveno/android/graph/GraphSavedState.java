package us.evveno.android.graph;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.View;

import java.math.BigDecimal;

public class GraphSavedState extends View.BaseSavedState {
    BigDecimal stepX, stepY;
    double offsetX, offsetY;
    boolean draggingY, axesDirty, axisLocked;
    long offsetUnits, lastTouchTime;
    int rotationAngle;
    boolean optionEnabled;
    int scrollX, scrollY;
    float panX, panY;
    int activePointer;
    String expression;
    SparseBooleanArray legendState;
    boolean selectionEnabled;

    public static final Parcelable.Creator<GraphSavedState> CREATOR = new Parcelable.Creator<GraphSavedState>() {
        @Override
        public GraphSavedState createFromParcel(Parcel in) {
            return new GraphSavedState(in);
        }

        @Override
        public GraphSavedState[] newArray(int size) {
            return new GraphSavedState[size];
        }
    };

    /**
     * Fields are written in a fixed order that the Parcel constructor reads back one for one. That
     * order differs from declaration order (activePointer and expression come before touch and
     * scroll), so any change must be made in both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // stepX and stepY must be non-null. Writing them as strings keeps the exact value and scale
        // of each BigDecimal.
        dest.writeString(stepX.toString());
        dest.writeString(stepY.toString());
        dest.writeDouble(offsetX);
        dest.writeDouble(offsetY);
        // Booleans are written as ints, 1 or 0, and any non-zero value reads back as true.
        dest.writeInt(draggingY ? 1 : 0);
        dest.writeInt(axesDirty ? 1 : 0);
        dest.writeInt(axisLocked ? 1 : 0);
        dest.writeLong(offsetUnits);
        dest.writeLong(lastTouchTime);
        dest.writeInt(rotationAngle);
        dest.writeInt(optionEnabled ? 1 : 0);
        dest.writeInt(activePointer);
        dest.writeString(expression);
        dest.writeFloat(panX);
        dest.writeFloat(panY);
        dest.writeInt(scrollX);
        dest.writeInt(scrollY);
        dest.writeSparseBooleanArray(legendState);
        dest.writeInt(selectionEnabled ? 1 : 0);
    }

    GraphSavedState(Parcelable superState) {
        super(superState);
    }

    private GraphSavedState(Parcel in) {
        super(in);
        stepX = new BigDecimal(in.readString());
        stepY = new BigDecimal(in.readString());
        offsetX = in.readDouble();
        offsetY = in.readDouble();
        draggingY = in.readInt() != 0;
        axesDirty = in.readInt() != 0;
        axisLocked = in.readInt() != 0;
        offsetUnits = in.readLong();
        lastTouchTime = in.readLong();
        rotationAngle = in.readInt();
        optionEnabled = in.readInt() != 0;
        activePointer = in.readInt();
        expression = in.readString();
        panX = in.readFloat();
        panY = in.readFloat();
        scrollX = in.readInt();
        scrollY = in.readInt();
        legendState = in.readSparseBooleanArray();
        selectionEnabled = in.readInt() != 0;
    }
}
