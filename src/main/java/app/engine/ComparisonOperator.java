/*
 * Turns a textual relational operator into three flags, one for each outcome of a comparison, and
 * then tests a compare result against them. parse builds the flags from the operator text, and
 * matches takes the -1, 0 or 1 that a compare step yields.
 */
package app.engine;

public class ComparisonOperator {
    boolean lessThan;
    boolean greaterThan;
    boolean equal;

    public ComparisonOperator(boolean lessThan, boolean equal, boolean greaterThan) {
        this.lessThan = lessThan;
        this.equal = equal;
        this.greaterThan = greaterThan;
    }

    /**
     * Each operator sets the flags for the outcomes it accepts: "<=" sets less-than and equal, and
     * "<>" sets less-than and greater-than. Null or unknown text gives all flags false, so matches
     * then rejects every input.
     */
    public static ComparisonOperator parse(String value) {
        // Parse the value to determine the comparison operator
        if (("<").equals(value)) {
            return new ComparisonOperator(true, false, false);
        } else if (("<=").equals(value)) {
            return new ComparisonOperator(true, true, false);
        } else if (">".equals(value)) {
            return new ComparisonOperator(false, false, true);
        } else if (">=".equals(value)) {
            return new ComparisonOperator(false, true, true);
        } else if ("<>".equals(value)) {
            return new ComparisonOperator(true, false, true);
        } else if ("=".equals(value)) {
            return new ComparisonOperator(false, true, false);
        }
        return new ComparisonOperator(false, false, false);
    }

    /**
     * Only exactly -1, 0 or 1 can match, so a compare result such as 5 or -2 returns false even
     * when the flag for its sign is set.
     */
    public boolean matches(int v) {
        switch (v) {
            case -1:
                if (lessThan) {
                    return true;
                }
                break;
            case 0:
                if (equal) {
                    return true;
                }
                break;
            case 1:
                if (greaterThan) {
                    return true;
                }
                break;
        }
        return false;
    }
}
