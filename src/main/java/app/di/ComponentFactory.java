/*
 * Builds a TraceInfo from five y7.a_2 providers: get() asks each provider for its value, casts the
 * values to Preferences, Logger2, Storage, Invoker and SettingsSource, and hands them to
 * createWith, which calls the TraceInfo constructor. Each get() call asks the providers again and
 * returns a new TraceInfo.
 */
package app.di;

import app.storage.Preferences;
import app.storage.Storage;
import app.log.Logger2;

public final class ComponentFactory implements l7.b_2 {
    private final y7.a_2 contextProvider;
    private final y7.a_2 invokerProvider;
    private final y7.a_2 loggerProvider;
    private final y7.a_2 orderProvider;
    private final y7.a_2 storageProvider;

    /**
     * Provider positions follow createWith's parameter order of Preferences, Logger2, Storage,
     * Invoker, SettingsSource; a provider in the wrong position makes its cast in get() throw
     * ClassCastException.
     */
    public ComponentFactory(y7.a_2 provider, y7.a_2 provider2, y7.a_2 provider3, y7.a_2 provider4, y7.a_2 provider5) {
        this.contextProvider = provider;
        this.loggerProvider = provider2;
        this.storageProvider = provider3;
        this.invokerProvider = provider4;
        this.orderProvider = provider5;
    }

    public static ComponentFactory create(y7.a_2 provider, y7.a_2 provider2, y7.a_2 provider3, y7.a_2 provider4, y7.a_2 provider5) {
        return new ComponentFactory(provider, provider2, provider3, provider4, provider5);
    }

    public static TraceInfo createWith(Preferences preferences, Logger2 logger2, Storage storage, Invoker invoker, SettingsSource settingsSource) {
        return new TraceInfo(preferences, logger2, storage, invoker, settingsSource);
    }

    public TraceInfo get() {
        return createWith((Preferences) this.contextProvider.get(), (Logger2) this.loggerProvider.get(), (Storage) this.storageProvider.get(), (Invoker) this.invokerProvider.get(), (SettingsSource) this.orderProvider.get());
    }
}
