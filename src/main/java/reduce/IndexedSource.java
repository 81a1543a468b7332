/*
 * A Kotlin Sequence that can also produce a sequence starting from a given index.
 */
package reduce;

import kotlin.sequences.Sequence;

public interface IndexedSource extends Sequence {

    public Sequence sliceFrom(int index);
}
