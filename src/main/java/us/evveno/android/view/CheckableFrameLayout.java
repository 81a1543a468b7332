/*
 * Frame layout that forwards every Checkable call to one Checkable inside it, so the whole layout
 * can act as a checkable item. After inflation it binds the first Checkable descendant, searched
 * depth-first in child order; setCheckable can replace that target. With no target, isChecked
 * reports false and setChecked and toggle do nothing.
 */
package us.evveno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableFrameLayout extends FrameLayout implements Checkable {
    private Checkable checkable;

    public CheckableFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Pre-order search: a Checkable child is returned before its own children are searched, and
     * the group passed in is never tested itself.
     */
    protected Checkable findCheckable(ViewGroup group) {
        int children = group.getChildCount();
        for (int i = 0; i < children; i++) {
            View child = group.getChildAt(i);
            if(child instanceof Checkable)
                return (Checkable) child;
            if (child instanceof ViewGroup) {
                Checkable grandChild = findCheckable((ViewGroup)child);
                if (grandChild != null) {
                    return grandChild;
                }
            }
        }
        return null;
    }

    public void bindCheckable() {
        // The result is cached in the field, so call this again if children are added or replaced
        // after inflation.
        checkable = findCheckable(this);
    }

    public Checkable getCheckable() {
        return checkable;
    }

    @Override
    public boolean isChecked() {
        return checkable != null ? checkable.isChecked() : false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only once inflation finishes, so binding cannot happen in the
        // constructor.
        bindCheckable();
    }

    public void setCheckable(Checkable checkable) {
        this.checkable = checkable;
    }

    @Override
    public void setChecked(boolean checked) {
        if (checkable != null) {
            checkable.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        if (checkable != null) {
            checkable.toggle();
        }
    }
}
