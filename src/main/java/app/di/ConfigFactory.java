/*
 * Builds a Piecewise from a Storage and a d8.i_2 value: get() reads both providers, casts their
 * values and passes them to createWith, so each call gives a new Piecewise.
 */
package app.di;

import app.storage.Storage;

public final class ConfigFactory implements l7.b_2 {
    private final y7.a_2 differenceProvider;
    private final y7.a_2 schedulerProvider;

    /**
     * The first provider must yield a Storage and the second a d8.i_2, or the casts in get()
     * throw.
     */
    public ConfigFactory(y7.a_2 provider, y7.a_2 provider2) {
        this.differenceProvider = provider;
        this.schedulerProvider = provider2;
    }

    public static ConfigFactory create(y7.a_2 provider, y7.a_2 provider2) {
        return new ConfigFactory(provider, provider2);
    }

    public static Piecewise createWith(Storage storage, d8.i_2 scheduler) {
        return new Piecewise(storage, scheduler);
    }

    public Piecewise get() {
        return createWith((Storage) this.differenceProvider.get(), (d8.i_2) this.schedulerProvider.get());
    }
}
