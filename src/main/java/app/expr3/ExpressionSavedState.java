/*
 * Saves a view's selected index, cursor position and horizontal scroll alongside the state its
 * superclass keeps, so they survive a round trip through a Parcel.
 */
package app.expr3;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class ExpressionSavedState extends View.BaseSavedState {
    public int selectedIndex;
    public int cursorPos;
    public float scrollX;

    public ExpressionSavedState(Parcelable superState) {
        super(superState);
    }

    /**
     * Reads must follow the order writeToParcel uses: superclass state first, then the two ints,
     * then the float.
     */
    private ExpressionSavedState(Parcel in) {
        super(in);
        selectedIndex = in.readInt();
        cursorPos = in.readInt();
        scrollX = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(selectedIndex);
        out.writeInt(cursorPos);
        out.writeFloat(scrollX);
    }

    /**
     * The platform looks up this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<ExpressionSavedState> CREATOR =
            new Parcelable.Creator<ExpressionSavedState>() {
                @Override
                public ExpressionSavedState createFromParcel(Parcel in) {
                    return new ExpressionSavedState(in);
                }

                @Override
                public ExpressionSavedState[] newArray(int size) {
                    return new ExpressionSavedState[size];
                }
            };
}
