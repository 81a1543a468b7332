/*
 * Keeps the list of expressions with a bounded undo history, and saves it to and loads it from
 * JSON. Recorded edits push an UndoEntry holding the action, the index, the expression object that
 * was there and, for moves, the target. Undo with a negative index pops the newest entry and
 * reverses it against the current list. Undo with an index uses that expression's note instead,
 * which holds either its earlier text or a marker left by clearAll.
 */
package app.expr3;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import editor.ExpressionHolder;

public class UndoableExpressionList extends ExpressionHolder {

	protected Deque undoStack = new LinkedList();
	protected float shifty;

	private static class UndoEntry {
        enum Action {Create, Delete, Move, Update}

        Action action;
        int index;
        Expression expression;
        int target;
	}

	/**
	 * Create entries hold no expression, since undoing one just removes the item at its index.
	 * Other actions keep the item currently at the index, or a new blank one when the index is
	 * past the end. Past 50 entries, the oldest one is dropped.
	 */
	private void pushUndo(UndoEntry.Action action, int selected) {
		UndoEntry undo = new UndoEntry();
		undo.action = action;
		undo.index = selected;
		if (action != UndoEntry.Action.Create) {
            if (selected < expressions.size()) {
                undo.expression = (Expression) expressions.get(selected);
            } else {
                undo.expression = createItem("");
            }
		}
		undoStack.addLast(undo);

		if (undoStack.size() > 50) {
			undoStack.removeFirst();
		}
	}

	public float getShifty() {
		return shifty;
	}

	@Override
	public Expression createItem(String text) {
		return new Expression(text);
	}

	public Expression copyExpression(String text, Expression old) {
		return new Expression(text, old);
	}

	@Override
	public Expression fromJson(String text) throws JSONException {
		return expressionFromJson(new JSONObject(text), 1);
	}

	public UndoableExpressionList(String expressionString) {
		super();
		load(expressionString);
	}

	public UndoableExpressionList() {
		super();
	}

	public void setShifty(float val) {
		shifty = val;
	}

	@Override
	public void clearAll(boolean clearNotes) {
		// History is recorded only when clearNotes is set and the list holds more than one item or
		// one non-blank item. The old history is discarded and a Delete is pushed for each index
		// in order, so the stack lists the cleared expressions in list order, keeping the last 50
		// at most. Otherwise clearNotes becomes false for the superclass call and no marker is
		// set.
		if (clearNotes && (expressions.size() > 1 || expressions.size() == 1 && ((Expression) expressions.get(0)).getText().length() > 0)) {
			undoStack.clear();
            for (int i=0; i<expressions.size(); ++i) {
                pushUndo (UndoEntry.Action.Delete, i);
            }
		} else {
            clearNotes = false;
        }
        super.clearAll(clearNotes);
        // The marker note on the first item lets undo(0) rebuild the cleared list from the Delete
        // entries.
        if (clearNotes) {
			((Expression) expressions.get(0)).setNote("___");
		}
	}

	@Override
	public void restoreJson(String jsonStr) throws JSONException {
		List items = new ArrayList();

        JSONObject object = new JSONObject(jsonStr);

        JSONArray elist = object.getJSONArray("items");
        for (int i=0; i<elist.length(); ++i) {
            items.add(expressionFromJson(elist.getJSONObject(i), 1));
        }
        expressions = items;
        // Without a saved value the last item is selected, and an empty list gives -1.
        selected = object.optInt("selected", expressions.size()-1);
        shifty = (float) object.optDouble("shifty", 0.0);
    }

    @Override
    public void move(int from, int to) {
        pushUndo(UndoEntry.Action.Move, from);
        // The entry just pushed is the last one in the deque, so its target can be filled in; undo
        // later moves the item from target back to index.
        UndoEntry entry = (UndoEntry) undoStack.getLast();
        entry.target = to;
        super.move(from, to);
    }

    @Override
    public editor.Expression createDerived(String text, editor.Expression old) {
        return copyExpression(text, (Expression) old);
    }

    @Override
    public void removeAt(int pos, boolean clearNotes) {
        if (clearNotes) {
            pushUndo(UndoEntry.Action.Delete, pos);
        }
        super.removeAt(pos, clearNotes);
    }


