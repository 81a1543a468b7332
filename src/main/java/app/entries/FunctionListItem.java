package app.entries;

/**
 * One row of a library list: formula is the display text, type "c", "f" or the expression type,
 * status 0 for an active (checked) entry.
 */
public class FunctionListItem {
    public long rowId;

    public String formula;

    public String description;

    public String type;

    public int status;
}
