package app.di;

public interface Callbacks {
    Boolean getFlag();

    kotlin.time.Duration getSource();

    Double getWeight();

    Object apply(d8.e_2 continuation);

    abstract class Defaults {
        /**
         * Ignores both arguments and completes at once with kotlin.Unit.INSTANCE.
         */
        public static Object applyDefault(Callbacks callbacks, d8.e_2 continuation) {
            return kotlin.Unit.INSTANCE;
        }
    }
}
