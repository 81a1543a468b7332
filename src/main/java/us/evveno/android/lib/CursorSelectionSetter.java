/*
 * Moves the cursor of FunctionEditFragment's expression field to a node the user picks: the field
 * gets focus, both offsets are masked and clamped to its length, the selection is set and both
 * ends are scrolled into view.
 */
package us.evveno.android.lib;

import android.text.Selection;

class CursorSelectionSetter extends DetailsFragment.MathListener {
	final FunctionEditFragment owner;

	CursorSelectionSetter(FunctionEditFragment owner) {
		// MathListener is an inner class of DetailsFragment, so it needs owner as its enclosing
		// instance.
		owner.super();
		this.owner = owner;
	}

	@Override
	public void onNodeSelected(String expr, int position, final int length) {
		if (!FunctionEditFragment.getExpressionField(owner).hasFocus()) {
			FunctionEditFragment.getExpressionField(owner).requestFocus();
		}
		// Only the low 12 bits hold the text offset
		final int start = Math.min(0xfff & position, FunctionEditFragment.getExpressionField(owner).length());
		// length is used as the end offset; e.g. a masked value of 9 on a 5-character field is
		// clamped to 5.
		final int end = Math.min(0xfff & length, FunctionEditFragment.getExpressionField(owner).length());
		Selection.setSelection(FunctionEditFragment.getExpressionField(owner).getEditableText(), start, end);
		FunctionEditFragment.getExpressionField(owner).bringPointIntoView(start);
		FunctionEditFragment.getExpressionField(owner).bringPointIntoView(end);
	}

}
