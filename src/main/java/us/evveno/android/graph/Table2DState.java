/*
 * Parcelable saved state of the table view: start, step, column and row counts, and hidden column
 * indices. The Parcel constructor reads the fields in the same order writeToParcel writes them,
 * step before start, and CREATOR uses it to restore the state.
 */
package us.evveno.android.graph;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Saved state of the Table2D view.
 *
 */
public class Table2DState extends View.BaseSavedState {
    BigInteger tableStart;
    BigDecimal tableStep;
    int columnCount;
    int rowCount;
    int[] hiddenColumns;

    Table2DState(Parcelable in) {
        super(in);
    }

    private Table2DState(Parcel in) {
        super(in);
        // This read order must mirror writeToParcel; swapping either side would parse the start
        // string as the step.
        tableStep = new BigDecimal(in.readString());
        tableStart = new BigInteger(in.readString());
        columnCount = in.readInt();
        rowCount = in.readInt();
        hiddenColumns = in.createIntArray();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // tableStep and tableStart must be non-null; passing them as strings keeps the exact
        // BigDecimal and BigInteger values.
        out.writeString(tableStep.toString());
        out.writeString(tableStart.toString());
        out.writeInt(columnCount);
        out.writeInt(rowCount);
        // A null array is written as a null marker, and createIntArray gives back null for it.
        out.writeIntArray(hiddenColumns);
    }

    public static final Parcelable.Creator<Table2DState> CREATOR = new Parcelable.Creator<Table2DState>() {
        @Override
        public Table2DState createFromParcel(Parcel in) {
            return new Table2DState(in);
        }

        @Override
        public Table2DState[] newArray(int size) {
            return new Table2DState[size];
        }
    };
}
