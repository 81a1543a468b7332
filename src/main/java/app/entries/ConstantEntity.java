/*
 * Mutable record for a stored constant; JsonExporter omits rowId and updatedAt.
 */
package app.entries;

public class ConstantEntity {
    public long rowId;

    public String name;

    public String subscript;

    public String description;

    public String expression;

    public long updatedAt;

    public int status;
}
