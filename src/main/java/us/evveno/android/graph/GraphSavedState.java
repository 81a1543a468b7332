package us.evveno.android.graph;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.View;

import java.math.BigDecimal;

public class GraphSavedState extends View.BaseSavedState {
    BigDecimal xMin, xMax;
    double originX, originY;
    boolean showAxes, showGrid, showLabels;
    long createdTime, modifiedTime;
    int mode;
    boolean fullscreen;
    int scrollX, scrollY;
    float touchX, touchY;
    int selectedIndex;
    String expression;
    SparseBooleanArray checkedItems;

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
     * order differs from declaration order (selectedIndex and expression come before touch and
     * scroll), so any change must be made in both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // xMin and xMax must be non-null. Writing them as strings keeps the exact value and scale
        // of each BigDecimal.
        dest.writeString(xMin.toString());
        dest.writeString(xMax.toString());
        dest.writeDouble(originX);
        dest.writeDouble(originY);
        // Booleans are written as ints, 1 or 0, and any non-zero value reads back as true.
        dest.writeInt(showAxes ? 1 : 0);
        dest.writeInt(showGrid ? 1 : 0);
        dest.writeInt(showLabels ? 1 : 0);
        dest.writeLong(createdTime);
        dest.writeLong(modifiedTime);
        dest.writeInt(mode);
        dest.writeInt(fullscreen ? 1 : 0);
        dest.writeInt(selectedIndex);
        dest.writeString(expression);
        dest.writeFloat(touchX);
        dest.writeFloat(touchY);
        dest.writeInt(scrollX);
        dest.writeInt(scrollY);
        dest.writeSparseBooleanArray(checkedItems);
    }

    GraphSavedState(Parcelable superState) {
        super(superState);
    }

    private GraphSavedState(Parcel in) {
        super(in);
        xMin = new BigDecimal(in.readString());
        xMax = new BigDecimal(in.readString());
        originX = in.readDouble();
        originY = in.readDouble();
        showAxes = in.readInt() != 0;
        showGrid = in.readInt() != 0;
        showLabels = in.readInt() != 0;
        createdTime = in.readLong();
        modifiedTime = in.readLong();
        mode = in.readInt();
        fullscreen = in.readInt() != 0;
        selectedIndex = in.readInt();
        expression = in.readString();
        touchX = in.readFloat();
        touchY = in.readFloat();
        scrollX = in.readInt();
        scrollY = in.readInt();
        checkedItems = in.readSparseBooleanArray();
    }
}
