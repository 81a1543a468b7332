/*
 * Mutable record for a stored function; JsonExporter omits rowId and updatedAt.
 */
package app.entries;

public class FunctionEntity {
    public long rowId;

    public String name;

    public String params;

    public String description;

    public String expression;

    public long updatedAt;

    public int status;
}
