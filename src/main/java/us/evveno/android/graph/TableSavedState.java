/*
 * Holds a table view's range, steps, grid size, selection and text across a saved-state round trip
 * through a Parcel. writeToParcel and the Parcel constructor must keep the same field order, which
 * places text between columns and selectedRow rather than in declaration order.
 */
package us.evveno.android.graph;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.math.BigDecimal;
import java.math.BigInteger;

public class TableSavedState extends View.BaseSavedState {
    BigDecimal xMin, xMax;
    BigInteger xStep, yStep;
    int rows, columns;
    int selectedRow, selectedColumn;
    String text;

    public static final Parcelable.Creator<TableSavedState> CREATOR = new Parcelable.Creator<TableSavedState>() {
        @Override
        public TableSavedState createFromParcel(Parcel in) {
            return new TableSavedState(in);
        }

        @Override
        public TableSavedState[] newArray(int size) {
            return new TableSavedState[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The four big numbers are written as strings, so they must be non-null. Their toString
        // output parses back to the same value in the Parcel constructor.
        dest.writeString(xMin.toString());
        dest.writeString(xMax.toString());
        dest.writeString(xStep.toString());
        dest.writeString(yStep.toString());
        dest.writeInt(rows);
        dest.writeInt(columns);
        dest.writeString(text);
        dest.writeInt(selectedRow);
        dest.writeInt(selectedColumn);
    }

    /**
     * Used when saving. CREATOR uses the Parcel constructor instead.
     */
    TableSavedState(Parcelable superState) {
        super(superState);
    }

    private TableSavedState(Parcel in) {
        super(in);
        xMin = new BigDecimal(in.readString());
        xMax = new BigDecimal(in.readString());
        xStep = new BigInteger(in.readString());
        yStep = new BigInteger(in.readString());
        rows = in.readInt();
        columns = in.readInt();
        text = in.readString();
        selectedRow = in.readInt();
        selectedColumn = in.readInt();
    }
}
