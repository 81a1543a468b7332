package us.evveno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of numbered workspace tabs, 1 to the allowed count; tapping one selects it and tells the
 * listener.
 */
public class WorkspaceSwitchView extends LinearLayout {

    public interface WorkspaceChangeListener {
        void setWorkspace(int workspace);
    }

    private WorkspaceChangeListener listener;
    private int selected = 1;

    public WorkspaceSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setMaxWorkspaces(3);
    }

    public void setWorkspaceChangeListener(WorkspaceChangeListener listener) {
        this.listener = listener;
    }

    public void setMaxWorkspaces(int count) {
        if (count == getChildCount()) {
            return;
        }
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 1; i <= count; i++) {
            final int workspace = i;
            TextView tab = new TextView(getContext());
            tab.setText(String.valueOf(i));
            tab.setGravity(Gravity.CENTER);
            tab.setMinWidth((int) (40 * density));
            tab.setPadding(0, (int) (6 * density), 0, (int) (6 * density));
            tab.setOnClickListener(v -> setSelected(workspace));
            addView(tab);
        }
        int keep = Math.min(selected, count);
        selected = -1;
        WorkspaceChangeListener l = listener;
        listener = null;
        setSelected(keep);
        listener = l;
    }

    public int getMaxWorkspaces() {
        return getChildCount();
    }

    /** Selects a tab; a change of workspace goes to the listener. */
    public void setSelected(int workspace) {
        boolean changed = workspace != selected;
        selected = workspace;
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            boolean on = i + 1 == workspace;
            tab.setSelected(on);
            tab.setTypeface(null, on ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            tab.setAlpha(on ? 1f : 0.6f);
        }
        if (changed && listener != null) {
            listener.setWorkspace(workspace);
        }
    }
}
