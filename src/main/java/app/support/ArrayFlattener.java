/*
 * Recursively flattens nested Object arrays, depth-first and in order, into one array; null input
 * gives an empty array.
 */
package app.support;

import java.util.ArrayList;
import java.util.List;

public abstract class ArrayFlattener {
    public static Object[] flatten(Object[] input) {
        List<Object> target = new ArrayList<Object>();

        if (input != null) {

            for (Object token : input) {
                // Any Object[] subtype such as String[] is flattened, while primitive arrays like
                // int[] and null elements are added as single items. For example, {1, {2, {3}},
                // null} yields {1, 2, 3, null}.
                if (token instanceof Object[]) {
                    Object[] tokens = flatten((Object[]) token);

                    for (Object sub : tokens) {
                        target.add(sub);
                    }

                } else {
                    target.add(token);
                }
            }
        }

        return target.toArray();
    }

}
