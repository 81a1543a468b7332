package app.di;

public interface Callbacks {
    Boolean getFlag();

    w8.a_2 getSource();

    Double getWeight();

    Object apply(d8.e_2 continuation);

    abstract class Defaults {
        /**
         * Ignores both arguments and completes at once with z7.v_2.a.
         */
        public static Object applyDefault(Callbacks callbacks, d8.e_2 continuation) {
            return z7.v_2.a;
        }
    }
}
