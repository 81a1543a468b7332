/*
 * Holds a graph view's range, display flags, timestamps, zoom, scroll and checked items across
 * state saving, flattening them into a Parcel and rebuilding them through CREATOR. The view fills
 * the package-visible fields on a state built from its super state. writeToParcel and the Parcel
 * constructor must handle fields in the same order, because a Parcel is read back by position.
 */
package us.evveno.android.graph;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.View;

import java.math.BigDecimal;

public class Graph2DSavedState extends View.BaseSavedState {

    /**
     * Android rebuilds saved states through this public static field, as Parcelable requires.
     */
    public static final Parcelable.Creator<Graph2DSavedState> CREATOR = new Creator<Graph2DSavedState>() {

        @Override
        public Graph2DSavedState createFromParcel(Parcel source) {
            return new Graph2DSavedState(source);
        }

        @Override
        public Graph2DSavedState[] newArray(int size) {
            return new Graph2DSavedState[size];
        }
    };

    /**
     * These are parcelled as strings, so the exact decimal survives: "0.1" reads back as 0.1, not
     * a binary approximation.
     */
    BigDecimal xMin, xMax;
    double yMin, yMax;
    boolean showGrid, showAxes, showLabels;
    long lastTouchTime, lastDrawTime;
    int gridSpacing;
    boolean fitToScreen;
    boolean autoScale;
    int selectedTab;
    int viewWidth, viewHeight;
    float zoomX, zoomY;
    int scrollX, scrollY;
    SparseBooleanArray checkedItems;

    Graph2DSavedState(Parcelable superState) {
        super(superState);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Both bounds must be non-null here, since toString is called on them.
        dest.writeString(xMin.toString());
        dest.writeString(xMax.toString());
        dest.writeDouble(yMin);
        dest.writeDouble(yMax);
        // Booleans go out as 1 or 0, and the reader treats any nonzero int as true.
        dest.writeInt(showGrid ? 1 : 0);
        dest.writeInt(showAxes ? 1 : 0);
        dest.writeInt(showLabels ? 1 : 0);
        dest.writeLong(lastTouchTime);
        dest.writeLong(lastDrawTime);
        dest.writeInt(gridSpacing);
        dest.writeInt(fitToScreen ? 1 : 0);
        dest.writeInt(autoScale ? 1 : 0);
        dest.writeInt(selectedTab);
        dest.writeInt(viewWidth);
        dest.writeInt(viewHeight);
        dest.writeFloat(zoomX);
        dest.writeFloat(zoomY);
        dest.writeInt(scrollX);
        dest.writeInt(scrollY);
        dest.writeSparseBooleanArray(checkedItems);
    }

    /**
     * Constructor called from {@link #CREATOR}
     */
    private Graph2DSavedState(Parcel in) {
        // This reads in exactly the write order; changing one side alone shifts every later field.
        super(in);
        xMin = new BigDecimal(in.readString());
        xMax = new BigDecimal(in.readString());
        yMin = in.readDouble();
        yMax = in.readDouble();
        showGrid = in.readInt() != 0;
        showAxes = in.readInt() != 0;
        showLabels = in.readInt() != 0;
        lastTouchTime = in.readLong();
        lastDrawTime = in.readLong();
        gridSpacing = in.readInt();
        fitToScreen = in.readInt() != 0;
        autoScale = in.readInt() != 0;
        selectedTab = in.readInt();
        viewWidth = in.readInt();
        viewHeight = in.readInt();
        zoomX = in.readFloat();
        zoomY = in.readFloat();
        scrollX = in.readInt();
        scrollY = in.readInt();
        checkedItems = in.readSparseBooleanArray();
    }
}
