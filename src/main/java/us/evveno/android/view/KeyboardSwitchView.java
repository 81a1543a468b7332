/*
 * Row of image buttons for picking a keyboard, with at most one child tinted as selected. After
 * inflation each child gets this view as its click listener and the unselected tint, and then
 * child 0 is selected. A click selects that child and reports its index to the owner listener.
 * Every child must be an ImageView, since each is cast without a check.
 */
package us.evveno.android.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.startup.KeyboardStateController.KeyboardListener;

import us.evveno.android.R;

public class KeyboardSwitchView extends LinearLayout implements View.OnClickListener {
    private KeyboardListener owner;
    private PorterDuffColorFilter selectedFilter;
    private PorterDuffColorFilter unselectedFilter;
    /**
     * -1 means nothing is selected yet, so the first setSelected(0) after inflation counts as a
     * change.
     */
    private int selected = -1;

    public KeyboardSwitchView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initFilters(context);
    }

    private void setupChildren() {
        int numChildren = getChildCount();
        for (int i = 0; i < numChildren; i++) {
            View child = getChildAt(i);
            child.setOnClickListener(this);
            ImageView imageView = (ImageView) child;
            imageView.setColorFilter(unselectedFilter);
        }
        setSelected(0);
    }

    protected void initFilters(Context context) {

        int selectedColor = ContextCompat.getColor(context, R.color.keyboardSelected);
        int unselectedColor = ContextCompat.getColor(context, R.color.keyboardUnselected);

        // SRC_IN paints the filter color over each icon's opaque pixels, keeping its shape and
        // alpha.
        selectedFilter = new PorterDuffColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        unselectedFilter = new PorterDuffColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
    }

    public int getSelected() {
        return selected;
    }

    @Override
    public void onClick(View view) {
        // Clicking the child that is already selected changes nothing, but the owner is still
        // notified.
        setSelected(indexOfChild(view));
        if (owner != null) {
            owner.onKeyChanged(selected);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupChildren();
    }

    public void setKeyboardOwner(KeyboardListener listener) {
        this.owner = listener;
    }

    public void setSelected(int which) {
        // Negative indexes and the current index are ignored.
        if (which >= 0 && this.selected != which) {
            int numChildren = this.getChildCount();
            // The bounds checks let an index beyond the children be stored without tinting
            // anything: with three children, setSelected(5) untints the old child and leaves none
            // selected.
            if (this.selected >= 0 && this.selected < numChildren) {
                ImageView oldView = (ImageView) this.getChildAt(this.selected);
                oldView.setColorFilter(unselectedFilter);
            }
            if (which < numChildren) {
                ImageView newView = (ImageView) this.getChildAt(which);
                newView.setColorFilter(selectedFilter);
            }
            this.selected = which;
        }
    }

}
