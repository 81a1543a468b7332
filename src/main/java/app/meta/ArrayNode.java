/*
 * Extends i9.b_2 with input and output arrays; the nested helper ignores its argument and returns
 * the shared zero-length EmptyArrays.EMPTY.
 */
package app.meta;

public interface ArrayNode extends i9.b_2 {

    abstract class ArrayNodeDefaults {
        public static i9.b_2[] emptyArray(ArrayNode arrayNode) {
            return EmptyArrays.EMPTY;
        }
    }

    i9.b_2[] getInputs();

    i9.b_2[] getOutputs();
}
