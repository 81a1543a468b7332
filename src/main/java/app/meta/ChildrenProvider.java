/*
 * One accessor that returns a raw, untyped Set.
 */
package app.meta;

import java.util.Set;

public interface ChildrenProvider {
    Set getChildren();
}
