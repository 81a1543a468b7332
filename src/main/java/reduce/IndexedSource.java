package reduce;

/**
 * An item source that can also be sliced from a given position.
 */
public interface IndexedSource extends ItemSource {

    public ItemSource sliceFrom(int index);
}
