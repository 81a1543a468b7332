/*
 * Keeps an EditText holding the current expression's text in step with a parsed bracket structure.
 * It adds, removes or swaps matching bracket characters as the user types, deletes or drags
 * bracket ends in the formula view. A BitSet on each expression flags the characters the editor
 * inserted itself, and shiftMarks keeps those bits aligned with every text edit. The text-watch
 * callbacks run in a fixed order: beforeTextChanged captures a TextSnapshot, onTextChanged shifts
 * the marks, and afterTextChanged completes brackets and applies queued PendingEdit chains under
 * the suppressTextChange guard before syncToModel re-renders. Model positions pack a 12-bit offset
 * with a second offset and flag bits, so most readers mask with 0xfff.
 */
package us.evveno.android.math;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import app.context.SolutionContext;

import editor.BaseEditor;
import editor.PendingEdit;
import editor.TextSnapshot;

import eval.EvalContext;
import eval.EvalException;

import app.expr3.Expression;
import app.expr3.MathViewModel;
import app.expr3.RenderStrategy;
import app.expr3.UndoableExpressionList;

import java.util.BitSet;
import java.util.List;

import editing.BoxMetrics;

import config.AnchorToken;
import config.BracketToken;
import config.Derivation;
import config.ExpressionParser;
import config.Options;
import config.TextToken;

import app.math.render.LayoutBox;
import app.math.render.Style;

import us.evveno.android.R;

/**
 * Acts as both the text-watch and input-filter editor for the EditText and the listener for taps,
 * drags and node selection in the formula view. It reads the current Expression from holder and
 * edits the shared text Editable.
 */
public class BracketEditor extends BaseEditor implements MathView.MathViewListener {
	private final MathView formulaView;
	private final MathViewModel controller;
	private final EditText mathEdit;
	/**
	 * Head of a linked chain of edits, each followed through next, queued by handleBackspace and
	 * applied and cleared in afterTextChanged.
	 */
	private PendingEdit pending;
	/**
	 * Colour of the spans placed on automatically inserted characters by markBracket and
	 * markAllBrackets.
	 */
	private final int highlightColor = Style.DEFAULT_COLOR.getArgb();
    /**
     * Set while this class edits the text itself. beforeTextChanged then takes no snapshot, filter
     * passes input through, and afterTextChanged returns at once.
     */
    private boolean suppressTextChange;
    /**
     * Old text and change range captured in beforeTextChanged. afterTextChanged consumes it and
     * resets it to null; while it is non-null, onTextChanged keeps shifting marks even under
     * suppression.
     */
    private TextSnapshot preChange;
    /**
     * A single span object is reused for each end, so setSpan moves the highlight and removeSpan
     * clears it without leaving stale spans. The two ends need separate objects because both can
     * be shown at once.
     */
    private final Object openerHighlight;
    private final Object closerHighlight;

	public BracketEditor(UndoableExpressionList expressions, EditText editText, MathView formulaView, MathViewModel controller) {
		super(expressions);
        this.mathEdit = editText;
        this.formulaView = formulaView;
        this.controller = controller;
        int color = ContextCompat.getColor(editText.getContext(), R.color.math_highlight);
        openerHighlight = new ForegroundColorSpan(color);
        closerHighlight = new ForegroundColorSpan(color);
    }

	/**
	 * Moves the mark bits the way a TextWatcher change moves characters: before characters at
	 * start became after characters. Example deletion: start=3, before=2, after=0 gives s=2, and
	 * every bit from 3 upward takes the bit two places higher. Example insertion: start=3,
	 * before=0, after=2 copies bits from the top down so none is overwritten before it is read,
	 * then clears 3..4. The replacing characters always end up unmarked; callers mark them
	 * afterwards with markBracket.
	 */
	private void shiftMarks(int start, int before, int after) {
        Expression ce = (Expression) holder.current();
        if (ce != null) {
            BitSet marks = ce.getFlags();
            if (before > after) {
                int s = before - after;
                int n = marks.length();
                for (int i = start + after; i < n+s; ++i) {
                    marks.set(i, marks.get(i+s));
                }
            } else if (before < after) {
                int s = after - before;
                for (int i = marks.length() - 1 + s; i >= start + after; --i) {
                    marks.set(i, marks.get(i - s));
                }
            }
            marks.clear(start, start+after);
        }
	}

