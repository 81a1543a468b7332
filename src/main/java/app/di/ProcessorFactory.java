/*
 * Builds a Processor from a d8.i_2 scheduler, Preferences and a u0.i_2 transformer: get() reads
 * the three providers, casts their values and passes them to createWith, creating a new Processor
 * per call.
 */
package app.di;

import app.storage.Preferences;

public final class ProcessorFactory implements l7.b_2 {
    private final y7.a_2 differenceProvider;
    private final y7.a_2 schedulerProvider;
    private final y7.a_2 transformerProvider;

    /**
     * Constructor arguments arrive as scheduler, preferences, transformer, matching createWith,
     * although the fields are declared in another order; differenceProvider must yield
     * Preferences.
     */
    public ProcessorFactory(y7.a_2 provider, y7.a_2 provider2, y7.a_2 provider3) {
        this.schedulerProvider = provider;
        this.differenceProvider = provider2;
        this.transformerProvider = provider3;
    }

    public static ProcessorFactory create(y7.a_2 provider, y7.a_2 provider2, y7.a_2 provider3) {
        return new ProcessorFactory(provider, provider2, provider3);
    }

    public static Processor createWith(d8.i_2 scheduler, Preferences preferences, u0.i_2 transformer) {
        return new Processor(scheduler, preferences, transformer);
    }

    public Processor get() {
        return createWith((d8.i_2) this.schedulerProvider.get(), (Preferences) this.differenceProvider.get(), (u0.i_2) this.transformerProvider.get());
    }
}
