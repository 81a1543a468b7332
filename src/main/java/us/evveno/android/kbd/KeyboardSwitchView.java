/*
 * Treats each child view as a switch: clicking one hides it, shows the one hidden before, and
 * reports its index to a KeyboardActionListener. After inflation, every child gets this view as
 * its click listener and the first child is selected.
 */
package us.evveno.android.kbd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class KeyboardSwitchView extends LinearLayout implements View.OnClickListener {

    /**
     * -1 means nothing is selected yet, so the first setSelected(0) counts as a change.
     */
    private int selected = -1;
    private KeyboardActionListener keyboardActionListener;

    public KeyboardSwitchView(Context context) {
        super(context);
    }

    public KeyboardSwitchView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initChildren();
    }

    protected void initChildren() {
        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            getChildAt(i).setOnClickListener(this);
        }

        // This hides the first child and notifies the listener, if one is already set.
        setSelected(0);
    }

    @Override
    public void onClick(View v) {
        // A view that is not a child gives -1, which setSelected ignores.
        setSelected(indexOfChild(v));
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int value) {

        // Negative or repeated values do nothing. For example, with child 0 hidden, a click on
        // child 2 shows child 0, hides child 2, sets selected to 2 and reports 2.
        if (value >= 0 && selected != value) {
            int childCount = getChildCount();

            // the previously selected child becomes visible again, the new one is hidden
            if (selected >= 0 && selected < childCount) {
                getChildAt(selected).setVisibility(VISIBLE);
            }

            if (value >= 0 && value < childCount) {
                getChildAt(value).setVisibility(GONE);
            }

            selected = value;

            if (keyboardActionListener != null) {
                keyboardActionListener.onKeyboardSelected(selected);
            }
        }
    }

    public KeyboardActionListener getKeyboardActionListener() {
        return keyboardActionListener;
    }

    public void setKeyboardActionListener(KeyboardActionListener keyboardActionListener) {
        this.keyboardActionListener = keyboardActionListener;
    }
}