    @Override
    public void setText(String str, boolean clearNotes) {
		// When in range, the item is replaced by a copy that keeps its view state, and with
		// clearNotes the old text goes into the copy's note for undo(idx). When out of range, a
		// new item is appended and selected.
		if (0 <= selected && selected < expressions.size()) {
            if (clearNotes) {
                pushUndo(UndoEntry.Action.Update, selected);
            }
            Expression ep = (Expression) expressions.get(selected);
            Expression updated = copyExpression(str, ep);
			if (clearNotes) {
				updated.setNote(ep.getText());
			}
            expressions.set(selected, updated);
		} else {
            selected = expressions.size();
            expressions.add(createItem(str));
            if (clearNotes) {
                pushUndo(UndoEntry.Action.Create, selected);
            }
        }
	}


    @Override
    public String toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("version", 1);
        root.put("count", expressions.size());
        root.put("selected", selected);
        root.put("shifty", shifty);
        JSONArray elist = new JSONArray();
        for (Object item : expressions) {
            Expression expr = (Expression) item;
            JSONObject ex = new JSONObject();
            ex.put("expr", expr.getText());
            // Shift is written only when nonzero and defaults to 0 on load. Only the selection end
            // is saved, and loading sets both ends to it.
            if (expr.getShiftX() != 0.0f) {
                ex.put("shiftx", expr.getShiftX());
            }
            ex.put("selection", expr.getSelEnd());
            elist.put(ex);
        }
        root.put("items", elist);

        return root.toString();
    }

    @Override
    public String joinTexts(String delim) {
		StringBuilder result = new StringBuilder();

        for (int i = 0; i < expressions.size(); i++) {
			Expression expr = (Expression) expressions.get(i);
			if (i > 0) {
				result.append(delim);
			}
			result.append(expr.getText());
		}
		return result.toString();
	}

	@Override
	public boolean undo(int idx) {
        if (idx < 0) {
            if (undoStack == null || undoStack.size() <= 0) {
                return false;
            }

            UndoEntry entry = (UndoEntry) undoStack.removeLast();
            switch (entry.action) {
                case Create:
                    // Each case checks its index against the current list and skips quietly when
                    // it is out of range, yet the entry is still consumed and true is returned.
                    // Delete accepts an index equal to size, which appends.
                    if (entry.index < expressions.size()) {
                        expressions.remove(entry.index);
                        select(Math.min(entry.index, expressions.size() - 1));
                    }
                    break;
                case Delete:
                    if (entry.index <= expressions.size()) {
                        expressions.add(entry.index, entry.expression);
                        select(entry.index);
                    }
                    break;
                case Move:
                    if (entry.index < expressions.size() && entry.target < expressions.size()) {
                        // Calls the superclass move directly, so undoing a move pushes no new
                        // entry.
                        super.move(entry.target, entry.index);
                        select(entry.index);
                    }
                    break;
                case Update:
                    if (entry.index < expressions.size()) {
                        expressions.set(entry.index, entry.expression);
                        select(entry.index);
                    }
                    break;
            }
            return true;
        }
        Expression expr = (Expression) getItem(idx);
        String srcText = expr.getNote();
        if (srcText != null) {
            // The marker rebuilds the list from every entry's expression in stack order and
            // empties the history. Any other note becomes the item's text again, and since copies
            // carry no note, a second undo(idx) goes to the superclass.
            if ("___".equals(srcText)) {
                expressions = new ArrayList();
                for (UndoEntry entry : (Deque<UndoEntry>) undoStack) {
                    expressions.add(entry.expression);
                }
                undoStack.clear();
            } else {
                expressions.set(idx, copyExpression(srcText, expr));
            }
            return true;
        }
        return super.undo(idx);
    }


    protected Expression expressionFromJson(JSONObject ex, int version) throws JSONException {
        String text = ex.getString("expr");
        Expression expr = new Expression(text);
        expr.setShiftX((float) ex.optDouble("shiftx", 0.0));
        // A missing selection puts the caret at the end of the text.
        int selection = ex.optInt("selection", expr.getText().length());
        expr.setSelStart(selection);
        expr.setSelEnd(selection);
        return expr;
    }
}
