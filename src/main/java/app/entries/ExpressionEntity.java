package app.entries;

/**
 * Row for a saved expression (calculator rows or graph definitions) of the expressions table.
 */
public class ExpressionEntity {
    public long rowId;

    public String name;

    public String description;

    public String expression;

    public String type;

    public long updatedAt;
}