	/**
	 * Records pos as automatically inserted and colours that one character. A new span is created
	 * on each call, unlike the reused match highlights.
	 */
	private void markBracket(Expression sce, Editable text, int pos) {
		sce.getFlags().set(pos);
		text.setSpan(new ForegroundColorSpan(highlightColor), pos, pos + 1,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Re-applies colour spans for all marked positions after the text was replaced. Bits beyond
	 * the text length are skipped, so a longer mark set than text is tolerated.
	 */
	private void markAllBrackets(Expression sce, Editable text) {
		BitSet marks = sce.getFlags();
		int length = Math.min(marks.length(), text.length());
		for (int i = 0; i < length; ++i) {
			if (marks.get(i)) {
				text.setSpan(new ForegroundColorSpan(highlightColor), i, i + 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}
	
    /**
     * Highlights both ends of the first BracketToken, in list order, that contains the caret end.
     * An end that is locked, hidden or already marked as automatic gets no highlight. The opener
     * is coloured only when start lies inside the text and the closer only when end <= length.
     * When no bracket contains the caret, both highlights are removed; when the expression has no
     * children, nothing changes.
     */
    private void highlightMatch(Expression ce, int selStart, int selEnd) {
        List<Derivation> children = ce.getChildren();
        if (children != null) {
            BitSet marks = ce.getFlags();
            for (Derivation node : children) {
                if (node instanceof BracketToken) {
                    BracketToken bt = (BracketToken) node;
                    if (bt.containsPosition(selEnd)) {
                        if (bt.openerLocked || bt.openerHidden || marks.get(bt.start)) {
                            text.removeSpan(openerHighlight);
                        } else if (bt.start < text.length()) {
                            text.setSpan(openerHighlight, bt.start, bt.start+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        if (bt.closerLocked || bt.closerHidden || marks.get(bt.end-1)) {
                            text.removeSpan(closerHighlight);
                        } else if (bt.end <= text.length()) {
                            text.setSpan(closerHighlight, bt.end-1, bt.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        return;
                    }
                }
            }
            text.removeSpan(openerHighlight);
            text.removeSpan(closerHighlight);
        }
    }

    /**
     * Runs when the stored selection carries flag 0x10000000. It looks for a TextToken whose end
     * equals the low 12 bits and whose text length equals the next 12 bits. It then walks that
     * token text against the typed characters from change.start and inserts each missing
     * character, growing change.after. Example: token "sin", user typed "sn" at 5 with after=2.
     * 's' matches (j=1), 'i' is missing and inserted at 6 (after becomes 3), then 'n' at 7
     * matches, j reaches the original 2 and the method returns.
     */
    private void repairTyped(TextSnapshot change, Expression sce) {
        List<Derivation> children = sce.getChildren();
        if (children != null) {
            int options = sce.getSelEnd();
            int count = options & 0xfff;
            int start = (options>>12) & 0xfff;
            for (Derivation node : children) {
                if (node instanceof TextToken) {
                    TextToken tt = (TextToken) node;
                    if (tt.text != null && tt.end == count && tt.text.length() == start) {
                        int c = change.start;
                        int a = change.after;
                        int j = 0;
                        for (int i=0; i < start; i++, c++) {
                            if (text.charAt(c) == tt.text.charAt(i)) {
                                if (++j >= a) {
                                    return;
                                }
                            } else {
                                text.insert(c, tt.text.subSequence(i, i + 1));
                                change.after++;
                            }
                        }
                        return;
                    }
                }
            }
        }
    }

	/**
	 * Undoes the hidden or active state of a closer at pos whose automatic copy is about to be
	 * deleted. Tokens with an unlocked closer ending at pos+1 become visible again. In the layout
	 * cells the first bracket box with a closer ending there is deactivated and the view redrawn;
	 * the loop then stops, so single-character boxes at pos are reset to Normal only if they come
	 * before that box.
	 */
	private void releaseCloser(Expression sce, int pos) {
		List<Derivation> count = sce.getChildren();
		if (count != null) {
			for (Derivation c : count) {
				if (c instanceof BracketToken) {
					BracketToken bt = (BracketToken) c;
                    if (!bt.closerLocked && bt.end == pos+1) {
                        bt.closerHidden = false;
                    }
                }
			}
		}
		List<LayoutBox> select1 = sce.getCells();
		for (LayoutBox box : select1) {
			BoxMetrics bi = box.getStyleInfo();
			if (bi.isBracket) {
				if (!bi.noCloser) {
					if (bi.endIndex == pos + 1) {
						bi.closerActive = false;
						formulaView.invalidate();
						break;
					}
				}
			} else if (bi.startIndex == pos && bi.endIndex == pos+1) {
				box.setState(LayoutBox.VisualState.Normal);                              
			}
		}
	}

	/**
	 * Mirror of releaseCloser for an opener at pos: it unhides unlocked openers starting there,
	 * deactivates the first matching bracket box and resets earlier single-character boxes at pos.
	 */
	private void releaseOpener(Expression sce, int pos) {
        List<Derivation> count = sce.getChildren();
        if (count != null) {
			for (Derivation c : count) {
				if (c instanceof BracketToken) {
					BracketToken bt = (BracketToken) c;
                    if (!bt.openerLocked && bt.start ==pos) {
                        bt.openerHidden = false;
                    }
                }
			}
		}
		List<LayoutBox> boxes = sce.getCells();
		for (LayoutBox box : boxes) {
			BoxMetrics bi = box.getStyleInfo();
			if (bi.isBracket) {
				if (!bi.noOpener) {
					if (bi.startIndex == pos) {
						bi.openerActive = false;
						formulaView.invalidate();
						break;
					}
				}
			} else if (bi.startIndex == pos && bi.endIndex == pos+1) {
				box.setState(LayoutBox.VisualState.Normal);
			}
		}
	}

	/**
	 * Returns the first bracket, in list order, whose range includes start..end, an exactly equal
	 * range included; excl is skipped.
	 */
	private BracketToken findEnclosing(List<Derivation> children, int start, int end, Derivation excl) {
		for (Derivation node : children) {
			if (node instanceof BracketToken && node != excl && node.start <= start && end <= node.end) {
				return (BracketToken) node;
			}
		}
		return null;
	}

	/**
	 * Finds a bracket whose closer is locked and ends at the caret, and that has arity > 0 or an
	 * unlocked opener. Empty ranges and brackets enclosing excl are ignored. Among nested
	 * candidates the outermost wins: with [5,9) and [2,9) both matching, [2,9) is returned in
	 * either order.
	 */
	private BracketToken findOpenerEnding(List<Derivation> children, int end, Derivation excl) {
		end &= 0xfff;
		BracketToken result = null;
		for (Derivation node : children) {
			if (node instanceof BracketToken && node != excl) {
				BracketToken bt = (BracketToken) node;
				if (excl != null && bt.start <= excl.start && bt.end >= excl.end) {
					continue;
				}
				if (bt.end == end && bt.closerLocked && (bt.arity > 0 || !bt.openerLocked)) {
					if (bt.end != bt.start) {
						if (result == null || bt.start <= result.start && bt.end >= result.end) {
							result = bt;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Finds a linked bracket with a locked opener starting at the masked position, preferring the
	 * outermost of nested matches and skipping brackets that enclose excl.
	 */
	private BracketToken findOpenerStarting(List<Derivation> children, int start, Derivation excl) {
		start &= 0xfff;
		BracketToken result = null;
		for (Derivation node : children) {
			if (node instanceof BracketToken && node != excl) {
				BracketToken bt = (BracketToken) node;
				if (excl != null && bt.start <= excl.start && bt.end >= excl.end) {
					continue;
				}
				if (bt.start == start && bt.openerLocked && bt.linked) {
					if (result == null || bt.start <= result.start && bt.end >= result.end) {
						result = bt;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Like findEnclosing but rejects a bracket whose range equals start..end exactly, so it yields
	 * a strictly larger bracket, first in list order.
	 */
	private BracketToken findContaining(List<Derivation> children, int start, int end, Derivation excl) {
		for (Derivation node : children) {
			if (node instanceof BracketToken && node !=excl && node.start <= start && end <= node.end
                    && (node.start != start || end != node.end)) {
				return (BracketToken) node;
			}
		}
		return null;
	}

	// options packs a position in the low 12 bits, a second position in the next 12 bits and flags above
	private BracketToken findBracketAt(List<Derivation> children, int options, Derivation excl) {
        if (children == null) {
            return null;
        }
		if ((options & 0xc000000) != 0) {
			int start, end;
			if ((options & 0x8000000) != 0) {
				start = (options>>12) & 0xfff;
				end = options & 0xfff;
			} else {
				start = options & 0xfff;
				end = (options>>12) & 0xfff;
			}
			return findContaining(children, start, end, excl);
		}
        int start = options & 0xfff;
		for (Derivation node : children) {
			if (node instanceof BracketToken && node != excl) {
				BracketToken bt = (BracketToken) node;
                if ((bt.start < start || bt.start == start && bt.openerLocked && (options & 0x1000000) != 0)
                        && (start < bt.end || bt.end == start && bt.closerLocked && (options & 0x2000000) != 0)) {
					return bt;
				}
			}
		}
		return null;
	}

	/**
	 * Dispatches one user edit on its last inserted character, which sits at count-1 with count
	 * being the end of the inserted text. It returns early when count exceeds the current text.
	 * Token offsets still describe the text before this edit, since syncToModel runs only
	 * afterwards.
	 */
	private void handleTyped(TextSnapshot change, Expression sce) {
		List<Derivation> children = sce.getChildren();
		int options = sce.getSelEnd(), start =  change.start, count = start + change.after;
        int end = start + change.before;
		if (count > text.length()) {
            return;
		}
        char ch = text.charAt(count-1);
		BitSet marks = sce.getFlags();
		if (change.before == 0) {
            handleInserted(change, sce, children, options, start, count, change.after, ch, marks);
            return;
        }
        handleReplaced(change, sce, children, options, start, start, count, end, change.after, ch, marks);
	}

    /**
     * A pure insertion (before == 0) is handled by the kind of the last typed character: closer,
     * opener or anything else.
     */
    private void handleInserted(TextSnapshot change, Expression sce, List<Derivation> children, int options,
            int start, int count, int after, char ch, BitSet marks) {
        switch (ch) {
        case ')':
        case ']':
            handleCloserTyped(change, sce, children, options, start, count, after, ch, marks);
            break;
        case '(':
        case '[':
            handleOpenerTyped(change, sce, children, options, start, count, after, ch, marks);
            break;
        default:
            handleOtherTyped(change, sce, children, options, start, after, ch, marks);
            break;
        }
    }

    /**
     * Handles a typed ')' or ']'. If the same closer was auto-inserted just before the caret or
     * just after it (its bit now at count after shifting), the automatic copy is deleted and
     * released, so the user's keystroke types over it. Otherwise it finds the bracket at the caret
     * and either removes its matching marked closer or auto-inserts the matching opener.
     */
    private void handleCloserTyped(TextSnapshot change, Expression sce, List<Derivation> children, int options,
            int start, int count, int after, char ch, BitSet marks) {
        if (after == 1 && start > 0 && change.text.charAt(start-1) == ch && marks.get(start-1)) {
            releaseCloser(sce, start-1);
            text.delete(start-1, start);
            return;
        }
        if (start<change.text.length() && change.text.charAt(start) == ch && marks.get(count)) {
            releaseCloser(sce, start);
            text.delete(count, count+1);
            return;
        }
        if (children != null) {
            BracketToken bt = findBracketAt(children, options, null);
            if (bt != null) {
                String replace = ch == ')' ? "(" : "[";
                if (!bt.closerLocked) {
                    // The bracket's closer offset, end-1, is shifted right by the after characters
                    // just inserted before it.
                    int select = bt.end - 1 + after;
                    if (marks.get(select) && change.text.charAt(bt.end - 1) == ch) {
                        text.delete(select, select + 1);
                        return;
                    }
                    if (bt.autoPair) {
                        // An unlocked opener already occupies bt.start, so the new opener goes
                        // after it; a locked one means the opener is inserted at bt.start itself.
                        select = bt.start;
                        if (!bt.openerLocked) {
                            select++;
                        }
                        if (select <= text.length()) {
                            text.insert(select, replace);
                            markBracket(sce, text, select);
                        }
                    }
                } else if (bt.autoPair && bt.openerLocked) {
                    // Walks outward through brackets strictly containing the previous one; options
                    // is rewritten in range mode with nt's bounds on each pass. The walk stops at
                    // the first bracket whose closer is neither locked nor marked. An enclosing
                    // bracket with an unlocked opener whose close text ends in ch absorbs the
                    // keystroke: its marked closer is deleted and nothing is inserted.
                    BracketToken nt = bt;
                    while (nt != null) {
                        nt = findBracketAt(children, options, nt);
                        if (nt != null) {
                            int select = nt.end + after - 1;
                            boolean isSet = marks.get(select);
                            if (nt.closerLocked || isSet) {
                                if (!nt.openerLocked && nt.closeText.charAt(nt.closeText.length() - 1) == ch) {
                                    if (isSet) {
                                        text.delete(select, select + 1);
                                    }
                                    return;
                                }
                                options = 0x8000000 | nt.start << 12 | nt.end;
                            } else {
                                break;
                            }
                        }
                    }
                    int select = bt.start;
                    if (select <= text.length()) {
                        text.insert(select, replace);
                        markBracket(sce, text, select);
                    }
                }
            }
        }
    }

    /**
     * Handles a typed '(' or '['. It mirrors handleCloserTyped: a duplicate automatic opener next
     * to the caret is deleted and released; otherwise the matching closer may be auto-inserted at
     * the bracket's end.
     */
    private void handleOpenerTyped(TextSnapshot change, Expression sce, List<Derivation> children, int options,
            int start, int count, int after, char ch, BitSet marks) {
        if (after == 1 && start > 0 && change.text.charAt(start-1) == ch && marks.get(start-1)) {
            releaseOpener(sce, start-1);
            text.delete(start-1, start);
            return;
        }
        if (start<change.text.length() && change.text.charAt(start) == ch && marks.get(count)) {
            releaseOpener(sce, start);
            text.delete(count, count+1);
            return;
        }
        if (children != null) {
            BracketToken bt = findBracketAt(children, options, null);
            // An empty, unlinked bracket at the caret is passed over in favour of the next bracket
            // containing the caret.
            if (bt != null && bt.start == bt.end && !bt.linked) {
                bt = findBracketAt(children, options, bt);
            }
            if (bt != null) {
                if (!bt.openerLocked) {
                    if (bt.autoPair) {
                        String replace = ch == '(' ? ")" : "]"; 
                        // Example: bracket [2,8) with an unlocked closer and one typed character
                        // gives select 8. If the caret lands at 9 after the insertion, it is moved
                        // back to 8 so it stays before the new closer.
                        int select = bt.end + after;
                        if (!bt.closerLocked) {
                            select--;
                        }
                        if (select <= text.length()) {
                            text.insert(select, replace);
                            markBracket(sce, text, select);
                            if (Selection.getSelectionEnd(text) == select + 1) {
                                Selection.setSelection(text, select);
                            }
                        }
                    }
                } else if (bt.autoPair) {
                    String replace = ch == '(' ? ")" : "]"; 
                    if (bt.closerLocked) {
                        // With a locked closer, walks outward until a bracket with an unlocked
                        // opener is met. An enclosing bracket with a locked opener, an unlocked
                        // closer and open text starting with ch means a closer is already pending,
                        // so nothing is inserted.
                        BracketToken nt = bt;
                        while (nt != null) {
                            nt = findBracketAt(children, options, nt);
                            if (nt != null) {
                                if (!nt.openerLocked) {
                                    break;
                                } else if (!nt.closerLocked && nt.openText.charAt(0) == ch) {
                                    return;
                                }
                                options = 0x8000000 | nt.start << 12 | nt.end;
                            }
                        }
                    }
                    int select = bt.end + after;
                    if (!bt.closerLocked) {
                        select--;
                    }
                    if (select <= text.length()) {
                        text.insert(select, replace);
                        markBracket(sce, text, select);
                        if (Selection.getSelectionEnd(text) == select + 1) {
                            Selection.setSelection(text, select);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles any other character. A locked-opener bracket with arity is re-parsed and wrapped if
     * it now has too few arguments. Otherwise it checks for a linked bracket starting at the caret
     * or a locked closer ending there and inserts the missing bracket, an automatic '*' or a
     * space. It also drops an automatic separator that an operator now replaces.
     */
    private void handleOtherTyped(TextSnapshot change, Expression sce, List<Derivation> children, int options,
            int start, int after, char ch, BitSet marks) {
        if (children != null) {
            int select;
            // Flag 0x20000000 of the stored selection lets any bracket with arity be checked here,
            // not only parenthesized ones.
            boolean opt = (options & 0x20000000) != 0;
            BracketToken bt = findBracketAt(children, options, null);
            if (bt != null && bt.arity > 0 && (opt || bt.parenthesized) && bt.openerLocked) {
                // The operand text runs from bt.start to its end shifted by the inserted
                // characters, so the new input is included in the argument count.
                String operand = text.subSequence(bt.start, bt.end+after).toString();
                ExpressionParser parser = new ExpressionParser(new EvalContext());
                try {
                    if (parser.parse(operand).argumentCount() < bt.arity && bt.openerLocked) {
                        text.insert(bt.start, bt.openText);
                        markBracket(sce, text, bt.start);
                        if (bt.closerLocked) {
                            select = bt.end+after;
                            // After openText went in at bt.start, the closer position bt.end+after
                            // moves one further, hence select+1. The caret is pulled back before
                            // the closer if it sits right after it.
                            text.insert(select+1, bt.closeText);
                            markBracket(sce, text, select+1);
                            if (Selection.getSelectionEnd(text) == select+2) {
                                Selection.setSelection(text, select+1);
                            }
                        }
                        return;
                    }
                } catch (EvalException ex) {
                    // A parse failure only prints the stack trace; the method then continues with
                    // the opener and closer checks below.
                    ex.printStackTrace();
                }
            }
            BracketToken lb = findOpenerStarting(children, options, bt);
            if (lb != null) {
                select = lb.start+after;
                if (lb.start != lb.end) {
                    if (!lb.closerLocked) {
                        // The opener is inserted in front of the typed text at the shifted bracket
                        // start and the caret is placed before it. For a letter or digit a marked
                        // '*' is inserted at the same offset, so it ends up in front of the
                        // opener, with the caret before the '*'.
                        text.insert(select, lb.openText);
                        markBracket(sce, text, select);
                        Selection.setSelection(text, select);
                        if (Character.isLetterOrDigit(ch)) {
                            text.insert(select, "*");
                            markBracket(sce, text, select);
                            Selection.setSelection(text, select);
                        }
                    } else if (Character.isLetterOrDigit(ch)) {
                        text.insert(select, " ");
                        markBracket(sce, text, select);
                        Selection.setSelection(text, select);
                    }
                }
            } else if ((lb = findOpenerEnding(children, options, bt)) != null) {
                // lb.end equals the stored caret offset, so the closer or the '*' is inserted
                // where the typed text began.
                select = lb.start;
                if (select != lb.end) {
                    if (!lb.openerLocked) {
                        text.insert(lb.end, lb.closeText);
                        markBracket(sce, text, lb.end);
                    } else if (Character.isLetterOrDigit(text.charAt(start))) {
                        text.insert(lb.end, "*");
                        markBracket(sce, text, lb.end);
                    }
                }
            } else if (start > 0 && marks.get(start-1)) {
                // an operator replaces a separator that was inserted automatically before it
                char prev = change.text.charAt(start-1);
                // Example: an automatic ' ' at 4 followed by typing '+' at 5 deletes offset 4,
                // leaving the '+' directly after the operand.
                if ((prev == ' ' || prev == '*') && after == 1
                        && (ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '^')) {
                    text.delete(start-1, start);
                }
            }
        }
    }

    /**
     * Handles an edit that replaced characters. prev is the last replaced character in the old
     * text and ch the last new one; pos equals start. Swapping one bracket kind for another
     * retypes the automatic partner. Replacing a bracket with other text removes the partner when
     * it is unlocked. Typing a new bracket over ordinary text pairs it like an insertion.
     */
    private void handleReplaced(TextSnapshot change, Expression sce, List<Derivation> children, int options,
            int start, int pos, int count, int end, int after, char ch, BitSet marks) {
        char prev = change.text.charAt(end-1);
        if (ch == '(' || ch == '[') {
            String replace = ch == '(' ? ")" : "]"; 
            if (prev != '(' && prev != '[') {
                BracketToken bt = findBracketAt(children, options, null);
                if (bt != null && bt.autoPair) {
                    // Offsets after the replaced range move by after - before; example: bracket
                    // end 10, two characters replaced by one gives 9, minus one more for an
                    // unlocked closer.
                    int select = bt.end + after - change.before;
                    if (!bt.closerLocked) {
                        select--;
                    }
                    if (select <= text.length()) {
                        text.insert(select, replace);
                        markBracket(sce, text, select);
                        if (Selection.getSelectionEnd(text) == select + 1) {
                            Selection.setSelection(text, select);
                        }
                    }
                }
            } else if (ch != prev && children != null) {
                BracketToken bt = null;
                for (Derivation node : children) {
                    // Picks the first bracket whose opener sat at the replaced character and is
                    // unlocked. A locked opener there resets bt and the search continues.
                    if (node instanceof BracketToken && node.start == end - 1) {
                        bt = (BracketToken) node;
                        if (!bt.openerLocked) {
                            break;
                        }
                        bt = null;
                    }
                }
                if (bt != null && !bt.closerLocked) {
                    int select = bt.end + after - change.before; 
                    // Example: '(' replaced by '[' turns the unlocked automatic ')' at the shifted
                    // closer offset into ']'.
                    text.replace(select-1, select, replace);
                }
            }
        } else if (ch == ')' || ch == ']') {
            String replace = ch == ')' ? "(" : "[";
            if (prev != ')' && prev != ']') {
                BracketToken bt = findBracketAt(children, options, null);
                if (bt != null && bt.autoPair && bt.start < start) {
                    int select = bt.start;
                    if (!bt.openerLocked) {
                        select++;
                    }
                    if (select <= text.length()) {
                        text.insert(select, replace);
                        markBracket(sce, text, select);
                    }
                }
                return;
            }
            // markedBefore and markedAfter detect an automatic copy of the same closer right
            // before or right after the replaced range, in old-text terms for the character and
            // new-text terms for the shifted mark bit.
            boolean markedBefore = after == 1 && pos > 0 && change.text.charAt(pos-1) == ch && marks.get(start-1),
                    markedAfter = !markedBefore && end<change.text.length() && change.text.charAt(end) == ch && marks.get(count);
            if (ch != prev && children != null) {
                BracketToken bt = null;
                for (Derivation node : children) {
                    if (node instanceof BracketToken && node.end == end) {
                        bt = (BracketToken) node;
                        if (!bt.closerLocked) {
                            break;
                        }
                        bt = null;
                    }
                }
                if (bt != null && !bt.openerLocked) {
                    int select = bt.start;
                    // Deleting the opener first moves every later offset left by one when it lies
                    // before them, which is why the second deletion uses start - 2 or count - 1
                    // instead of start - 1 or count.
                    if (markedBefore) {
                        releaseCloser(sce, pos - 1);
                        text.delete(select, select + 1);
                        text.delete(start - 2, start - 1);
                    } else if (markedAfter) {
                        releaseCloser(sce, end);
                        text.delete(select, select + 1);
                        text.delete(count - 1, count);
                    } else {
                        // With no automatic duplicate the unlocked opener is swapped to match the
                        // new closer kind, e.g. '[' becomes '(' when ']' was replaced by ')'.
                        text.replace(select, select + 1, replace);
                    }
                    return;
                }
            }
            if (markedBefore) {
                releaseCloser(sce, pos-1);
                text.delete(start-1, start);
            } else if (markedAfter) {
                releaseCloser(sce, end);
                text.delete(count, count+1);
            }
        } else if (prev == '(' || prev == '[') {
            if (children != null) {
                BracketToken bt = null;
                for (Derivation node : children) {
                    if (node instanceof BracketToken && node.start == end - 1) {
                        bt = (BracketToken) node;
                        if (!bt.openerLocked) {
                            break;
                        }
                        bt = null;
                    }
                }
                if (bt != null && !bt.closerLocked) {
                    int select = bt.end + after - change.before;
                    // An opener was overwritten by other text, so its unlocked automatic closer,
                    // shifted by after - before, is removed.
                    text.delete(select - 1, select);
                }
            }
        } else if ((prev == ')' || prev == ']') && children != null) {
            BracketToken bt = null;
            for (Derivation node : children) {
                if (node instanceof BracketToken && node.end == end) {
                    bt = (BracketToken) node;
                    if (!bt.closerLocked) {
                        break;
                    }
                    bt = null;
                }
            }
            // A closer was overwritten by other text, so its unlocked opener is removed when it
            // lies before the edit.
            if (bt != null && !bt.openerLocked && bt.start < pos) {
                text.delete(bt.start, bt.start+1);
            }
        }
    }

    @Override
    public void commitChanges() {
        // Re-renders every item of the holder through the view model.
        controller.render(((UndoableExpressionList)holder).getItems());
    }
    
    /**
     * Pushes the text to the current expression only when it differs from the stored text, so
     * repeated calls without edits do nothing. The caret is stored as both selection ends and
     * keeps flag 0x20000000 from the old selection. The render context comes from the expression's
     * own previous box, else the last item's, else a new box from the loader. The current item is
     * read again after setText and that item is rendered.
     */
    protected void syncToModel() {
        Expression ap = (Expression) holder.current();
        String change = text.toString();
        if (ap != null && !ap.getText().equals(change)) {
            holder.setText(change, false);
            Expression ce = (Expression)holder.current();
            int select = Selection.getSelectionEnd(text);
            if (select != -1) {
                if ((ap.getSelEnd() & 0x20000000) != 0) {
                    select |= 0x20000000;
                }
                ce.setSelStart(select);
                ce.setSelEnd(select);
            }
            SolutionContext previous = ap.getPrevBox();
            RenderStrategy loader = controller.getLoader();
            if (previous == null) {
                if (holder.size() > 0) {
                    previous = ((Expression)holder.getItem(holder.size()-1)).getPrevBox();
                }
                if (previous == null) {
                    previous = loader.newBox();
                }
            }
            loader.renderOne(ce, previous);
            commitChanges();
        }
    }

    /**
     * Re-reads the Editable when the EditText holds a different object than the cached text. Both
     * ends are masked to 12 bits and clamped: loc 0x1000005 with a text of length 3 selects offset
     * 3. Both ends are scrolled into view.
     */
    protected void applySelection(int loc, int len) {
        if (mathEdit.getText() != text) {
            text = mathEdit.getText();
        }
        int sel = Math.min(loc & 0xfff, text.length());
        int end = Math.min(len & 0xfff, text.length());
        Selection.setSelection(text, sel, end);
        mathEdit.bringPointIntoView(sel);
        if (end != sel) {
            mathEdit.bringPointIntoView(end);
        }
    }

    @Override
    public void afterTextChanged(Editable arg0) {
        if (holder.size() == 0 || suppressTextChange) {
            return;
        }
        Expression sce = (Expression) holder.current();
        if (preChange != null && sce != null) {
            boolean replace;
            suppressTextChange = true;
            // replace is true only when the edited Editable is the cached text and the change
            // inserted at least one character. repairTyped runs first because it can raise
            // preChange.after, which handleTyped then uses.
            if ((replace = (arg0 == text && preChange.after > 0)) && (sce.getSelEnd() & 0x10000000) != 0) {
                repairTyped(preChange, sce);
            }
            if (replace && editing) {
                handleTyped(preChange, sce);
            }
            preChange = null;
            suppressTextChange = false;
        }
        if (pending != null) {
            suppressTextChange = true;
            do {
                int sel = Selection.getSelectionEnd(arg0);
                arg0.replace(pending.start, pending.end, pending.replacement);
                // A caret sitting at the edit offset is put back there, so a queued insertion
                // lands after the caret instead of pushing it along.
                if (sel == pending.start) {
                    Selection.setSelection(arg0, sel);
                }
                // Single bracket or '*' replacements count as automatic characters and are marked;
                // longer or empty replacements are not.
                if (pending.replacement.length() == 1) {
                    switch (pending.replacement.charAt(0)) {
                        case '(':
                        case ')':
                        case '[':
                        case ']':
                        case '*':
                            markBracket(sce, arg0, pending.start);
                            break;
                    }
                }
                pending = pending.next;
            } while (pending != null);
            suppressTextChange = false;
        }
        if (!suppressTextChange) {
            syncToModel();
        }
    }

    @Override
    public void onItemTap(int index) {
        // Only an index inside the list that the holder reports as tappable selects the field and
        // re-renders.
        if (index >= 0 && index < holder.size() && holder.isTappable(index)) {
            selectField(index, null);
            commitChanges();
        }
    }
    
    @Override
    public void beforeTextChanged(CharSequence arg0, int start, int before, int after) {
        super.beforeTextChanged(arg0, start, before, after);
        if (suppressTextChange) {
            return;
        }
        preChange = new TextSnapshot(arg0.toString(), start, before, after);
    }

    @Override
    public void onItemMoved(int source, int target) {
        // The move is applied to the holder only; unlike a drop, no re-render follows here.
        holder.move(source, target);
    }

    @Override
    public void onItemDropped(int index) {
        holder.removeAt(index);
        commitChanges();
    }
    
    @Override
    public boolean handleBackspace() {
        if (holder.size() == 0 || !editing) {
            return super.handleBackspace();
        }
        int tail = Selection.getSelectionStart(text);
        if (tail != Selection.getSelectionEnd(text)) {
            return super.handleBackspace();
        }
        Expression ce = (Expression) holder.current();
        List<Derivation> children = ce == null ? null : ce.getChildren();
        if (children != null) {
            // head is the offset of the character the caret would delete.
            int head = (tail-1);
            for (Derivation node : children) {
                if (node instanceof BracketToken) {
                    BracketToken bt = (BracketToken) node;
                    if (bt.autoPair) {
                        if (!bt.openerLocked && bt.start == head) {
                            Derivation parent = bt.parent;
                            if (parent != null) {
                                int end = parent.end;
                                // For a wrapping bracket the deletion ends after its opener when
                                // the closer is locked, or also takes the closer when the pair is
                                // empty, e.g. [4,6).
                                if (bt.wrapsSelection) {
                                    if (bt.closerLocked) {
                                        end = bt.start + 1;
                                    } else if (bt.start + 2 == bt.end) {
                                        end = bt.start + 2;
                                    }
                                }
                                text.delete(parent.start, end);
                                return true;
                            }
                            if (bt.wrapsSelection) {
                                if (!bt.closerLocked) {
                                    int end = bt.end;
                                    // Example: a bracket [4,9) with an unlocked closer at 8 queues
                                    // removal of offset 7, which is where the closer sits once one
                                    // character before it is gone.
                                    pending = new PendingEdit("", end - 2, end - 1);
                                }
                                break;
                            }
                            if (!bt.openerHidden) {
                                // The opener stays in the text but is hidden and marked. The
                                // matching bracket box is shown as active and an unlocked
                                // single-character box is recoloured; the caret then steps over
                                // the opener.
                                bt.openerHidden = true;
                                markBracket(ce, text, bt.start);
                                List<LayoutBox> boxes = ce.getCells();
                                if (boxes != null) {
                                    for (LayoutBox box : boxes) {
                                        BoxMetrics bi = box.getStyleInfo();
                                        if (bi.isBracket) {
                                            if (!bi.noOpener && bi.startIndex == bt.start) {
                                                bi.openerActive = true;
                                                formulaView.invalidate();
                                                break;
                                            }
                                        } else if (bi.startIndex == bt.start && bi.endIndex == bt.start+1 && !bi.locked) {
                                            box.getBox().mathColor = Style.DEFAULT_COLOR;
                                            formulaView.invalidate();
                                        }
                                    }
                                }
                            }
                            Selection.setSelection(text, tail - 1);
                            return true;
                        }
                        if (!bt.closerLocked && bt.end == tail) {
                            if (!bt.linked) {
                                // A closer-side bracket that is not linked looks up the bracket
                                // strictly containing its range, passed in range mode with start
                                // in the upper field.
                                BracketToken lb = findBracketAt(children, 0x8000000 | bt.end | bt.start<<12, bt);
                                if (lb == null) {
                                    break;
                                }
                                if (lb.end == bt.end) {
                                    if (!lb.openerLocked) {
                                        break;
                                    }
                                    bt.closerHidden = true;
                                    markBracket(ce, text, bt.end - 1);
                                    Selection.setSelection(text, tail - 1);
                                    return true;
                                }
                                // Example: an enclosing bracket ending at 12 with an unlocked
                                // closer gives offset 10, or 11 when its closer is locked. The
                                // hidden closer text is queued there and the default backspace
                                // runs.
                                int end = lb.end - (lb.closerLocked ? 1 : 2);
                                bt.closerHidden = true;
                                pending = new PendingEdit(bt.closeText, end, end);
                                break;
                            } else if (!bt.closerHidden) {
                                bt.closerHidden = true;
                                markBracket(ce, text, bt.end-1);
                                if (ce.getCells() != null) {
                                    for (LayoutBox box : ce.getCells()) {
                                        BoxMetrics bi = box.getStyleInfo();
                                        if (bi.isBracket) {
                                            if (!bi.noCloser && bi.endIndex == bt.end) {
                                                bi.closerActive = true;
                                                formulaView.invalidate();
                                                break;
                                            }
                                        } else if (bi.startIndex == bt.end-1 && bi.endIndex == bt.end && !bi.locked) {
                                            box.getBox().mathColor = Style.DEFAULT_COLOR;
                                            formulaView.invalidate();
                                        }
                                    }
                                }
                            }
                            Selection.setSelection(text, tail-1);
                            return true;
                        }
                    } else if (!bt.openerLocked && bt.start == head) {
                        Derivation parent = bt.parent;
                        if (parent != null) {
                            text.delete(parent.start, parent.end);
                            return true;
                        }
                        if (!bt.closerLocked) {
                            int end = bt.end;
                            // Same queued closer removal as for a wrapping auto-pair bracket:
                            // offset end-2 is the closer's place after one earlier character is
                            // gone.
                            pending = new PendingEdit("", end-2, end-1);
                            break;
                        }
                    }
                } else if (node instanceof Options) {
                    Options ops = (Options) node;
                    // When the caret deletes into an Options node, the node is deleted up to its
                    // derivation's end. With an unlocked group opener, the end is cut back to just
                    // after the opener, or reaches the group end for an empty pair.
                    if (ops.start <= head && ops.end > head) {
                        int end = ops.end;
                        if (ops.derivation != null) {
                            end = ops.derivation.end;
                        }
                        if (ops.group != null && !ops.group.openerLocked) {
                            if (ops.group.closerLocked) {
                                end = ops.group.start + 1;
                            } else if (ops.group.start + 2 == ops.group.end) {
                                end = ops.group.end;
                            }
                        }
                        text.delete(ops.start, end);
                        Selection.setSelection(text, ops.start);
                        return true;
                    }
                } else if (node instanceof AnchorToken) {
                    AnchorToken at = (AnchorToken) node;
                    if (at.start <= head && at.end > head) {
                        // An anchor is deleted together with its target bracket's opener, or with
                        // the whole bracket when that bracket is an empty pair with an unlocked
                        // opener.
                        int end = at.end;
                        Derivation child = at.target;
                        if (child instanceof BracketToken) {
                            BracketToken bt = (BracketToken) child;
                            if (!bt.openerLocked) {
                                if (bt.closerLocked) {
                                    end = bt.start + 1;
                                } else if (bt.start + 2 == bt.end) {
                                    end = bt.end;
                                }
                            }
                        }
                        text.delete(at.start, end);
                        Selection.setSelection(text, at.start);
                        return true;
                    }
                }
            }
        }
        return super.handleBackspace();
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // A null result keeps the input unchanged, so the editor's own edits and an empty holder
        // bypass the base filter.
        if (holder.size() == 0 || suppressTextChange) {
            return null;
        }
        return super.filter(source, start, end, dest, dstart, dend);
    }

    @Override
    public void onMathChanged() {
        Expression ce = (Expression) holder.current();
        if (ce != null) {
            // Refreshes the matching-bracket highlight for the current caret once the formula view
            // reports a change.
            highlightMatch(ce, Selection.getSelectionStart(text), Selection.getSelectionEnd(text));
        }
    }

    @Override
    public void onSelectionChanged(int index, boolean focusEnd) {
        // Only a selection change that asks for focus at the end and carries a valid index selects
        // that field.
        if (focusEnd && index >= 0) {
            selectField(index, null);
        }
    }

    @Override
    public void onNodeSelected(String text, int start, int end) {
        Expression ce = (Expression)holder.current();
        if (ce != null) {
            ce.setSelStart(start);
            ce.setSelEnd(end);
            // start and end keep their high flag bits in the holder. Only the highlight uses the
            // masked positions.
            highlightMatch(ce, start&0xfff, end&0xfff);
        }
        // The unmasked values go to applySelection, which masks and clamps them itself.
        applySelection(start, end);
    }

    @Override
    public void onRangeChanged(int oldStart, int oldEnd, int newStart, int newEnd) {
        oldStart &= 0xfff;
        oldEnd &= 0xfff;
        newStart &= 0xfff;
        newEnd &= 0xfff;
        Expression ce = (Expression) holder.current();
        List<Derivation> children = ce.getChildren();
        if (children == null) {
            return;
        }
        BracketToken bt = null;
        for (Derivation node : children) {
            if (node instanceof BracketToken && node.start == oldStart && node.end == oldEnd) {
                bt = (BracketToken) node;
                break;
            }
        }
        if (bt == null) {
            return;
        }
        // A shift by one toward the inside of an unlocked opener or closer is not treated as a
        // move. Example: bracket [2,6) with unlocked opener and newStart 3 leaves startMoved
        // false.
        boolean startMoved = oldStart != newStart && (bt.openerLocked || oldStart != newStart-1),
                endMoved = oldEnd != newEnd && (bt.closerLocked || oldEnd != newEnd+1);
        if (!startMoved && !endMoved) {
            return;
        }
        BracketToken outer = findEnclosing(children, oldStart, oldEnd, null);
        if (outer != null) {
            if (endMoved) {
                if (newEnd < oldEnd) {
                    BracketToken lb = findBracketAt(children, newEnd, null);
                    if (lb != null && lb != outer && lb.arity > 0) {
                        return;
                    }
                } else {
                    BracketToken lb = findContaining(children, oldStart, oldEnd, outer);
                    if (lb != findBracketAt(children, newEnd, null)
                            && lb != findBracketAt(children, 0x2000000 | newEnd, null)) {
                        return;
                    }
                }
            }
            if (startMoved) {
                if (newStart > oldStart) {
                    BracketToken lb = findBracketAt(children, newStart, null);
                    if (lb != null && lb != outer && lb.arity > 0) {
                        return;
                    }
                } else {
                    BracketToken lb = findContaining(children, oldStart, oldEnd, outer);
                    if (lb != findBracketAt(children, newStart, null)
                            && lb != findBracketAt(children, 0x1000000 | newStart, null)) {
                        return;
                    }
                }
            }
        }
        // The end is edited before the start, so the start offsets stay valid as long as the end
        // lies after them. onTextChanged skips shifting during this suppressed edit, which is why
        // shiftMarks is called by hand after each delete and insert. Deleting an unlocked closer
        // first moves a later target left by one: closer at 5 of [2,6) dragged to 9 is deleted and
        // re-inserted at 8.
        suppressTextChange = true;
        if (endMoved) {
            if (!bt.closerLocked) {
                text.delete(oldEnd - 1, oldEnd);
                shiftMarks(oldEnd-1, 1, 0);
                if (oldEnd < newEnd) {
                    --newEnd;
                }
            }
            text.insert(Math.min(newEnd, text.length()), bt.closeText);
            shiftMarks(newEnd, 0, 1);
        }
        if (startMoved) {
            if (!bt.openerLocked) {
                text.delete(oldStart, oldStart+1);
                shiftMarks(oldStart, 1, 0);
                if (oldStart < newStart) {
                    --newStart;
                }
            }
            text.insert(newStart, bt.openText);
            shiftMarks(newStart, 0, 1);
        }
        suppressTextChange = false;
        syncToModel();
    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        // Marks are shifted for user edits and for edits made while a snapshot or pending chain is
        // active. Other suppressed edits by this class are skipped and shift the marks themselves.
        if (holder.size() == 0 || (suppressTextChange && pending == null && preChange == null)) {
            return;
        }
        shiftMarks(arg1, arg2, arg3);
    }

    @Override
	public void syncSelection(int start, int end) {
		Expression ce = (Expression) holder.current();
		if (ce != null && !suppressTextChange) {
			// Only the masked offsets are compared. On a change, plain offsets are stored, which
			// replaces any flag bits held in the stored selection, and padding and highlight are
			// updated.
			int first = ce.getSelStart() & 0xfff, last = ce.getSelEnd() & 0xfff;
			if ((first != start || last != end)) {
                ce.setSelStart(start);
                ce.setSelEnd(end);
				formulaView.setItemPadding(start, end);
				highlightMatch(ce, start, end);
			}
		}
	}

	@Override
	public void setText(String text, int sel) {
		suppressTextChange = true;
		this.text.replace(0, this.text.length(), text);
		suppressTextChange = false;
        if (sel >= 0) {
			Selection.setSelection(this.text, Math.min(sel&0xfff, this.text.length()));
        } else {
            Selection.setSelection(this.text, this.text.length());
        }
		Expression sce = (Expression) holder.current();
		markAllBrackets(sce, this.text);
	}
}
