package widget;

/**
 * Drawable state sets for tint lists: ACTIVE is the focused field, INACTIVE matches any state.
 */
public final class StateSets {
	public static final int[] ACTIVE = {android.R.attr.state_focused};
	public static final int[] INACTIVE = {};

	private StateSets() {
	}
}
