package config;

/**
 * Token of a bracket pair: the opening and closing text and what stands before and after them.
 */
public class BracketToken extends Derivation {
	public String open;
	public String close;
	public String prefix;
	public String suffix;
	/** The opener and closer as the editor writes them back. */
	public String openText;
	public String closeText;
	/** The opener / closer is left out of the text (implied by the syntax), so the editor cannot move or delete it. */
	public boolean openerLocked;
	public boolean closerLocked;
	/** The opener / closer is drawn faintly until typed over. */
	public boolean openerHidden;
	public boolean closerHidden;
	/** Number of arguments the brackets hold (0 for plain grouping). */
	public int arity;
	/** The brackets belong to the name before them (a call, lim[..], int[..]). */
	public boolean linked;
	/** Round brackets. */
	public boolean parenthesized;
	/** The editor types the closer with the opener. */
	public boolean autoPair;
	/** Deleting the opener deletes the closer too, keeping what the pair holds. */
	public boolean wrapsSelection;
	/** The enclosing bracket pair, or null. */
	public BracketToken parent;

	/** True when pos lies inside the pair: after the opener and up to the closer. */
	public boolean containsPosition(int pos) {
		return start < pos && pos < end;
	}
}
